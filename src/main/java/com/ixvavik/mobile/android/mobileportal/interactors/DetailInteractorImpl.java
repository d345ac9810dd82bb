/*
 * Loads the content of a portal node's detail screen from Couchbase Lite databases on background
 * threads, and records download requests. fetchDetail uses the filter value to choose which parts
 * to build: it queries the structure database's child resource view into a ResourceHolder, turns
 * each resource group into DetailListItem rows tagged with a type code, adds timestamps and
 * progress read from the user database, and hands the DetailHolder to the listener on the main
 * thread. notifyDatabaseOfDownload checks connectivity and the selected sitting's video limits,
 * adds a queued record to the "download" database, and reports one of four outcomes.
 * requestDownloadUpdates rebuilds the model's active download list. Several helpers create their
 * view first when it has no rows.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import android.content.Context;
import android.os.AsyncTask;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDetailFetchedListener;
import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDownloadListener;
import com.ixvavik.mobile.android.mobileportal.coursedetail.OnDownloadUpdateListener;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.objects.DetailHolder;
import com.ixvavik.mobile.android.mobileportal.objects.DetailListItem;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.objects.Progress;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DetailInteractorImpl implements DetailInteractor {

    /**
     * Used for the connectivity check, for string resources, and for reading HTML attachment text.
     */
    private Context mContext;

    public DetailInteractorImpl(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void fetchDetail(final String structDB, final String userDB, final boolean splitScreen,
                            final PortalItemBaseNode parentNode, final int filter,
                            final OnDetailFetchedListener onDetailFetchedListener) {

        // Each call starts a new task: doInBackground runs off the UI thread and onPostExecute
        // runs back on it.
        new AsyncTask<Void,Void,DetailHolder>() {

            @Override
            protected DetailHolder doInBackground(Void... voids) {

                Map<String, PortalItemResourceTimestamp> resourceMap = new HashMap<>();

                // Fields that the chosen filter does not fill keep DetailHolder's defaults. If a
                // database or IO error occurs, the partly filled holder is still returned.
                DetailHolder detailHolder = new DetailHolder();
                try {
                    Database structDB_database = IxvaVikApplication.getDatabase(structDB);
                    Database userDB_database = IxvaVikApplication.getDatabase(userDB);

                    //build our childView.
                    ResourceHolder holder;

                    QueryEnumerator odcEnum;
                    // 0 builds everything, 1 texts, 2 HTML, 3 videos plus the sub-video count, 4
                    // PDFs plus the sub-PDF count, 5 the question count, 6 progress bars, 7
                    // scorecards, 8 pie charts. Any other value returns an empty holder.
                    switch (filter) {
                        case 0:
                            holder = buildResourceHolder(structDB_database, parentNode);

                            detailHolder.texts = addTextNodes(holder);
                            detailHolder.htmls = addHtmlNodes(holder, structDB);
                            resourceMap = getTimestamp(userDB_database, parentNode);
                            detailHolder.videos = addVideoNodes(holder, splitScreen, resourceMap);
                            // Sorting runs after the rows are built, so in split-screen mode whole
                            // pairs are ordered rather than single resources.
                            Collections.sort(detailHolder.videos);
                            detailHolder.pdfs = addPdfNodes(holder, splitScreen, resourceMap);
                            Collections.sort(detailHolder.pdfs);

                            detailHolder.piecharts = addPiechartNode(structDB_database, holder);
                            // Progress is read once and shared by the progress bar rows and the
                            // scorecard rows.
                            Progress progress = getProgress(userDB_database, parentNode);
                            detailHolder.progressbars = addProgressBar(holder, progress);
                            detailHolder.scorecards = addScorecard(holder, progress);

                            // The question view is separate from the resource view, and the count
                            // comes from DBUtils.getChildCount for this node's id.
                            odcEnum = buildQuestionQuery(structDB_database);
                            detailHolder.questions = getQuestionCount(odcEnum, parentNode.getId());

                            // The counter combines the menu and resource views of the structure
                            // database with the user database's exclusion view. Only the PDF and
                            // video totals are copied into the holder.
                            ResourceCounter counter = getResourceCounter(structDB_database, userDB_database, parentNode);
                            detailHolder.sub_pdfs = counter.pdfs;
                            detailHolder.sub_videos = counter.videos;

                            break;
                        case 1:
                            holder = buildResourceHolder(structDB_database, parentNode);

                            detailHolder.texts = addTextNodes(holder);
                            break;
                        case 2:
                            holder = buildResourceHolder(structDB_database, parentNode);

                            detailHolder.htmls = addHtmlNodes(holder, structDB);
                            break;
                        case 3:
                            // Here the timestamps are read before the holder, while case 4 does
                            // the reverse. Both calls only read, so the order does not matter.
                            resourceMap = getTimestamp(userDB_database, parentNode);

                            holder = buildResourceHolder(structDB_database, parentNode);

                            detailHolder.videos = addVideoNodes(holder, splitScreen, resourceMap);
                            Collections.sort(detailHolder.videos);

                            counter = getResourceCounter(structDB_database, userDB_database, parentNode);
                            detailHolder.sub_videos = counter.videos;

                            break;
                        case 4:
                            holder = buildResourceHolder(structDB_database, parentNode);
                            resourceMap = getTimestamp(userDB_database, parentNode);

                            detailHolder.pdfs = addPdfNodes(holder, splitScreen, resourceMap);
                            Collections.sort(detailHolder.pdfs);

                            counter = getResourceCounter(structDB_database, userDB_database, parentNode);
                            detailHolder.sub_pdfs = counter.pdfs;

                            break;
                        case 5:
                            odcEnum = buildQuestionQuery(structDB_database);
                            detailHolder.questions = getQuestionCount(odcEnum, parentNode.getId());
                            break;
                        case 6:
                            holder = buildResourceHolder(structDB_database, parentNode);
                            progress = getProgress(userDB_database, parentNode);

                            detailHolder.progressbars = addProgressBar(holder, progress);

                            break;
                        case 7:
                            holder = buildResourceHolder(structDB_database, parentNode);
                            progress = getProgress(userDB_database, parentNode);

                            detailHolder.scorecards = addScorecard(holder, progress);
                            break;
                        case 8:
                            holder = buildResourceHolder(structDB_database, parentNode);

                            detailHolder.piecharts = addPiechartNode(structDB_database, holder);
                            break;
                    }
                } catch (CouchbaseLiteException e) {
                    // Errors are only printed. The task still finishes, and the listener still
                    // gets a holder.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                return detailHolder;
            }

            @Override
            protected void onPostExecute(DetailHolder detailHolder) {
                // Runs on the UI thread. The listener is called on every run, including after an
                // error.
                onDetailFetchedListener.onDetailFetched(detailHolder);
            }
        }.execute();
    }

    @Override
    public void notifyDatabaseOfDownload(final String structDB, final PortalItemResourceNode node, final OnDownloadListener listener) {
        // The node arrives both as the execute argument and as the captured parameter. The fields
        // below carry results from doInBackground to onPostExecute.
        new AsyncTask<PortalItemResourceNode, Void, Integer>() {
            private PortalItemResourceNode resourceNode;
            private Integer maxAllowedDownloads;
            private Integer maxAllowedNodes;
            private Integer numUniqueNodes;
            // Set only when a recording would add a new parent node beyond maxAllowedNodes.
            private boolean nodesExceedded;

            @Override
            protected Integer doInBackground(PortalItemResourceNode... params) {
                resourceNode = params[0];

                // A return of -1 fails the size > -1 test in onPostExecute, so it leads to
                // onNoInternet. The exception handlers below return -1 too, so errors take the
                // same path.
                if (!Utils.isOnline(mContext)) {
                    return -1;
                }

                List<ResourceDownload> downloadList = null;
                try {
                    Database download_database = IxvaVikApplication.getDatabase("download");
                    Database db = IxvaVikApplication.getDatabase(structDB);

                    View download_view = download_database.getView("downloadview");
                    // The download view is created if it has no rows, then fetched again.
                    if (download_view.getTotalRows() <= 0){
                        DBUtils.createDownloadView(download_database);
                        download_view = download_database.getView("downloadview");
                    }

                    //count the number of downloads!
                    QueryEnumerator downloadEnum = download_view.createQuery().run();
                    // This list is built with the "recording" type for the selected sitting. Both
                    // branches below use it for the count and for duplicate lookup.
                    downloadList = DBUtils.buildDownloadList(downloadEnum, "recording", IxvaVikApplication.getModel().getSelectedSitting());

                    maxAllowedDownloads = IxvaVikApplication.getModel().getSelectedSitting().getMaxAllowedVideoDownloads();

                    maxAllowedNodes= IxvaVikApplication.getModel().getSelectedSitting().getMaxAllowedNodesForVideoDownloads();

                    // Collects the first parent id of each existing download's resource. Downloads
                    // without an id, or whose document is not in the structure database or has no
                    // current revision, are skipped.
                    Set<String> uniqueParentIDs = new HashSet<>();
                    for (ResourceDownload download : downloadList) {
                        if (download.getResourceID() != null){
                            Document doc = db.getDocument(download.getResourceID());
                            if (doc != null && doc.getCurrentRevision() != null){
                                PortalItemResourceNode dlNode = new PortalItemResourceNode(doc);
                                uniqueParentIDs.add(dlNode.getParent_IDs().get(0));
                            }
                        }
                    }

                    numUniqueNodes = uniqueParentIDs.size();

                    // Example: maxAllowedNodes = 3, existing downloads under parents A, B and C. A
                    // new recording under D is refused and 0 is returned, while one under B is
                    // allowed. A null or zero limit disables the check.
                    if (resourceNode.getResource_type().equals("recording")) {
                        if (maxAllowedNodes != null && maxAllowedNodes > 0 &&
                                uniqueParentIDs.size() >= maxAllowedNodes &&
                                !uniqueParentIDs.contains(resourceNode.getParent_IDs().get(0))) {
                            //we've exceeded our max allowed nodes!
                            nodesExceedded = true;
                            // nodesExceedded makes onPostExecute report onNodesExceeded whatever
                            // this value is.
                            return 0;
                        }
                    }

                    // New records start with the localized "queued" status.
                    String currentStatus = mContext.getString(R.string.description_queued);


                    //check if PDF or not
                    int drawableID = R.drawable.ic_fa_film;
                    if (resourceNode.getResource_type().equals("pdf")) {
                        drawableID = R.drawable.ic_fa_file_pdf_o;
                    }

                    //build filename from the title for secure downloads, otherwise from the URL.
                    String filename;
                    // Resources that are both downloadable and secure are named after their title.
                    // All others are named after their URL.
                    if (resourceNode.isDownloadable() && resourceNode.isSecure()) {
                        filename = Utils.titleToVideoFilename(resourceNode.getTitle());
                    } else {
                        filename = Utils.urlToFilename(resourceNode.getResource_url());
                    }

                    if ("recording".equals(resourceNode.getResource_type())){
                        // Example: limit 5 with 5 existing recordings returns 5, and onPostExecute
                        // then calls onDownloadsExceeded without creating a record. This check
                        // runs before the duplicate lookup, so a resource that is already listed
                        // is also reported as over the limit.
                        if (maxAllowedDownloads != null && maxAllowedDownloads > 0 && downloadList.size() >= maxAllowedDownloads) {
                            return downloadList.size();
                        }

                        // If a record with the same resource id already exists, no second one is
                        // written, and the call still ends as a database update.
                        ResourceDownload download = findDownload(downloadList);
                        //check if download exists.
                        if (download == null) {
                            //we need to create the download.
                            download = new ResourceDownload(resourceNode.getId(), resourceNode.getTitle(), filename, resourceNode.getId(),
                                    0, currentStatus, drawableID, 1, resourceNode.getResource_type(),
                                    IxvaVikApplication.getModel().getSelectedSitting().getReadableName());

                            // The creation time is stored in epoch milliseconds.
                            download.setTime(Calendar.getInstance().getTimeInMillis());

                            download.create(download_database);
                        }
                    } else {
                        // Same as the recording branch, but with no limit check and with null as
                        // the fourth constructor argument instead of the resource id.
                        ResourceDownload download = findDownload(downloadList);
                        //check if download exists.
                        if (download == null) {
                            //we need to create the download.
                            download = new ResourceDownload(resourceNode.getId(), resourceNode.getTitle(), filename, null,
                                    0, currentStatus, drawableID, 1, resourceNode.getResource_type(),
                                    IxvaVikApplication.getModel().getSelectedSitting().getReadableName());

                            download.setTime(Calendar.getInstance().getTimeInMillis());

                            download.create(download_database);
                        }
                    }

                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                    return -1;
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }

                // Returns the count from before any insertion. Example: limit 5 with 4 existing
                // returns 4, and 4 >= 5 fails, so onDatabaseUpdated is called.
                return downloadList.size();
            }

            // Returns the first entry whose resource id equals the current node's id, or null if
            // there is none.
            private ResourceDownload findDownload(List<ResourceDownload> downloadList) {
                for (ResourceDownload download : downloadList) {
                    if (download.getResourceID() != null && download.getResourceID().equals(resourceNode.getId())) {
                        return download;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Integer size) {
                // The checks run in a fixed order: node limit, then the download limit (recordings
                // only), then success for any value of 0 or more, and finally -1 for offline or
                // error.
                if (nodesExceedded) {
                    listener.onNodesExceeded(maxAllowedNodes, numUniqueNodes, resourceNode);
                } else if ("recording".equals(resourceNode.getResource_type()) && maxAllowedDownloads != null && maxAllowedDownloads > 0 &&
                        size >= maxAllowedDownloads){
                    listener.onDownloadsExceeded(maxAllowedDownloads, size, resourceNode);
                } else if (size > -1) {
                    listener.onDatabaseUpdated(resourceNode);
                } else {
                    listener.onNoInternet(resourceNode);
                }
            }
        }.execute(node);
    }

    @Override
    public void requestDownloadUpdates(final PortalItemBaseNode resourceNode, final int filter, final OnDownloadUpdateListener listener) {
        // Results are not returned. They are written to the model as the active download list.
        new AsyncTask<Void, ResourceDownload, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Database downloaddb = IxvaVikApplication.getDatabase("download");
                    // The structure database comes from the model's selected sitting, not from a
                    // parameter.
                    Database structdb = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
                    IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());

                    View downloadView = downloaddb.getView("downloadview");
                    if (downloadView.getTotalRows() <= 0){
                        DBUtils.createDownloadView(downloaddb);
                        downloadView = downloaddb.getView("downloadview");
                    }
                    QueryEnumerator queryEnum = downloadView.createQuery().run();

                    // Resources that are children of the given node's id.
                    List<PortalItemResourceNode> resourceList = DBUtils.buildChildNodeResourceList(DBUtils.getResourceEnumerator(structdb),
                            resourceNode.getId());

                    // Download records are narrowed by the sitting, by the child resources above,
                    // and by the filter value, then stored on the model.
                    ArrayList<ResourceDownload> downloadList = DBUtils.buildDownloadList(queryEnum, IxvaVikApplication.getModel().getSelectedSitting(), resourceList, filter);

                    IxvaVikApplication.getModel().setActiveDownloads(downloadList);

                } catch (CouchbaseLiteException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }


            @Override
            protected void onProgressUpdate(ResourceDownload... values) {
                // Only the first value of each progress batch is passed to the listener.
                listener.onDownloadUpdate(values[0]);

            }
        }.execute();
    }

    //builds the list of ordered display components below the parent.
    private List<PortalItemOrderedDisplayComponent> buildOdcList(Database structDB_database,
                                                                 PortalItemBaseNode parentNode, String tag) throws CouchbaseLiteException, IOException{
        // The tag selects which ordered display components under the parent are kept.
        QueryEnumerator odcEnum = buildOdcQuery(structDB_database);

        return DBUtils.buildChildNodeOdcList(odcEnum, parentNode.getId(), tag);
    }

    private QueryEnumerator buildOdcQuery(Database structDB_database) throws CouchbaseLiteException {
        // Unlike the other view helpers, this one does not create the view when it has no rows.
        View childView = structDB_database.getView("child_odc_node");
        Query query = childView.createQuery();
        return query.run();
    }

    //creates the question view if it has no rows yet.
    private QueryEnumerator buildQuestionQuery(Database structDB_database) throws CouchbaseLiteException {
        View childView = structDB_database.getView("child_question_node");
        // A view that exists but has no rows is also rebuilt before querying.
        if (childView.getTotalRows() <= 0){
            DBUtils.createQuestionChildView(structDB_database);
            childView = structDB_database.getView("child_question_node");
        }
        Query query = childView.createQuery();
        return query.run();
    }

    //builds the query.
    private ResourceHolder buildResourceHolder(Database structDB_database,
                                               PortalItemBaseNode parentNode) throws CouchbaseLiteException, IOException {
        //build our childView.
        View childView = structDB_database.getView("child_resource_node");
        // The view is created on first use, when it has no rows.
        if (childView.getTotalRows() <= 0){
            DBUtils.createResourceChildView(structDB_database);
            childView = structDB_database.getView("child_resource_node");
        }
        QueryEnumerator menuEnum = childView.createQuery().run();

        // Sorts the parent's child resources into the typed lists (texts, htmls, videos, pdfs and
        // others) that the add* helpers read.
        return DBUtils.buildChildNodeResourceSet(menuEnum, parentNode.getId());
    }

    /**
     * Returns timestamps for every row of the view. Callers look up each resource by its id, and a
     * resource without an entry gets null.
     */
    private Map<String, PortalItemResourceTimestamp> getTimestamp(Database userDB_database,
                                                                  PortalItemBaseNode parentNode) throws CouchbaseLiteException, IOException {
        View timestampView = userDB_database.getView("resource_timestamps");
        if (timestampView.getTotalRows() <= 0){
            DBUtils.createTimestampView(userDB_database);
            timestampView = userDB_database.getView("resource_timestamps");
        }

        QueryEnumerator timestampEnum = timestampView.createQuery().run();

        return DBUtils.buildTimestampMap(timestampEnum);
    }

    private Progress getProgress(Database userDB_database, PortalItemBaseNode parentNode) throws CouchbaseLiteException {
        // This view is queried as it is, with no creation step.
        View progressViews = userDB_database.getView("progressviews");
        QueryEnumerator progressEnum = progressViews.createQuery().run();

        return DBUtils.getProgress(progressEnum, parentNode.getId());
    }

    private List<DetailListItem> addTextNodes(ResourceHolder holder) {
        List<DetailListItem> texts = new ArrayList<>();

        for (PortalItemResourceNode resourceNode : holder.texts) {
            // Type code 1 marks a text row.
            DetailListItem detailItem = new DetailListItem(1, resourceNode);
            texts.add(detailItem);
        }

        return texts;
    }

    private List<DetailListItem> addHtmlNodes(ResourceHolder holder, String structDB) {
        List<DetailListItem> texts = new ArrayList<>();

        for (PortalItemResourceNode resourceNode : holder.htmls) {
            DetailListItem detailItem = new DetailListItem(2, resourceNode);
            // Each HTML row reads its attachment text on the background thread. Type code 2 marks
            // HTML.
            String resourceText = Utils.getAttachmentString(structDB, resourceNode, mContext);
            detailItem.setText(resourceText);
            texts.add(detailItem);
        }

        return texts;
    }

    private List<DetailListItem> addVideoNodes(ResourceHolder holder, boolean splitScreen,
                                               Map<String, PortalItemResourceTimestamp> resourceMap) {
        List<DetailListItem> videos = new ArrayList<>();


        //if we're in split screen mode.
        if (splitScreen){
            DetailListItem detailItem = null;
            for (int i = 0; i < holder.videos.size(); i++) {
                PortalItemResourceNode resourceNode = holder.videos.get(i);

                if (i == 0 || i % 2 == 0) {
                    //draw a new view
                    //1st of pair.

                    detailItem = new DetailListItem(3, resourceNode, resourceMap.get(resourceNode.getId()));

                    //check if at end.
                    if (i == holder.videos.size() - 1){
                        // An even index that is also the last one has no partner, so its row is
                        // added alone.
                        videos.add(detailItem);
                    }
                } else {
                    //2nd of pair.
                    detailItem.setResource2(resourceNode);
                    detailItem.setTimestamp2(resourceMap.get(resourceNode.getId()));

                    videos.add(detailItem);
                }
            }
        } else {
            for (PortalItemResourceNode resourceNode : holder.videos) {
                // One row per video, with type code 3 and a timestamp that may be null.
                DetailListItem detailItem = new DetailListItem(3, resourceNode, resourceMap.get(resourceNode.getId()));

                videos.add(detailItem);
            }
        }

        return videos;
    }

    private ResourceCounter getResourceCounter(Database structDB_database,
                                               Database userDB_database, PortalItemBaseNode parentNode)
            throws CouchbaseLiteException, IOException {
        QueryEnumerator childMenuEnum = DBUtils.getMenuEnumerator(structDB_database);
        QueryEnumerator resourceEnum = DBUtils.getResourceEnumerator(structDB_database);
        QueryEnumerator exclusionEnum = DBUtils.getExclusionEnumerator(userDB_database);

        ResourceCounter counter = new ResourceCounter();

        // DBUtils.countChildResources takes the new counter and returns the one that is kept.
        counter = DBUtils.countChildResources(childMenuEnum, resourceEnum, exclusionEnum, parentNode.getId(),
                counter);

        return counter;
    }

    private List<DetailListItem> addPdfNodes(ResourceHolder holder, boolean splitScreen,
                                             Map<String, PortalItemResourceTimestamp> resourceMap) {
        List<DetailListItem> pdfs = new ArrayList<>();

        //if we're in split screen mode.
        if (splitScreen){
            DetailListItem detailItem = null;
            for (int i = 0; i < holder.pdfs.size(); i++){
                PortalItemResourceNode resourceNode = holder.pdfs.get(i);

                if (i == 0 || i%2 == 0){
                    //1st of pair.

                    detailItem = new DetailListItem(4, resourceNode, resourceMap.get(resourceNode.getId()));

                    //check if at end.
                    if (i == holder.pdfs.size() - 1){
                        pdfs.add(detailItem);
                    }
                } else {
                    //2nd of pair.
                    detailItem.setResource2(resourceNode);
                    detailItem.setTimestamp2(resourceMap.get(resourceNode.getId()));
                    pdfs.add(detailItem);
                }

            }
        } else {
            for (PortalItemResourceNode resourceNode : holder.pdfs) {
                DetailListItem detailItem = new DetailListItem(4, resourceNode, resourceMap.get(resourceNode.getId()));

                pdfs.add(detailItem);
            }
        }

        return pdfs;
    }

    private List<DetailListItem> addPiechartNode(Database structDB_database, ResourceHolder holder) {
        List<DetailListItem> piecharts = new ArrayList<>();


        // Loads the document for every dataset key. Duplicate keys collapse in the map, and a
        // chart with no keys gives no row. Type code 8.
        for (PortalItemResourceNode convertToPiechart : holder.piecharts) {
            HashMap<String, PortalItemBaseNode> dataHolder = new HashMap<>();
            List<String> datasetKeys = convertToPiechart.getDataset_keys();
            for (String key : datasetKeys){
                Document document = structDB_database.getDocument(key);
                PortalItemBaseNode dataNode = new PortalItemBaseNode(document);
                dataHolder.put(key, dataNode);
            }

            if (dataHolder.size() > 0) {
                DetailListItem item = new DetailListItem(8, convertToPiechart, dataHolder);

                piecharts.add(item);
            }
        }

        return piecharts;
    }

    private List<DetailListItem> addProgressBar(ResourceHolder holder, Progress progress) {
        List<DetailListItem> progressbars = new ArrayList<>();

        for (PortalItemResourceNode convertToProgressbar : holder.progressbars) {
            // Every progress bar row shares the same Progress object. Type code 6.
            DetailListItem item = new DetailListItem(6, convertToProgressbar, progress);

            progressbars.add(item);
        }

        return progressbars;
    }

    private List<DetailListItem> addScorecard(ResourceHolder holder, Progress progress) {
        List<DetailListItem> scorecards = new ArrayList<>();

        for (PortalItemResourceNode convertToScorecard : holder.scorecards) {
            // Every scorecard row shares the same Progress object. Type code 7.
            DetailListItem item = new DetailListItem(7, convertToScorecard, progress);

            scorecards.add(item);
        }

        return scorecards;
    }

    private List<DetailListItem> addTestConfig(ResourceHolder holder) {
        List<DetailListItem> testConfigurations = new ArrayList<>();

        for (PortalItemResourceNode convertToTestConfiguration : holder.testconfigurations) {
            // Type code 9 marks a test configuration row.
            DetailListItem item = new DetailListItem(9, convertToTestConfiguration);

            testConfigurations.add(item);
        }

        return testConfigurations;
    }

    //adds quizes to the list.
    private List<DetailListItem> addQuizes(Database structDB_database, QueryEnumerator odcEnum,
                                           PortalItemBaseNode parentNode)
            throws IOException, CouchbaseLiteException {
        // Takes the components tagged "tests". For each one, both views are queried again and the
        // full sets are attached, so every quiz row holds the same complete sets. Type code 10.
        List<PortalItemOrderedDisplayComponent> odcList = DBUtils.buildChildNodeOdcList(odcEnum, parentNode.getId(),
                "tests");

        List<DetailListItem> quizes = new ArrayList<>();

        for (PortalItemOrderedDisplayComponent odc : odcList) {
            Set<PortalItemResourceNode> allNodes;
            Set<PortalItemDefaultTestConfiguration> defaultTests;

            //build all nodes.
            QueryEnumerator allNodesEnum = structDB_database.getView("child_test_config")
                    .createQuery().run();

            allNodes = DBUtils.buildResourceSet(allNodesEnum);

            //build defTCs
            QueryEnumerator defTcScoresEnum = structDB_database.getView("child_dtc_node")
                    .createQuery().run();

            defaultTests = DBUtils.buildDefTcSet(defTcScoresEnum);

            DetailListItem detailListItem = new DetailListItem(10, odc, allNodes, defaultTests);
            quizes.add(detailListItem);
        }

        return quizes;
    }

    //counts the questions below the given parent.
    private int getQuestionCount(QueryEnumerator odcEnum, String id) throws IOException {
        // The count comes from DBUtils.getChildCount over the question view rows for this id.
        return DBUtils.getChildCount(odcEnum, id);
    }

    private List<DetailListItem> addOdcTests(QueryEnumerator odcEnum, PortalItemBaseNode parentNode) throws IOException{

        // Rows for components tagged "list_of_tests", each with type code 11.
        List<PortalItemOrderedDisplayComponent> list = DBUtils.buildChildNodeOdcList(odcEnum, parentNode.getId(),
                "list_of_tests");

        List<DetailListItem> detailListItems = new ArrayList<>();

        for (PortalItemOrderedDisplayComponent odc : list) {
            DetailListItem detailListItem = new DetailListItem(11, odc);
            detailListItems.add(detailListItem);
        }

        return detailListItems;
    }
}
