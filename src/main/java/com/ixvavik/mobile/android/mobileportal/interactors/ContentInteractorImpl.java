package com.ixvavik.mobile.android.mobileportal.interactors;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.coursecontent.OnListBuiltListener;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemStructuralModificationNode;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceHolder;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentInteractorImpl implements ContentInteractor{

    private Context mContext;
    private OnListBuiltListener mListener;
    private String mRootNodeId;
    private static final String TAG_SPEEDTEST = "ContentInteractorImpl Speed Test";


    public ContentInteractorImpl(Context context) {
        mContext = context;
    }

    @Override
    public void refreshList(final Sitting sitting, final MenuListItem tappedItem,
                            final OnListBuiltListener listener, final String courseTitle,
                            final boolean isTwoScreen, final String startNodeId) {
        new AsyncTask<Void, Void, List<MenuListItem>>(){

            @Override
            protected List<MenuListItem> doInBackground(Void... voids) {
                MenuListItem parentCourseListItem = null;
                mListener = listener;
                List<MenuListItem> temporaryList = new ArrayList<>();
                try {
                    long time = Calendar.getInstance().getTimeInMillis();
                    DebugHandler.log(TAG_SPEEDTEST, "Start db fetch");

                    // get the database for the client's data as well as the user's data
                    Database db = IxvaVikApplication.getDatabase(sitting.getDatabaseName());
                    Database userDataDb = IxvaVikApplication.getDatabase(sitting.getUserData_database_name());

                    // get the enumerators for the views
                    QueryEnumerator menuEnumerator = DBUtils.getMenuEnumerator(db);
                    QueryEnumerator resEnumerator = DBUtils.getResourceEnumerator(db);
                    QueryEnumerator questionEnumerator = DBUtils.getQuestionEnumerator(db);
                    QueryEnumerator exclusionEnumerator = DBUtils.getExclusionEnumerator(userDataDb);

                    DebugHandler.log(TAG_SPEEDTEST, "Fetched enumerators: " + (Calendar.getInstance().getTimeInMillis() - time));

                    time = Calendar.getInstance().getTimeInMillis();
                    // add the title of this tree at the very top
                    temporaryList.add(0, new MenuListItem(courseTitle, MenuListItem.ROOT_NODE));

                    // get the nodes of the parent to the clicked one
                    PortalItemBaseNode currentMenuNode = null;

                    Document targetDoc = null;

                    if (startNodeId != null){

                        targetDoc = db.getDocument(startNodeId);
                    }

                    // nothing was tapped and there is no start node, so show the top level categories.
                    if(tappedItem == null && startNodeId == null){


                        // handle the top level categories. they will not have parent nodes.
                        for(PortalItemBaseNode menu : getOrphanNodes()){

                            MenuListItem menuListItem = new MenuListItem(menu, MenuListItem.CHILD_NODE);
                            ResourceCounter resourceCounter;
                            if(IxvaVikApplication.getModel().getResourceCountMap().containsKey(menu.getId())){
                                resourceCounter = IxvaVikApplication.getModel().getResourceCountMap().get(menu.getId());
                            } else {

                                resourceCounter = DBUtils.countQuestionsAndResources(menuEnumerator,questionEnumerator,resEnumerator,exclusionEnumerator, menu.getId(),new ResourceCounter());
                                IxvaVikApplication.getModel().getResourceCountMap().put(menu.getId(),resourceCounter);
                            }
                            menuListItem.setNumPDFs(resourceCounter.pdfs);
                            menuListItem.setNumQuestions(resourceCounter.questionSet.size());
                            menuListItem.setNumVideos(resourceCounter.videos);

                            temporaryList.add(menuListItem);
                        }

                    }
                    // the user has tapped an item, so build the list from its details directly
                    else if (tappedItem != null) {

                        // this type is used when setting the offsets for the items
                        tappedItem.setType(MenuListItem.CURRENT_NODE);

                        currentMenuNode = tappedItem.getNode();

                        temporaryList.add(tappedItem);

                    }
                    // a start node was given, so build it from its document.
                    else if(targetDoc != null && targetDoc.getCurrentRevision() != null){

                        currentMenuNode = new PortalItemBaseNode(targetDoc);

                        // make sure it's not excluded if they're starting a menu that's a sub item but not an orphan
                        if (DBUtils.isExcluded(exclusionEnumerator, currentMenuNode.getId())){
                            // handle the top level categories. they will not have parent nodes.
                            List<PortalItemBaseNode> tempNodes = getOrphanNodes();

                            // build the list of objects for the adapter
                            temporaryList.addAll(buildOrphanMenuList(tempNodes, menuEnumerator, resEnumerator, questionEnumerator, exclusionEnumerator));

                            // make sure it isn't included somehow
                            currentMenuNode = null;
                        } else {

                            parentCourseListItem = new MenuListItem(currentMenuNode, MenuListItem.CURRENT_NODE);
                            temporaryList.add(parentCourseListItem);

                        }

                    }
                    // they've tried to load from a node that doesn't exist and we'll just send they back to the topmost menu.
                    else {

                        // handle the top level categories. they will not have parent nodes.
                        List<PortalItemBaseNode> tempNodes = getOrphanNodes();

                        // build the list of objects for the adapter
                        temporaryList.addAll(buildOrphanMenuList(tempNodes, menuEnumerator, resEnumerator, questionEnumerator, exclusionEnumerator));

                    }
                    DebugHandler.log(TAG_SPEEDTEST, "Added current node: " + (Calendar.getInstance().getTimeInMillis() - time));
                    time = Calendar.getInstance().getTimeInMillis();
                    // if the clicked one has a parent, add it to the list as a non-clickable option at the top of the list.
                    if (currentMenuNode != null){
                        PortalItemBaseNode parentMenuNode = currentMenuNode;
                        // Get the tree upwards until the parent ids are null
                        while(parentMenuNode.getParent_IDs() != null && parentMenuNode.getParent_IDs().size() > 0 &&
                                parentMenuNode.getParent_IDs().get(0) != null){
                            // get the document
                            Document doc = db.getDocument(parentMenuNode.getParent_IDs().get(0));

                            // make sure that the doc exists.
                            if (doc.getCurrentRevision() != null) {
                                // build the node
                                parentMenuNode = new PortalItemBaseNode(doc);

                                // add the list item.
                                temporaryList.add(1, new MenuListItem(parentMenuNode, MenuListItem.PARENT_NODE));
                            } else {
                                break;
                            }
                        }
                    }

                    DebugHandler.log(TAG_SPEEDTEST, "Added parent node(s): " + (Calendar.getInstance().getTimeInMillis() - time));

                    time = Calendar.getInstance().getTimeInMillis();
                    // build the rest of the list if the current node exists
                    if(currentMenuNode != null){

                        // get all of the resources. Needed later.
                        ResourceHolder rh = DBUtils.buildChildNodeResourceSet(resEnumerator, currentMenuNode.getId());

                        // add the text/html resource nodes first. this should make them appear at the top of the result rows.
                        if (!isTwoScreen) {

                            // add the text/html resource nodes.
                            for (PortalItemResourceNode child : rh.htmls) {

                                // build the resource list item.
                                MenuListItem resourceItem = new MenuListItem(child, MenuListItem.HTML_RESOURCE);
                                resourceItem.setParentNode(currentMenuNode);

                                if(Utils.isOnline(mContext)){
                                    String htmlString = Utils.getAttachmentString(sitting.getDatabaseName(), child, mContext);

                                    if(htmlString != null) {

                                        resourceItem.setHtmlText(Html.fromHtml(extractStyling(htmlString)));
                                        temporaryList.add(resourceItem);
                                    } else {
                                        DebugHandler.log(mContext, "Empty attachment string");
                                    }

                                }

                            }

                            // add the text/NH resource nodes.
                            for (PortalItemResourceNode child : rh.texts) {

                                // build the resource list item.
                                MenuListItem resourceItem = new MenuListItem(child, MenuListItem.TEXT_RESOURCE);
                                resourceItem.setParentNode(currentMenuNode);
                                resourceItem.setDisplayText(child.getResource_text());

                                temporaryList.add(resourceItem);

                            }
                        }
                        DebugHandler.log(TAG_SPEEDTEST,"Added text/html resource node(s): " + (Calendar.getInstance().getTimeInMillis() - time));

                        long childTime = Calendar.getInstance().getTimeInMillis();
                        // get all of the children for this entry and add them to the list
                        List<PortalItemBaseNode> childMenuNodes = DBUtils.buildChildMenuNodeList(menuEnumerator, exclusionEnumerator, currentMenuNode.getId());

                        // if there are child menu nodes present, add the text header label to the list
                        if(childMenuNodes.size() > 0) {

                            MenuListItem subHeader = new MenuListItem(MenuListItem.SUBHEADER);

                            String tempVal = childMenuNodes.get(0).getNode_label();


                            if(tempVal != null){
                                tempVal = tempVal.substring(0,1).toUpperCase() + tempVal.substring(1) + "s";
                            }

                            subHeader.setNodeLabel(tempVal);
                            temporaryList.add(subHeader);

                        }

                        // do foreach on all children found. add them as menu list items
                        for (PortalItemBaseNode child : childMenuNodes) {

                            // build the menu list item.
                            MenuListItem menuListItem = new MenuListItem(child, MenuListItem.CHILD_NODE);
                            ResourceCounter rc;

                            long countTime = Calendar.getInstance().getTimeInMillis();
                            if(IxvaVikApplication.getModel().getResourceCountMap().containsKey(child.getId())){
                                rc = IxvaVikApplication.getModel().getResourceCountMap().get(child.getId());
                            } else {

                                rc = DBUtils.countQuestionsAndResources(menuEnumerator,questionEnumerator,resEnumerator, exclusionEnumerator, child.getId(),new ResourceCounter());
                                IxvaVikApplication.getModel().getResourceCountMap().put(child.getId(),rc);
                            }

                            DebugHandler.log(TAG_SPEEDTEST, "countQuestionsAndResources: " + (Calendar.getInstance().getTimeInMillis() - countTime));

                            menuListItem.setNumPDFs(rc.pdfs);
                            menuListItem.setNumQuestions(rc.questionSet.size());
                            menuListItem.setNumVideos(rc.videos);

                            temporaryList.add(menuListItem);

                        }

                        DebugHandler.log(TAG_SPEEDTEST,"Added child node(s): " + (Calendar.getInstance().getTimeInMillis() - childTime));
                        time = Calendar.getInstance().getTimeInMillis();
                        if (!isTwoScreen) {

                            // if videos exist, add a menu item for them.
                            if (rh.videos.size() > 0) {

                                MenuListItem videoListItem = new MenuListItem(MenuListItem.VIDEO_NODE);
                                videoListItem.setNumVideos(rh.videos.size());
                                videoListItem.setParentNode(currentMenuNode);
                                temporaryList.add(videoListItem);

                            }

                            // if PDFS exist, add a menu item for them.
                            if (rh.pdfs.size() > 0) {

                                MenuListItem pdfListItem = new MenuListItem(MenuListItem.PDF_RESOURCE);
                                pdfListItem.setNumPDFs(rh.pdfs.size());
                                pdfListItem.setParentNode(currentMenuNode);
                                temporaryList.add(pdfListItem);
                            }

                            // if questions exist somewhere in the hierarchy, add a menu item for them
                            Set<Object> questionSet = new HashSet<>();
                            int questions = countQuestions(menuEnumerator, questionEnumerator, exclusionEnumerator, currentMenuNode.getId(), questionSet);

                            if (questions > 0) {

                                MenuListItem questionListItem = new MenuListItem(MenuListItem.QUIZ_NODE);
                                questionListItem.setNumQuestions(questions);
                                questionListItem.setParentNode(currentMenuNode);
                                temporaryList.add(questionListItem);
                            }

                            DebugHandler.log(TAG_SPEEDTEST,"Added pdf/video/question resource node(s): " + (Calendar.getInstance().getTimeInMillis() - time));
                            time = Calendar.getInstance().getTimeInMillis();
                        }
                    }

                    Integer offset = null;
                    // parent and title items are offset by their own position, all others share the position of the first of them.
                    for(int i = 0; i < temporaryList.size(); i++){

                        MenuListItem item = temporaryList.get(i);
                        if(item.getType() == MenuListItem.PARENT_NODE || item.getType() == MenuListItem.CURRENT_NODE || item.getType() == MenuListItem.ROOT_NODE) {
                            item.setOffsetMultiplier(i);
                        } else {

                            if(offset == null){
                                offset = i;
                            }
                            item.setOffsetMultiplier(offset);
                        }
                    }
                    DebugHandler.log(TAG_SPEEDTEST,"Add offsets: " + (Calendar.getInstance().getTimeInMillis() - time));
                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
                return temporaryList;
            }

            @Override
            protected void onPostExecute(List<MenuListItem> menuListItems) {
                if(menuListItems == null){
                    listener.onEmpty();
                } else {
                    listener.onRefreshSuccess(menuListItems);
                }
            }
        }.execute();
    }

    private String extractStyling(String htmlString) {
        StringBuffer resultValue = new StringBuffer(htmlString);

        if(resultValue.length() > 0) {
            int styleStart = resultValue.indexOf("<style ");
            int styleEnd = resultValue.indexOf("</style");
            if (styleStart >= 0 && styleEnd >= styleStart) {
                resultValue.replace(styleStart, styleEnd + 8, "");
            }
        }

        return resultValue.toString();
    }

    /**
     * Runs the query of the pdfChild view, creating the view first if it has no rows.
     */
    private QueryEnumerator getPdfEnumerator(Database db) throws CouchbaseLiteException {

        // init the PDF enumerator
        com.couchbase.lite.View pdfView = db.getView("pdfChild");
        if(pdfView.getTotalRows() <= 0){
            DBUtils.createPDFChildView(db);
            pdfView = db.getView("pdfChild");
        }

        Query query = pdfView.createQuery();

        return query.run();
    }

    @Override
    public void buildList(final Sitting sitting, final String categoryId,
                          final OnListBuiltListener listener, final String sittingName, final boolean isTwoScreen) {

        mListener = listener;
        mRootNodeId = categoryId;

        new AsyncTask<Void, Void, List<MenuListItem>>() {
            @Override
            protected List<MenuListItem> doInBackground(Void... voids) {

                // create the temporary list that we'll be filling up
                List<MenuListItem> adapterList = new ArrayList<>();

                try {
                    // get the orphan nodes from the database.
                    List<PortalItemBaseNode> orphanNodes = getOrphanNodes();

                    Database db = IxvaVikApplication.getDatabase(sitting.getDatabaseName());

                    Database userDataDB = IxvaVikApplication.getDatabase(sitting.getUserData_database_name());
                    QueryEnumerator menuEnumerator = DBUtils.getMenuEnumerator(db);
                    QueryEnumerator resourceEnumerator = DBUtils.getResourceEnumerator(db);
                    QueryEnumerator questionEnumerator = DBUtils.getQuestionEnumerator(db);

                    QueryEnumerator exclusionEnumerator = DBUtils.getExclusionEnumerator(userDataDB);

                    // add the title of this tree at the very top
                    adapterList.add(0, new MenuListItem(sittingName, MenuListItem.ROOT_NODE));

                    // handle the top level categories. they will not have parent nodes.
                    for(PortalItemBaseNode menu : orphanNodes){

                        MenuListItem menuListItem = new MenuListItem(menu, MenuListItem.CHILD_NODE);

                        // get the question and pdf counts for this node.
                        ResourceCounter rc = DBUtils.countQuestionsAndResources(menuEnumerator,questionEnumerator,resourceEnumerator, exclusionEnumerator, menu.getId(),new ResourceCounter());

                        menuListItem.setNumPDFs(rc.pdfs);
                        menuListItem.setNumQuestions(rc.questionSet.size());
                        menuListItem.setNumVideos(rc.videos);

                        adapterList.add(menuListItem);
                    }

                    Integer offset = null;
                    // parent and title items are offset by their own position, all others share the position of the first of them.
                    for(int i = 0; i < adapterList.size(); i++){

                        MenuListItem item = adapterList.get(i);
                        if(item.getType() == MenuListItem.PARENT_NODE || item.getType() == MenuListItem.CURRENT_NODE || item.getType() == MenuListItem.ROOT_NODE) {
                            item.setOffsetMultiplier(i);
                        } else {

                            if(offset == null){
                                offset = i;
                            }
                            item.setOffsetMultiplier(offset);
                        }
                    }

                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                return adapterList;
            }

            @Override
            protected void onPostExecute(List<MenuListItem> adapterList) {
                if(adapterList == null){
                    listener.onEmpty();
                } else {
                    listener.onBuildSuccess(adapterList);
                }

            }
        }.execute();
    }

    private List<MenuListItem> buildOrphanMenuList(List<PortalItemBaseNode> tempNodes, QueryEnumerator menuEnumerator, QueryEnumerator resEnumerator, QueryEnumerator questionEnumerator, QueryEnumerator exclusionEnumerator) throws IOException {

        List<MenuListItem> orphanMenuListItems = new ArrayList<>();

        // handle the top level categories. they will not have parent nodes.
        for(PortalItemBaseNode menu : tempNodes){

            MenuListItem menuListItem = new MenuListItem(menu, MenuListItem.CHILD_NODE);

            ResourceCounter resourceCounter;

            long time = Calendar.getInstance().getTimeInMillis();
            if(IxvaVikApplication.getModel().getResourceCountMap().containsKey(menu.getId())){
                resourceCounter = IxvaVikApplication.getModel().getResourceCountMap().get(menu.getId());
            } else {

                resourceCounter = DBUtils.countQuestionsAndResources(menuEnumerator,questionEnumerator,resEnumerator, exclusionEnumerator, menu.getId(),new ResourceCounter());
                IxvaVikApplication.getModel().getResourceCountMap().put(menu.getId(),resourceCounter);
            }
            DebugHandler.log(TAG_SPEEDTEST, "countQuestionsAndResources: " + (Calendar.getInstance().getTimeInMillis() - time));


            menuListItem.setNumPDFs(resourceCounter.pdfs);
            menuListItem.setNumQuestions(resourceCounter.questionSet.size());
            menuListItem.setNumVideos(resourceCounter.videos);

            orphanMenuListItems.add(menuListItem);
        }

        return orphanMenuListItems;
    }

    /**
     * Recursive function that counts and returns the number of questions for the node children, and children of children recursively
     */
    private int countQuestions(QueryEnumerator menuEnumerator, QueryEnumerator questionEnumerator, QueryEnumerator exclusionEnumerator, String nodeId, Set<Object> questionSet) throws IOException {

        // reset the enumerators, as they may not be fresh.
        menuEnumerator.reset();
        questionEnumerator.reset();

        List<PortalItemBaseNode> childNodes = DBUtils.buildChildMenuNodeList(menuEnumerator, exclusionEnumerator, nodeId);

        // get the question id for the current node.
        questionSet.addAll(DBUtils.getChildQuestions(questionEnumerator, nodeId));

        // for each child of the current node, get the questions for it, and recursively ask the children of that node for the question count.
        for(PortalItemBaseNode node : childNodes){

            countQuestions(menuEnumerator, questionEnumerator, exclusionEnumerator, node.getId(), questionSet);
        }
        return questionSet.size();
    }

    private List<PortalItemBaseNode> getOrphanNodes() throws CouchbaseLiteException, IOException {

        long time = Calendar.getInstance().getTimeInMillis();
        List<PortalItemBaseNode> orphanNodes = new ArrayList<>();

        Database db = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());

        Database userDataDB = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());

        // give a shot at returning the view we're looking for
        com.couchbase.lite.View listView = userDataDB.getView("structural_modification");

        if(listView.getTotalRows() <= 0){
            DBUtils.createModificationView(userDataDB);
            listView = userDataDB.getView("structural_modification");
        }

        Query query = listView.createQuery();
        List<PortalItemStructuralModificationNode> exclusionList = DBUtils.buildExclusionList(query.run());

        // now let's build the main list
        List<PortalItemBaseNode> nodes;

        com.couchbase.lite.View mainListView = db.getView("menuID_by_ERPID");

        if(mainListView.getTotalRows() <= 0){
            DBUtils.createMenuView(db);
            mainListView = db.getView("menuID_by_ERPID");
        }


        // create and run the query of the menu view
        Query querySort = mainListView.createQuery();
        QueryEnumerator queryRows = querySort.run();

        nodes = DBUtils.buildMenuList(queryRows, exclusionList);

        // now that we have the nodes, loop through and find those that have no parents.
        for(PortalItemBaseNode menuNode : nodes){
            if(menuNode != null && !menuNode.hasAValidParent() && !menuNode.hasANullParent()){
                orphanNodes.add(menuNode);
            }
        }

        long duration = Calendar.getInstance().getTimeInMillis() - time;
        DebugHandler.log(TAG_SPEEDTEST, "getOrphanNodes: " + duration);

        return orphanNodes;
    }
}
