/*
 * Plays a recording full screen from one of three sources chosen in onCreate from the launch
 * extras: a downloaded local file, an AES-encrypted local file streamed through a localhost HTTP
 * server that decrypts it, or a remote URL, which a Brightcove catalog lookup can replace.
 * trackAndPlayVideo and playEncryptedFile both rebuild the layout and log a tracking view. Both
 * then resume from a saved timestamp, taken from the app model first and the user database second.
 * onPause writes the current position back to the model in whole seconds, and onCompletion and
 * onDestroy stop the local server that playEncryptedFile starts.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.model.Video;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.View;
import com.crashlytics.android.Crashlytics;
import com.ixvavik.mobile.android.mobileportal.Constants;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.objects.Misc;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadManager;

import fr.maxcom.http.LocalSingleHttpServer;
import fr.maxcom.libmedia.Licensing;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VideoPlayerActivity extends IxvaVikActivity implements MediaPlayer.OnCompletionListener {

    /**
     * Crashlytics key under which the resource node id is recorded when its timestamp is missing
     * from the model.
     */
    private static final String CRASHLYTICS_KEY_RESOURCE_NODE_ID = "mResourceNodeId";
    /**
     * Intent extra keys: if KEY_VIDEO_URL is present the local path runs, otherwise
     * KEY_VIDEO_REMOTE_URL is used, with KEY_BRIGHTCOVE_ID and KEY_BRIGHTCOVE_ACCT enabling the
     * catalog lookup.
     */
    public static final String KEY_VIDEO_WIDTH = "KEY_VIDEO_WIDTH";
    public static final String KEY_VIDEO_HEIGHT = "KEY_VIDEO_HEIGHT";
    public static final String KEY_VIDEO_URL = "KEY_VIDEO_URL";
    public static final String KEY_VIDEO_REMOTE_URL = "KEY_VIDEO_REMOTE_URL";
    public static final String KEY_RESOURCE_NODE_ID = "KEY_RESOURCE_NODE_ID";
    public static final String KEY_VIDEO_TRACKING_FILENAME = "KEY_VIDEO_TRACKING_FILENAME";
    public static final String KEY_BRIGHTCOVE_ID = "KEY_BRIGHTCOVE_ID";
    public static final String KEY_BRIGHTCOVE_ACCT = "KEY_BRIGHTCOVE_ACCT";
    private VideoView mVideoView;
    private MediaController mMediaController;
    /**
     * Name sent to the tracking call, read again from the intent each time a play method runs.
     */
    private String mFilenameForTracking;
    /**
     * Used to look up the resource node and its saved timestamp, and to key the position saved in
     * onPause.
     */
    private String mResourceNodeId;
    /**
     * Kept in a field so the dialog's own click handler can check and dismiss it.
     */
    private AlertDialog mVideoAlert;
    /**
     * Serves the decrypted stream; non-null only from playEncryptedFile until completion or
     * destroy.
     */
    private LocalSingleHttpServer mServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent;
        String data;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        // Make it full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Licensing.allow(getApplicationContext());
        // Just to be safe - also hide the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        intent = getIntent();

        // For local playback only the presence of this extra matters; the file path is rebuilt
        // from the resource node, not taken from this value.
        data = intent.getExtras().getString(KEY_VIDEO_URL);
        mResourceNodeId = intent.getExtras().getString(KEY_RESOURCE_NODE_ID);

        if (data != null) { // play from a local file

            PortalItemResourceNode resourceNode = getResourceNodeFromDB(mResourceNodeId);
            File filesDir = getApplicationContext().getFilesDir();
            final String filename;

            // Secure downloadable nodes are stored under a name derived from the title, every
            // other node under a name derived from its resource URL, both in the app files
            // directory.
            if (resourceNode.isDownloadable() && resourceNode.isSecure()) {
                String originalFile = Utils.titleToVideoFilename(resourceNode.getTitle());
                File encryptedFile = new File(filesDir, originalFile);
                filename = encryptedFile.getPath();
            } else {
                filename = new File(filesDir, Utils.urlToFilename(resourceNode.getResource_url())).getPath();
            }

            if (ResourceDownloadManager.fileExists(filename)) {
                if (resourceNode.isDownloadable() && resourceNode.isSecure()) {

                    try {
                        // An IOException from starting the server is only printed, and the
                        // activity then shows no video.
                        playEncryptedFile(filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    trackAndPlayVideo(filename); // try and play from a local file
                }
            } else { // local file is missing: show an error
                showAlert();
            }
        } else {
            data = intent.getExtras().getString(KEY_VIDEO_REMOTE_URL);
            String brightcoveAcct = intent.getExtras().getString(KEY_BRIGHTCOVE_ACCT);
            // The catalog lookup needs all three: a remote URL, a Brightcove id and a non-empty
            // account; the id extra is passed as its string value whatever its stored type.
            if (data != null && intent.getExtras().get(KEY_BRIGHTCOVE_ID) != null && !TextUtils.isEmpty(brightcoveAcct)) {
                // Look up the current video url from Brightcove, as the download does
                final String remoteUrl = data;
                new Catalog.Builder(Utils.eventEmitter, brightcoveAcct).setPolicy(Constants.BRIGHTCOVE_POLICY_KEY).build()
                        .findVideoByID(String.valueOf(intent.getExtras().get(KEY_BRIGHTCOVE_ID)), new VideoListener() {
                            @Override
                            public void onVideo(Video video) {
                                // If no URL can be taken from the returned video, the remote URL
                                // from the intent is played instead.
                                String url = Utils.urlForVideo(video);
                                trackAndPlayVideo(TextUtils.isEmpty(url) ? remoteUrl : url);
                            }
                        });
            } else if (data != null) { // try and play from a remote source
                // Without complete Brightcove details the remote URL is played directly; if
                // neither URL extra is set, nothing is played.
                trackAndPlayVideo(data);
            }
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void trackAndPlayVideo(String filename) {
        // The pixel format and a fresh content view are set before the VideoView is looked up, so
        // the listeners below attach to the newly inflated view.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_video_player);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setVideoPath(filename);

        mMediaController = new MediaController(this);

        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();

        mFilenameForTracking = getIntent().getExtras().getString(KEY_VIDEO_TRACKING_FILENAME);
        trackVideoView();

        // fetch timestamp
        int videoPlaybackPosition = 0;
        // The in-memory model is checked first, and the user database only when the model has no
        // entry for this node.
        PortalItemResourceTimestamp timestamp = IxvaVikApplication.getModel().getTimestampItem(mResourceNodeId);
        if (timestamp == null) {
            timestamp = getTimestampFromDB(mResourceNodeId);
        }
        if (timestamp != null) {
            // The cast applies before the multiply, so a stored 12.7 seconds becomes 12 and then
            // 12000 ms.
            videoPlaybackPosition = (int) timestamp.getVideo_playback_time() * 1000;
        }

        // With a saved position the seek is requested now, and VideoView holds it until the player
        // is prepared; playback starts only when that seek completes, so it does not begin from
        // zero first. The progress bar hides on prepare in both branches.
        if (videoPlaybackPosition > 0) {
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    findViewById(R.id.video_progress_bar).setVisibility(android.view.View.GONE);
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            mVideoView.start();
                        }
                    });
                }
            });
            mVideoView.seekTo(videoPlaybackPosition);
        } else {
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    findViewById(R.id.video_progress_bar).setVisibility(android.view.View.GONE);
                    mVideoView.start();
                }
            });
        }
    }

    private void trackVideoView() {
        Utils.trackWithPortalName(this, mFilenameForTracking, getString(R.string.ga_screen_name_recording), null);
    }

    /**
     * Reads the saved timestamp from the selected sitting's user database through the
     * resource_timestamps view, creating the view when it reports no rows; returns null if the
     * query throws, otherwise whatever DBUtils.getTimestamp yields.
     */
    private PortalItemResourceTimestamp getTimestampFromDB(String resource_node_id) {
        PortalItemResourceTimestamp timestamp = null;
        try {
            Database userDatabase = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel()
                    .getSelectedSitting().getUserData_database_name());
            View vw = userDatabase.getView("resource_timestamps");
            if (vw.getTotalRows() <= 0) {
                DBUtils.createTimestampView(userDatabase);
                vw = userDatabase.getView("resource_timestamps");
            }

            Query query = vw.createQuery();
            QueryEnumerator rowEnum;

            rowEnum = query.run();
            timestamp = DBUtils.getTimestamp(rowEnum, resource_node_id);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    private PortalItemResourceNode getResourceNodeFromDB(String resource_node_id) {
        // Looks the node up in the selected sitting's main database, not the user database used
        // for timestamps.
        return DBUtils.fetchResourceFromDb(resource_node_id, IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
    }

    @Override
    public void onPause() {
        if (mVideoView != null) {
            // Integer division drops the fraction: 12345 ms gives 12 seconds, the whole-second
            // form that the play methods multiply back by 1000.
            double currentPosition = mVideoView.getCurrentPosition() / 1000;
            IxvaVikApplication.getModel().notifyTimeStampDataChangedLocally(
                    mResourceNodeId, getString(R.string.resource_recording), currentPosition);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds a file URI for base with subPath appended; a null subPath throws
     * NullPointerException.
     */
    private Uri getDestinationFromBase(File base, String subPath)
    {
        if (subPath == null)
        {
            throw new NullPointerException("subPath cannot be null");
        }
        return Uri.withAppendedPath(Uri.fromFile(base), subPath);
    }

    /**
     * @param filename - the encrypted file on the filesystem.
     */
    private void playEncryptedFile(String filename) throws IOException {

        // Same layout reset as trackAndPlayVideo, except that here the controller is anchored to
        // the VideoView.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_video_player);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mMediaController = new MediaController(this);
        mMediaController.setAnchorView(mVideoView);

        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();

        mFilenameForTracking = getIntent().getExtras().getString(KEY_VIDEO_TRACKING_FILENAME);
        trackVideoView();

        // The server reads the encrypted file and decrypts it with ciphers from MyCipherFactory;
        // getURL gives the localhost address the VideoView then plays.
        mServer = new LocalSingleHttpServer();
        mServer.setCipherFactory(new MyCipherFactory());
        mServer.start(); // binds to some open port on localhost.
        String httpUri = mServer.getURL(filename);

        mVideoView.setVideoPath(httpUri);
        // When playback ends, onCompletion stops the server.
        mVideoView.setOnCompletionListener(this);

        int videoPlaybackPosition = 0;
        PortalItemResourceTimestamp time = IxvaVikApplication.getModel().getTimestampItem(mResourceNodeId);
        if (time == null) {
            // The node id is recorded for crash reports before falling back to the database
            // lookup.
            Crashlytics.setString(CRASHLYTICS_KEY_RESOURCE_NODE_ID, mResourceNodeId);
            time = getTimestampFromDB(mResourceNodeId);
        }

        if (time != null) {
            // Same conversion as in trackAndPlayVideo: whole seconds from the timestamp times 1000
            // gives milliseconds.
            videoPlaybackPosition = (int) time.getVideo_playback_time() * 1000;
        }

        if (videoPlaybackPosition > 0) {
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    findViewById(R.id.video_progress_bar).setVisibility(android.view.View.GONE);
                    mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            mVideoView.start();
                        }
                    });
                }
            });
            // Held by VideoView until prepared; the seek-complete listener above then starts
            // playback.
            mVideoView.seekTo(videoPlaybackPosition);
        } else {
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    findViewById(R.id.video_progress_bar).setVisibility(android.view.View.GONE);
                    mVideoView.start();
                }
            });
        }
    }

    private void setupServer() {}

    @Override
    public void onCompletion(MediaPlayer player) {
        // stop the web server from serving any more files.
        if (mServer != null) {
            // Nulling the field after stopping keeps onDestroy from stopping the server a second
            // time.
            mServer.stop();
            mServer = null;
        }
    }

    /**
     * Supplies AES/CTR decryption ciphers to the local server: getCipher starts from a new 16-byte
     * IV, and rebaseCipher builds a cipher for whatever IV the server passes.
     */
    private class MyCipherFactory implements LocalSingleHttpServer.CipherFactory {
        @Override
        public Cipher getCipher() throws GeneralSecurityException {
            byte iv[] = new byte[16];
            return rebaseCipher(iv);
        }

        @Override
        public Cipher rebaseCipher(byte[] iv) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");

            // The key text comes from the model's Misc when one is loaded, otherwise from
            // getBruce's database lookup. Its platform-default bytes must be 16, 24 or 32 long to
            // be accepted as an AES key.
            String pw = IxvaVikApplication.getModel().getMisc() != null ? IxvaVikApplication.getModel().getMisc().getBruce() : getBruce();
            SecretKeySpec key = new SecretKeySpec(pw.getBytes(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            return cipher;
        }
    }

    /**
     * Reads Misc from the sitting database's miscview, creating the view when it has no rows, and
     * returns its getBruce value; with no stored Misc, one is built from the model's auth id.
     * Either caught exception is printed and null is returned.
     */
    private String getBruce() {
        String auth_id = null;
        try {
            Database db = IxvaVikApplication.getDatabase("sitting");
            View vw = db.getView("miscview");
            if (vw.getTotalRows() <= 0) {
                DBUtils.createMiscView(db);
                vw = db.getView("miscview");
            }

            Query query = vw.createQuery();
            QueryEnumerator rowEnum;
            final Misc misc;

            rowEnum = query.run();
            misc = DBUtils.getMisc(rowEnum);
            if (misc != null) {
                auth_id = misc.getBruce();
            } else {
                auth_id = new Misc(IxvaVikApplication.getModel().getAuthId()).getBruce();
            }

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return auth_id;
    }

    @Override
    protected void onDestroy() {
        // Releases the player and stops the local server if completion has not already done so.
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }

        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }

        super.onDestroy();
    }

    /**
     * Shown when the local video file is missing; closes the player once acknowledged.
     */
    private void showAlert() {
        mVideoAlert = new AlertDialog.Builder(VideoPlayerActivity.this)
                .setTitle(R.string.video_error_title)
                .setMessage(R.string.video_error_msg)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The dismiss and finish run only while the dialog is still
                                // showing.
                                if (mVideoAlert.isShowing()) {
                                    mVideoAlert.dismiss();
                                    finish();
                                }
                            }
                        }).create();
        mVideoAlert.show();
    }
}
