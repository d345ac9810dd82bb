/*
 * Tests how recordings are played from the course's detail pane. tapTile clicks a resource tile
 * and returns the player intent it starts, and playing reads the path a VideoView was given. The
 * first test downloads a recording, checks that the player opens the local file at the saved
 * position, and checks that pausing stores the new position. It then deletes the file and expects
 * an error dialog that closes the player. The second test checks that streamed and secure
 * recordings play their remote URL, and that a wrong password gives a toast and starts no player.
 * After each test, MediaFlow puts the server's timestamps back.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.appFile;
import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.couchbase.lite.Document;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.StubServer;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.resources.MediaFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Playing recordings from the detail pane: downloaded, streamed, and secure ones. */
@RunWith(AppTestRunner.class)
public class VideoPlayerActivityTest {

    @After
    public void restoreServer() throws Exception {
        // Restores the server timestamps that a test may have changed, so each test starts from
        // the seed.
        MediaFlow.restoreServerTimestamps();
    }


    /**
     * Clicks the tile, then polls until an activity start is recorded, because for secure
     * recordings the start can come only after a server answer.
     */
    private static Intent tapTile(CourseContentActivity course, String title) throws Exception {
        tile(course, title).performClick();
        Intent[] started = new Intent[1];
        AppFlow.waitFor(() -> (started[0] = shadowOf(course).getNextStartedActivity()) != null, 30);
        assertEquals(VideoPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static String playing(VideoPlayerActivity player) {
        // Reads the path or URL that was handed to the VideoView through its Robolectric shadow.
        return shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath();
    }

    @Test
    public void downloadedRecordingPlaysItsFileFromTheSavedPositionAndSavesItOnPause() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        // The download click area is separate from the tile itself; clicking the tile plays the
        // recording instead.
        tile(course, "Algebra lecture").findViewById(R.id.resource_download_click_area).performClick();
        // Runs the download service in the test, then waits for the resource to reach status 8
        // before the tile is tapped.
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_lecture", 8);

        Intent play = tapTile(course, "Algebra lecture");
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        assertEquals(appFile("algebra-lecture.mp4").getPath(), playing(controller.get()));
        VideoView video = controller.get().findViewById(R.id.video_view);
        assertEquals(42000, video.getCurrentPosition());  // the seed's 42.5 s, in whole seconds

        // The player seeks to 75000 ms. Pausing then stores 75 in the "ts_video_lecture" document,
        // so positions are saved in seconds.
        video.seekTo(75000);
        controller.pause();
        Document saved = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting()
                .getUserData_database_name()).getDocument("ts_video_lecture");
        // Double.valueOf(75).equals matches only a stored Double, so an integer 75 would not pass.
        AppFlow.waitFor(() -> Double.valueOf(75).equals(saved.getProperty("video_playback_time")), 30);

        // The downloaded file has gone: the player says so and closes.
        assertTrue(appFile("algebra-lecture.mp4").delete());
        // The player is rebuilt from the same intent after the file is deleted, so only the file's
        // absence differs from the first start.
        VideoPlayerActivity missing = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(missing.getString(R.string.video_error_title), shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work queued by the dialog's button finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void recordingsStreamFromTheirUrlAndSecureOnesFromTheUrlThePortalGives() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        Intent stream = tapTile(course, "Algebra lecture");
        // Without a download, the tile passes the stub server's file URL in KEY_VIDEO_REMOTE_URL,
        // and the player plays that URL as given.
        String url = StubServer.BASE + "/_portal/files/algebra-lecture.mp4";
        assertEquals(url, stream.getStringExtra(VideoPlayerActivity.KEY_VIDEO_REMOTE_URL));
        assertEquals(url, playing(Robolectric.buildActivity(VideoPlayerActivity.class, stream).setup().get()));

        // POSTs the user's name and password to the resource's URL, then plays the URL in the answer.
        Intent secure = tapTile(course, "Secure lecture");
        String secureUrl = StubServer.BASE + "/_portal/files/secure-lecture.mp4";
        assertEquals(secureUrl, secure.getStringExtra(VideoPlayerActivity.KEY_VIDEO_REMOTE_URL));
        assertEquals(secureUrl, playing(Robolectric.buildActivity(VideoPlayerActivity.class, secure).setup().get()));

        // With a wrong password, the secure tile shows the toast "ERROR 200" and starts no
        // activity.
        IxvaVikApplication.getModel().setPassword("wrong");
        tile(course, "Secure lecture").performClick();
        AppFlow.waitFor(() -> "ERROR 200".equals(ShadowToast.getTextOfLatestToast()), 30);
        assertNull(shadowOf(course).getNextStartedActivity());
    }
}
