/*
 * Logs a user in. When online, it sends an authenticated HTTP GET and, on a good response, saves
 * the JSON and reconciles the sittings it lists with the local "sitting" database on a background
 * task. When offline, it accepts the login only if the credentials match those saved in
 * preferences, and then loads that user's sittings from the database. Outcomes reach the caller
 * through OnLoginFinishedListener callbacks. The background tasks read mListener and mUsername
 * when they run, so a second login call before a task finishes changes whom that task reports to
 * and which user it filters by. A separate cleanup pass deletes unfinished downloads and their
 * records while the download service is not running.
 */
package com.ixvavik.mobile.android.mobileportal.interactors;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.login.OnLoginFinishedListener;
import com.ixvavik.mobile.android.mobileportal.network.Network;
import com.ixvavik.mobile.android.mobileportal.network.NetworkCallbackListener;
import com.ixvavik.mobile.android.mobileportal.network.ResponseData;
import com.ixvavik.mobile.android.mobileportal.objects.Misc;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInteractorImpl implements LoginInteractor {
  /**
   * Key in the authentication response whose value becomes the auth id stored in the model and
   * misc record.
   */
  private static final String KEY_ID = "_id";


  /**
   * Set on every login call and read later by ReadSitting and WriteSitting, not passed to them.
   */
  private Context mContext;
  private OnLoginFinishedListener mListener;
  private String mUsername;

  @Inject
  LoginInteractorImpl(Context context){
    mContext = context;
  }

  @Override
  public void login(String username, String password, String url, final OnLoginFinishedListener listener)  {
    mListener = listener;
    mUsername = username;

    // A null username returns without any listener callback, so the caller gets no result at all.
    if (mUsername == null) {
      return;
    }

    // check for connectivity
    if (Utils.isOnline(mContext)) {
      // The response is handled in parseAuthenticationResponse with the listener passed to this
      // call, and the username and password go with the request for authentication.
      Network.makeNetworkRequest(0, mContext, Network.HTTP_GET, url, true, new NetworkCallbackListener() {
        @Override
        public void networkResponded(ResponseData data) {
          parseAuthenticationResponse(data, listener);
        }
      }, username, password);
    } else {
      // The offline path can succeed only if credentials were stored earlier, and a null result
      // means none were.
      String[] extractedCredentials = Utils.loadCredentialsFromPreferences(mContext);

      if (extractedCredentials != null) {
        // got backup credentials, are they correct?
        String backupUsername = extractedCredentials[0];
        String backupPassword = extractedCredentials[1];

        // Both values must match the stored pair exactly, case included; for example "Ann" does
        // not match a stored "ann", and any mismatch reports onNoConnectionError rather than a
        // credential error.
        if (username.equals(backupUsername) && password.equals(backupPassword)) {
          // Login succeeds offline only if ReadSitting then finds at least one locally stored
          // sitting for this user.
          new ReadSitting().execute();
        } else {
          listener.onNoConnectionError();
        }
      } else {
        listener.onNoConnectionError();
      }
    }
  }

  @Override
  public void cleanUpDownloads() {
    runDownloadCheckTask();
  }

  /**
   * Chooses the outcome from the status code: 401 or 403 gives a credential error, codes
   * Utils.isNetworkError accepts give a server error, and anything else is parsed as JSON; a null
   * response gives no callback.
   */
  private void parseAuthenticationResponse(ResponseData data, OnLoginFinishedListener listener) {
    if (data != null) {
      int responseCode = data.statusCode;

      if (responseCode == 401 || responseCode == 403) {
        listener.onCredentialError();
      } else if (Utils.isNetworkError(responseCode)) {
        listener.onServerError();
      } else {
        // got here, should have valid JSON in the result payload
        try {
          DebugHandler.log(this, data.body);

          // determine first if the user has sittings
          JSONObject jsonObject = new JSONObject(data.body);

          // If sittings exist then save the results and write the sittings
          if (jsonObject.has("authorised_sittings")) {
            // The raw body is kept in preferences under the same key as the sittings object it
            // contains.
            PreferenceUtils.saveString(mContext, "authorised_sittings", data.body);
            // Success or failure of this path is reported later by WriteSitting through mListener.
            new WriteSitting().execute(jsonObject);
          } else {
            listener.onNoSittingError();
          }

          // save the timeout if we made it this far.
          Calendar c = Calendar.getInstance();
          // Runs after either branch above, so the current time in milliseconds is saved even when
          // no sittings were returned.
          PreferenceUtils.saveLong(mContext, "session_timeout", c.getTimeInMillis());
        } catch (Exception e) {
          // Any failure, including a body that is not valid JSON, is reported as a server error.
          e.printStackTrace();
          listener.onServerError();
        }
      }
    }
  }

  /**
   * Logs each download record, and for its temp and final file names, whether that file exists in
   * the app's files directory.
   */
  private void printDownloadRecords(List<ResourceDownload> downloads) {
    for (ResourceDownload resourceDownload : downloads) {
      DebugHandler.log(this, resourceDownload.toString());

      File fileDir = mContext.getFilesDir();

      if (resourceDownload.getTempFileName() != null) {
        File tmpFile = new File(fileDir, resourceDownload.getTempFileName());
        DebugHandler.log(this, "temp file " + resourceDownload.getTempFileName() + " exists " + tmpFile.exists());
      }

      if (resourceDownload.getFileName() != null) {
        File file = new File(fileDir, resourceDownload.getFileName());
        DebugHandler.log(this, "file " + resourceDownload.getFileName() + " exists " + file.exists());
      }
    }
  }

  /**
   * On a background thread, lists the files directory, loads every record from the "download"
   * database, and removes unfinished downloads when the download service is not running. Failures
   * are only logged, so a caught exception stops the pass and leaves the remaining records
   * untouched.
   */
  private void runDownloadCheckTask() {
    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {
        try {
          File fileDir = mContext.getFilesDir();

          File[] listFiles = fileDir.listFiles();

          for (File f : listFiles) {
            DebugHandler.log(this, "File: " + f.getPath());
          }

          Database db = IxvaVikApplication.getDatabase("download");
          View docView = db.getView("downloadview");

          // A view that reports no rows has its definition created and is fetched again before
          // querying.
          if (docView.getTotalRows() <=0) {
            DBUtils.createDownloadView(db);
            docView = db.getView("downloadview");
          }

          QueryEnumerator enumerator = docView.createQuery().run();

          List<ResourceDownload> allDownloads = DBUtils.buildDownloadList(enumerator);
          DebugHandler.log(this, "Pre delete");

          // While ResourceDownloadService runs, an unfinished record may still be receiving data,
          // so nothing is deleted.
          if (!isDownloadServiceRunning()) {
            // download service isn't running so files won't still be downloading
            for (ResourceDownload resourceDownload : allDownloads) {
              // Only records not marked successful are removed; a failed or pending download loses
              // its temp file, its final file and its database document, while a successful one is
              // kept.
              if (resourceDownload.getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
                // not downloaded so clean up any partial downloads

                String tempFileName = resourceDownload.getTempFileName();

                if (tempFileName != null) {
                  File tmpFile = new File(fileDir, tempFileName);

                  if (tmpFile.exists()) {
                    tmpFile.delete();
                  }
                }

                String fileName = resourceDownload.getFileName();

                if (fileName != null) {
                  File actualFile = new File(fileDir, fileName);

                  if (actualFile.exists()) {
                    actualFile.delete();
                  }
                }

                // delete database object
                resourceDownload.getDocument().delete();
              }
            }

            DebugHandler.log(this, "Post delete");
          }
        } catch (CouchbaseLiteException cle) {
          cle.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }

        return null;
      }
    }.execute();
  }

  /**
   * Passes Integer.MAX_VALUE as the limit so every running service is checked, and matches on
   * ResourceDownloadService's class name.
   */
  private boolean isDownloadServiceRunning() {
    ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (ResourceDownloadService.class.getName().equals(service.service.getClassName())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Offline login: loads this user's stored sittings into the model and reports success only if
   * there is at least one.
   */
  class ReadSitting extends AsyncTask<Void, Void, Integer> {
    @Override
    protected Integer doInBackground(Void... params) {
      // Stays 0 if a database error is caught, which reports onNoSittingOffline.
      Integer sittingCount = 0;

      try {
        Database db = IxvaVikApplication.getDatabase("sitting");
        View sittingView = db.getView("sittingview");

        if (sittingView.getTotalRows() <=0) {
          DBUtils.createSittingView(db);
          sittingView = db.getView("sittingview");
        }

        QueryEnumerator enumerator = sittingView.createQuery().run();

        ArrayList<Sitting> sittingArrayList = DBUtils.buildSittingList(enumerator, mUsername);
        // Reverses the order the query returned before the list is published to the model.
        Collections.reverse(sittingArrayList);
        IxvaVikApplication.getModel().setSittings(sittingArrayList);
        sittingCount = sittingArrayList.size();
      } catch (CouchbaseLiteException cle) {
        cle.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return sittingCount;
    }

    @Override
    protected void onPostExecute(Integer result) {
      if (result > 0)
        mListener.onSuccess();
      else
        mListener.onNoSittingOffline();
    }
  }

  /**
   * Online login: reconciles the sittings in the response with those stored locally, then updates
   * the person id, auth id and misc record in the model. It returns 0 on success and 99 after any
   * caught JSON, database, mapping or IO failure.
   */
  class WriteSitting extends AsyncTask<JSONObject, Void, Integer> {
    @Override
    protected Integer doInBackground(JSONObject... params) {
      Integer result = 0;

      try {
        Database db = IxvaVikApplication.getDatabase("sitting");
        // The view name comes from a string resource here, and unlike the other views it is not
        // created when empty.
        View sittingView = db.getView(mContext.getString(R.string.database_view_sitting));
        QueryEnumerator enumerator = sittingView.createQuery().run();

        //check for sittings in db
        ArrayList<Sitting> sittings = DBUtils.buildSittingList(enumerator, mUsername);
        List<Sitting> activeSittings = new ArrayList<Sitting>();

        // extract the global values from the json
        JSONObject jsonObject = params[0];
        // optString gives an empty string when the key is absent, so a missing person id does not
        // fail the task.
        String personId = jsonObject.optString("personu_id");
        IxvaVikApplication.getModel().setPersonID(personId);

        JSONObject sittingObject = jsonObject.getJSONObject("authorised_sittings");

        // Each key of authorised_sittings maps to one sitting object; the key itself is not used
        // beyond the lookup.
        Iterator keys = sittingObject.keys();

        while (keys.hasNext()) {
          JSONObject value = sittingObject.getJSONObject((String) keys.next());

          Sitting sitting = Sitting.createFromJSON(value);
          activeSittings.add(sitting);

          // Newly active, add new sittings
          Sitting existingSitting = findSitting(sittings, sitting.getDatabaseName());

          // Sittings are matched by database name. A new one is created in the database and
          // appended to sittings so the check below also sets its status.
          if (existingSitting == null) {
            existingSitting = sitting;
            existingSitting.create(db);
            sittings.add(existingSitting);
          } else {
            // copy everything  other than sitting database name
            existingSitting.copySitting(sitting);
            // An existing sitting keeps its database name, takes the other values from the
            // response, and is saved.
            existingSitting.update();
          }
        }

        // now check our sittings against active sittings
        for (Iterator<Sitting> it = sittings.iterator(); it.hasNext(); ) {
          // Stored sittings absent from activeSittings are deleted. The contains check relies on
          // Sitting.equals, and newly created sittings are the very objects in activeSittings.
          Sitting s = it.next();
          // Each sitting's own database is opened to read its last sequence number.
          Database sittingDatabase = IxvaVikApplication.getDatabase(s.getDatabaseName());
          //noinspection SuspiciousMethodCalls
          if (activeSittings.contains(s)) {
            // A sitting still marked as loading is reset to not loaded without the sequence check.
            if (s.getStatus() == Sitting.STATUS_LOADING) {
              s.setStatus(Sitting.STATUS_NOT_LOADED);
            } else {
              // is the last sequence number greater than the requires one from the sitting
              long lastSeqNo = sittingDatabase.getLastSequenceNumber();
              // For example, a last sequence number of 120 against a required 100 marks the
              // sitting loaded, while 80 leaves it not loaded.
              if (lastSeqNo >= s.getMinRequiredSequenceNo()) {
                // sitting is active and ready to be used
                s.setStatus(Sitting.STATUS_LOADED);
              } else {
                // need to download the database
                s.setStatus(Sitting.STATUS_NOT_LOADED);
              }
            }

            s.update();
          } else { // sitting deactivated
            s.getDocument().delete();
            // Removal goes through the iterator, since removing from the list directly during this
            // loop would throw ConcurrentModificationException.
            it.remove();
          }
        }

        String authId = jsonObject.optString(KEY_ID);
        //update model and misc record
        IxvaVikApplication.getModel().setAuthId(authId);

        View miscView = db.getView("miscview");

        // Creates the misc view definition when it has no rows, then fetches it again.
        if (miscView.getTotalRows() <=0) {
          DBUtils.createMiscView(db);
          miscView = db.getView("miscview");
        }

        QueryEnumerator miscEnum = miscView.createQuery().run();
        Misc misc = DBUtils.getMisc(miscEnum);

        // When a misc record exists, it stores the auth id and is saved. Otherwise the model is
        // given the auth id alone.
        if (misc != null) {
          misc.setBruce(authId);
          misc.update();
          IxvaVikApplication.getModel().setMisc(misc);
        } else {
          IxvaVikApplication.getModel().setMisc(authId);
        }

        // Sorted by Sitting's natural order before the model receives it.
        Collections.sort(sittings);
        IxvaVikApplication.getModel().setSittings(sittings);
      } catch (JSONException j) {
        j.printStackTrace();
        result = 99;
      } catch (CouchbaseLiteException che) {
        che.printStackTrace();
        result = 99;
      } catch (JsonMappingException je) {
        je.printStackTrace();
        result = 99;
      } catch (JsonGenerationException je) {
        je.printStackTrace();
        result = 99;
      } catch (IOException e) {
        e.printStackTrace();
        result = 99;
      }

      return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Only 0 is success; 99 is reported as onNoSittingError, the same callback used when the
      // response had no sittings.
      if (result == 0) {
        mListener.onSuccess();
      } else {
        mListener.onNoSittingError();
      }
    }

    /**
     * Returns the first sitting whose database name equals the given one, or null if none does.
     */
    private Sitting findSitting(List<Sitting> sittings, String databaseName) {
      for (Sitting sit : sittings) {
        if (databaseName.equals(sit.getDatabaseName())) {
          return sit;
        }
      }

      return null;
    }
  }
}
