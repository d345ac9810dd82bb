package com.ixvavik.mobile.android.mobileportal.interactors;

import android.content.Context;
import android.os.AsyncTask;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.portalselection.OnSittingFetchedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a user's sittings from the local "sitting" database in the background. The sittings are
 * read from their documents, so each one carries its document id.
 */
public class FetchSittingsInteractorImpl implements FetchSittingsInteractor {

    private Context mContext;

    public FetchSittingsInteractorImpl(Context context) {
        mContext = context;
    }

    /**
     * Reads the sittings of a user and hands them to the listener on the main thread, in the
     * order the login uses (ascending by sitting id, then name). A failed read delivers an empty
     * list.
     *
     * @param username the user whose sittings are read
     * @param listener receives the sittings
     */
    @Override
    public void fetchSittings(final String username, final OnSittingFetchedListener listener) {
        new AsyncTask<Void, Void, List<Sitting>>() {

            @Override
            protected List<Sitting> doInBackground(Void... params) {
                List<Sitting> sittings = new ArrayList<>();

                try {
                    Database db = IxvaVikApplication.getDatabase("sitting");
                    QueryEnumerator enumerator = db.getView(DBUtils.VIEW_SITTING).createQuery().run();

                    sittings = DBUtils.buildSittingList(enumerator, username);
                    Collections.reverse(sittings);
                } catch (CouchbaseLiteException e) {
                    DebugHandler.error(this, "Sittings not read", e);
                } catch (IOException e) {
                    DebugHandler.error(this, "Sittings not read", e);
                }

                return sittings;
            }

            @Override
            protected void onPostExecute(List<Sitting> sittings) {
                listener.onSittingsFetched(sittings);
            }
        }.execute();
    }
}
