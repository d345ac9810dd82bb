package com.ixvavik.mobile.android.mobileportal.resources;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.model.Model;
import com.ixvavik.mobile.android.mobileportal.objects.Misc;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Downloads the file of a resource into the app's files directory.
 *
 * Started with startService and the extra "resourceId" once DetailInteractor has recorded the
 * download (a ResourceDownload document in the "download" database). Downloads run one at a
 * time, in the order they were asked for. For each one the service:
 * - takes the record of the resource (for the selected sitting) and marks it pending;
 * - GETs the resource's resource_url into tempFileName (or straight into fileName when there is
 *   no temporary name), resuming a partial file with Range/If-Range when an earlier response gave
 *   a validator (ETag or Last-Modified) and the server answers 206;
 * - keeps status (1 pending, 2 running, 4 paused, 8 done, 16 failed, 17 cancelled, 999999
 *   encrypting), progress (0 to 1) and fileSize on the record up to date, and stops when the
 *   record's cancel flag is set;
 * - for a downloadable, secure recording encrypts the file into fileName
 *   (Utils.titleToVideoFilename of the title) with AES/CTR/NoPadding, a zero IV and the key
 *   VideoPlayerActivity decrypts with; other files are moved to fileName;
 * - publishes each change through the Model's download map and list and the
 *   ResourceDownloadManager ("BroadcastDetail", "BroadcastDM" and its listener).
 */
public class ResourceDownloadService extends Service {

    /** Intent extra: id of the resource whose recorded download is started. */
    public static final String KEY_RESOURCE_ID = "resourceId";

    private static final String KEY_FILE_SIZE = "fileSize";
    private static final String KEY_IF_RANGE = "IfRange";

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int TIMEOUT = 30 * 1000;
    /** Least time between two published progress updates, in milliseconds. */
    private static final long PUBLISH_INTERVAL = 500;

    /** Runs the downloads one after the other, apart from the app's other AsyncTasks. */
    private ExecutorService mExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String resourceId = intent != null ? intent.getStringExtra(KEY_RESOURCE_ID) : null;
        if (resourceId == null) {
            stopSelf(startId);
        } else {
            new DownloadTask(startId, resourceId).executeOnExecutor(mExecutor);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Finds the download record of a resource for the selected sitting, with its resource set.
     * When the Model holds no download list yet, it is filled with the sitting's records.
     *
     * @param resourceId id of the resource.
     * @return the record, or null if there is none.
     */
    private ResourceDownload findDownload(String resourceId) throws CouchbaseLiteException, IOException {
        Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();
        if (sitting == null) {
            return null;
        }
        Database downloadDb = IxvaVikApplication.getDatabase("download");
        View view = downloadDb.getView("downloadview");
        if (view.getTotalRows() <= 0) {
            DBUtils.createDownloadView(downloadDb);
            view = downloadDb.getView("downloadview");
        }
        QueryEnumerator rows = view.createQuery().run();
        List<ResourceDownload> downloads = DBUtils.buildDownloadList(rows, sitting);
        Model model = IxvaVikApplication.getModel();
        if (model.getDownloadList() == null || model.getDownloadMap() == null) {
            // Nothing has filled the Model's downloads yet, so they start from the database
            HashMap<String, ResourceDownload> map = new HashMap<String, ResourceDownload>();
            for (ResourceDownload download : downloads) {
                map.put(download.getResourceID(), download);
            }
            model.setDownloadList(new ArrayList<ResourceDownload>(downloads));
            model.setDownloadMap(map);
        }
        for (ResourceDownload download : downloads) {
            if (resourceId.equals(download.getResourceID())) {
                return download;
            }
        }
        return null;
    }

    /**
     * Puts the record into the Model's download map and list (of the selected sitting), which
     * the resource tiles and the download manager read. Runs on the main thread.
     */
    private void updateModel(ResourceDownload download) {
        Model model = IxvaVikApplication.getModel();
        Sitting sitting = model.getSelectedSitting();
        if (sitting == null || !TextUtils.equals(download.getSitting(), sitting.getReadableName())) {
            return;
        }
        HashMap<String, ResourceDownload> map = model.getDownloadMap() != null
                ? model.getDownloadMap() : new HashMap<String, ResourceDownload>();
        List<ResourceDownload> list = model.getDownloadList() != null
                ? model.getDownloadList() : new ArrayList<ResourceDownload>();
        map.put(download.getResourceID(), download);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).getResourceID(), download.getResourceID())) {
                list.set(i, download);
                found = true;
            }
        }
        if (!found) {
            list.add(download);
        }
        model.setDownloadMap(map);
        model.setDownloadList(list);
    }

    /**
     * Key of the encrypted recordings, derived as VideoPlayerActivity derives it: the Model's
     * misc record, else the one in the "sitting" database, else the auth id, each cut to 32, 24
     * or 16 characters by Misc.getBruce.
     *
     * @return the key, or null if none is known.
     */
    private String getKey() throws CouchbaseLiteException, IOException {
        Misc misc = IxvaVikApplication.getModel().getMisc();
        if (misc == null) {
            Database db = IxvaVikApplication.getDatabase("sitting");
            View view = db.getView("miscview");
            if (view.getTotalRows() <= 0) {
                DBUtils.createMiscView(db);
                view = db.getView("miscview");
            }
            misc = DBUtils.getMisc(view.createQuery().run());
        }
        if (misc == null && IxvaVikApplication.getModel().getAuthId() != null) {
            misc = new Misc(IxvaVikApplication.getModel().getAuthId());
        }
        return misc != null ? misc.getBruce() : null;
    }

    /**
     * Downloads (and, for secure recordings, encrypts) the file of one resource. The record is
     * marked pending in onPreExecute, on the main thread, so a cancel asked for while the task
     * waits its turn is kept. Progress values published are BroadcastType values.
     */
    private class DownloadTask extends AsyncTask<Void, String, Void> {

        private final int mStartId;
        private final String mResourceId;
        private ResourceDownload mDownload;
        private PortalItemResourceNode mResource;
        private volatile long mLastPublish;
        private int mPublishedStatus;

        DownloadTask(int startId, String resourceId) {
            mStartId = startId;
            mResourceId = resourceId;
        }

        @Override
        protected void onPreExecute() {
            // Takes the record out of any earlier cancelled, paused or failed state.
            try {
                mDownload = findDownload(mResourceId);
                if (mDownload != null) {
                    mResource = mDownload.getResource();
                    mDownload.setCancel(false);
                    mDownload.setStatus(DownloadManager.STATUS_PENDING);
                    mDownload.update();
                    onProgressUpdate(ResourceDownloadManager.UPDATE_DOWNLOAD_PROGRESS);
                }
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (mDownload == null) {
                DebugHandler.log(this, "No download recorded for " + mResourceId);
                return null;
            }
            try {
                if (mResource == null) {
                    // The resource is not in the sitting's content database
                    fail(DownloadManager.STATUS_FAILED);
                    return null;
                }
                if (isCancelRequested()) {
                    cancel();
                    return null;
                }
                String url = mResource.getResource_url();
                if (url == null) {
                    fail(DownloadManager.STATUS_FAILED);
                    return null;
                }
                if (!Utils.isAllowedToConnect(ResourceDownloadService.this)) {
                    fail(DownloadManager.STATUS_PAUSED);
                    return null;
                }

                File dir = getFilesDir();
                File target = new File(dir, mDownload.getFileName());
                File part = mDownload.getTempFileName() != null ? new File(dir, mDownload.getTempFileName()) : target;

                if (!download(url, part)) {
                    return null;
                }

                if (part != target) {
                    if (isSecureRecording()) {
                        encrypt(part, target);
                    } else {
                        target.delete();
                        if (!part.renameTo(target)) {
                            throw new IOException("Cannot move " + part + " to " + target);
                        }
                    }
                }

                mDownload.setProgress(1.0);
                mDownload.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                mDownload.update();
                publish(ResourceDownloadManager.UPDATE_DOWNLOAD_PROGRESS);
            } catch (IOException e) {
                e.printStackTrace();
                failQuietly(Utils.isOnline(ResourceDownloadService.this)
                        ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_PAUSED);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                failQuietly(DownloadManager.STATUS_FAILED);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
                failQuietly(DownloadManager.STATUS_FAILED);
            }
            return null;
        }

        /**
         * GETs the URL into the file, resuming the file when the server allows it.
         *
         * @return true when the whole body has been written; false when the download was
         * cancelled or refused (the record is updated then).
         */
        private boolean download(String url, File file) throws IOException, CouchbaseLiteException {
            Utils.initializeSSLContext(ResourceDownloadService.this);

            long existing = file.exists() ? file.length() : 0;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                if (existing > 0 && mDownload.getIfRange() != null) {
                    connection.setRequestProperty("Range", "bytes=" + existing + "-");
                    connection.setRequestProperty("If-Range", mDownload.getIfRange());
                }

                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    DebugHandler.log(this, "Download of " + url + " refused: " + code);
                    file.delete();
                    mDownload.setIfRange(null);
                    fail(DownloadManager.STATUS_FAILED);
                    return false;
                }
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) {
                    existing = 0;
                }

                // Only a strong ETag may be sent back in If-Range; otherwise the date is used.
                String etag = connection.getHeaderField("ETag");
                mDownload.setIfRange(etag != null && !etag.startsWith("W/") ? etag : connection.getHeaderField("Last-Modified"));

                long length = connection.getContentLength();
                long total = length >= 0 ? existing + length : -1;
                if (total >= 0) {
                    mDownload.setFileSize((int) Math.min(total, Integer.MAX_VALUE));
                }
                mDownload.setStatus(DownloadManager.STATUS_RUNNING);
                mDownload.setProgress(total > 0 ? (double) existing / total : 0.0);
                if (!save()) {
                    cancel();
                    return false;
                }
                publish(ResourceDownloadManager.UPDATE_DOWNLOAD_PROGRESS);

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file, append);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long written = existing;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                        if (System.currentTimeMillis() - mLastPublish >= PUBLISH_INTERVAL) {
                            if (total > 0) {
                                mDownload.setProgress((double) written / total);
                            } else {
                                mDownload.setFileSize((int) Math.min(written, Integer.MAX_VALUE));
                            }
                            if (!save()) {
                                out.close();
                                cancel();
                                return false;
                            }
                            publish(ResourceDownloadManager.UPDATE_DOWNLOAD_PROGRESS);
                        }
                    }
                    if (total < 0) {
                        mDownload.setFileSize((int) Math.min(written, Integer.MAX_VALUE));
                    } else if (written < total) {
                        throw new IOException("Connection closed after " + written + " of " + total + " bytes");
                    }
                } finally {
                    out.close();
                    in.close();
                }
                return true;
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Encrypts the downloaded file into the target with AES/CTR/NoPadding and a zero IV,
         * the scheme VideoPlayerActivity decrypts, then deletes the plain file.
         */
        private void encrypt(File plain, File target) throws IOException, GeneralSecurityException, CouchbaseLiteException {
            String key = getKey();
            if (key == null) {
                throw new GeneralSecurityException("No key for " + mDownload.getTitle());
            }
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(new byte[16]));

            Model model = IxvaVikApplication.getModel();
            model.setIsEncrypting(true);
            model.setEncryptingFileTitle(mDownload.getTitle());
            model.setEncryptionProgress(0);
            mDownload.setStatus(ResourceDownload.STATUS_ENCRYPTING);
            mDownload.update();
            publish(ResourceDownloadManager.UPDATE_ENCRYPTION_PROGRESS);

            long total = plain.length();
            InputStream in = new FileInputStream(plain);
            OutputStream out = new CipherOutputStream(new FileOutputStream(target), cipher);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (System.currentTimeMillis() - mLastPublish >= PUBLISH_INTERVAL) {
                        model.setEncryptionProgress(total > 0 ? (double) done / total : 0);
                        publish(ResourceDownloadManager.UPDATE_ENCRYPTION_PROGRESS);
                    }
                }
            } finally {
                in.close();
                out.close();
                model.setIsEncrypting(false);
            }
            model.setEncryptionProgress(1);
            plain.delete();
        }

        /**
         * @return true for a downloadable, secure recording, which is stored encrypted.
         */
        private boolean isSecureRecording() {
            return "recording".equals(mResource.getResource_type())
                    && mResource.isDownloadable() && mResource.isSecure();
        }

        /**
         * @return true when the record's cancel flag has been set since the download began.
         */
        private boolean isCancelRequested() {
            Document document = mDownload.getDocument();
            return document != null && Boolean.TRUE.equals(document.getProperty(ResourceDownload.CANCEL));
        }

        /**
         * Writes status, progress, size and validator to the record unless its cancel flag has
         * been set meanwhile, in which case nothing is written.
         *
         * @return false when the download has been cancelled.
         */
        private boolean save() throws CouchbaseLiteException {
            final boolean[] cancelled = new boolean[1];
            mDownload.getDocument().update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision revision) {
                    Map<String, Object> properties = revision.getUserProperties();
                    cancelled[0] = Boolean.TRUE.equals(properties.get(ResourceDownload.CANCEL));
                    if (cancelled[0]) {
                        return false;
                    }
                    properties.put(ResourceDownload.STATUS, mDownload.getStatus());
                    properties.put(ResourceDownload.PROGRESS, mDownload.getProgress());
                    properties.put(KEY_FILE_SIZE, mDownload.getFileSize());
                    properties.put(KEY_IF_RANGE, mDownload.getIfRange());
                    revision.setUserProperties(properties);
                    return true;
                }
            });
            return !cancelled[0];
        }

        /**
         * Marks the download cancelled and deletes its partial file.
         */
        private void cancel() throws CouchbaseLiteException {
            File dir = getFilesDir();
            new File(dir, mDownload.getTempFileName() != null ? mDownload.getTempFileName() : mDownload.getFileName()).delete();
            mDownload.setCancel(true);
            mDownload.setStatus(ResourceDownload.STATUS_CANCELLED);
            mDownload.setProgress(0.0);
            mDownload.setIfRange(null);
            mDownload.update();
            publish(ResourceDownloadManager.UPDATE_DOWNLOAD_CANCELLED);
        }

        /**
         * Marks the download paused (4) or failed (16); a partial file is kept for resuming.
         */
        private void fail(int status) throws CouchbaseLiteException {
            mDownload.setStatus(status);
            mDownload.update();
            publish(ResourceDownloadManager.UPDATE_DOWNLOAD_ERROR);
        }

        private void failQuietly(int status) {
            try {
                fail(status);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Publishes the record's current state from the worker thread.
         *
         * @param broadcastType the BroadcastType value to send.
         */
        private void publish(String broadcastType) {
            mLastPublish = System.currentTimeMillis();
            publishProgress(broadcastType);
        }

        /**
         * Puts a copy of the saved record into the Model and sends the broadcasts and callbacks;
         * the listener's resourceDownloadStatusChanged only when the status differs from the last
         * one sent. The screens get the copy, so their changes (such as a cancel) go through the
         * database rather than into this task's record.
         */
        @Override
        protected void onProgressUpdate(String... broadcastTypes) {
            String broadcastType = broadcastTypes[0];
            ResourceDownload saved = new ResourceDownload(mDownload.getDocument());
            saved.setResource(mResource);
            saved.setTimestamp(mDownload.getTimestamp());
            double progress = ResourceDownloadManager.UPDATE_ENCRYPTION_PROGRESS.equals(broadcastType)
                    ? IxvaVikApplication.getModel().getEncryptionProgress() : progressOf(saved);
            updateModel(saved);
            ResourceDownloadManager manager = IxvaVikApplication.getModel().getDownloadManager();
            manager.publishDownloadUpdate(saved, broadcastType, progress);
            if (saved.getStatus() != mPublishedStatus) {
                mPublishedStatus = saved.getStatus();
                manager.publishStatusChanged();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            stopSelf(mStartId);
        }
    }

    private static double progressOf(ResourceDownload download) {
        return download.getProgress() != null ? download.getProgress() : 0;
    }
}
