/*
 * Loads a portal menu node by document id on a background thread and hands it to a
 * FetchNodeListener on the main thread. When the id has no current revision, it falls back to the
 * first menu node without a valid parent, found from the structural database's menu view after
 * removing entries listed as structural modifications in the user database. As a side effect it
 * sets the model's current node, to the node's first parent when it has one and otherwise to the
 * node itself.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import android.os.AsyncTask;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemStructuralModificationNode;

import java.io.IOException;
import java.util.List;

public class FetchNode extends AsyncTask<String, Void, PortalItemBaseNode> {
    private FetchNodeListener mListener;
    private String mDbName;

    public FetchNode(final FetchNodeListener listener, final String dbName) {
        mListener = listener;
        this.mDbName = dbName;
    }

    @Override
    protected PortalItemBaseNode doInBackground(String... id) {
        String documentId = id[0];
        PortalItemBaseNode node = null;
        try {
            Database db = IxvaVikApplication.getDatabase(mDbName);
            Document node_document = db.getDocument(documentId);
            // No current revision means the document is not available locally, so the first
            // parentless menu node is loaded instead.
            if(node_document.getCurrentRevision() == null){
                node_document = db.getDocument(getFirstOrphanNodeId());
                node = new PortalItemBaseNode(node_document);
                IxvaVikApplication.getModel().setCurrentNode(node);
            }
            else {
                node = new PortalItemBaseNode(node_document);
                // setCurrentNode is called again below, so this value is replaced by the parent
                // when one exists; the listener still receives the child node.
                IxvaVikApplication.getModel().setCurrentNode(node);
                if (node.getParent_IDs() != null && node.getParent_IDs().size() > 0) {
                    Document parent_document = db.getDocument(node.getParent_IDs().get(0));
                    PortalItemBaseNode parent = new PortalItemBaseNode(parent_document);
                    IxvaVikApplication.getModel().setCurrentNode(parent);
                }
                else {
                    //It could happen that no parent ID is present in the child.
                    IxvaVikApplication.getModel().setCurrentNode(node);
                }
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when a CouchbaseLiteException or IOException occurs before the node is built.
        return node;
    }

    @Override
    protected void onPostExecute(PortalItemBaseNode portalItemBaseNode) {
        mListener.fetchedNode(portalItemBaseNode);
    }

    /**
     * Returns the id of the first non-null node, in menu view order, whose hasAValidParent is
     * false, or null when no node qualifies.
     */
    private String getFirstOrphanNodeId() throws CouchbaseLiteException, IOException {
        List<PortalItemBaseNode> list = null;
        Database structDb = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName()),
                userDb = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
        //set up the query for the view.
        com.couchbase.lite.View CBLview;
        Query query;

        CBLview = userDb.getView("structural_modification");
        query = CBLview.createQuery();
        QueryEnumerator structuralModificationsList = query.run();
        // The user database's structural modifications become an exclusion list that buildMenuList
        // applies to the menus read below.
        List<PortalItemStructuralModificationNode> exclusionsList = DBUtils.buildExclusionList(structuralModificationsList);

        CBLview = structDb.getView("menuID_by_ERPID");
        query = CBLview.createQuery();
        QueryEnumerator menusEnum = query.run();
        list = DBUtils.buildMenuList(menusEnum, exclusionsList);
        for (PortalItemBaseNode node : list) {
            if (node != null && !node.hasAValidParent()) {
                return node.getId();
            }
        }
        return null;
    }
}
