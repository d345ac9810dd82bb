/*
 * Drives the course screen as a user would: it opens a course, shows a section's resource tiles
 * through MediaFlow, and taps a tile's download area to create a ResourceDownload record. It then
 * runs the download service and waits for the record to reach a status before checking files on
 * disk, tile icons and started activities. The helpers poll with AppFlow.waitFor because records
 * and dialogs appear asynchronously. Records are looked up by resource id, partial files live
 * under the resource id, and finished files live under the record's file name.
 */
package com.ixvavik.mobile.android.mobileportal.resources;

import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.appFile;
import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.icon;
import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.record;
import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.tile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.StubServer;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.DownloadManagerActivity;
import com.ixvavik.mobile.android.mobileportal.activities.PDFReaderAct;
import com.ixvavik.mobile.android.mobileportal.activities.VideoPlayerActivity;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** Downloads from the detail pane's tiles through ResourceDownloadService, and the rules they rest on. */
@RunWith(AppTestRunner.class)
public class ResourceDownloadTest {

    /**
     * Runs after every test, including failing ones, so each test starts from the server
     * timestamps that MediaFlow.restoreServerTimestamps sets.
     */
    @After
    public void restoreServer() throws Exception {
        MediaFlow.restoreServerTimestamps();
    }


    /** Taps a tile's download icon and waits until the download is recorded. */
    private static ResourceDownload tapDownload(CourseContentActivity course, String title, String resourceId) throws Exception {
        // The click area starts a download, while a tap on the tile body opens the resource
        // instead, as the reader and player tests show.
        tile(course, title).findViewById(R.id.resource_download_click_area).performClick();
        // The record is written asynchronously, so this polls until it exists. A tap that the
        // limits refuse never creates one, which is why the limits test clicks directly instead of
        // calling this helper.
        AppFlow.waitFor(() -> record(resourceId) != null, 30);
        return record(resourceId);
    }

    /**
     * Polls until the latest dialog exists and is showing, so a dialog that the click raises
     * asynchronously is not missed.
     */
    private static AlertDialog latestDialog() throws Exception {
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void pdfTileDownloadsTheFileWhichOpensInTheReaderAndIsDeleted() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.PDF_RESOURCE, "Algebra");
        ResourceDownload queued = tapDownload(course, "Algebra notes", "res_pdf_notes");
        // Right after the tap the record is at status 1 with the queued description, since the
        // service has not run yet.
        assertEquals(1, queued.getStatus());
        assertEquals(course.getString(R.string.description_queued), queued.getFileDescription());

        MediaFlow.runDownloadService();
        // Status 8 is awaited before any file check; the finished file is then byte-compared with
        // the server copy, and the tile's icon turns into the trash can.
        MediaFlow.waitForStatus("res_pdf_notes", 8);
        MediaFlow.assertSameFile("algebra-notes.pdf", appFile("algebra-notes.pdf"));
        View tile = tile(course, "Algebra notes");
        assertEquals(R.drawable.ic_trash, icon(tile, R.id.resource_download_icon));

        // Tapping the tile body of a downloaded PDF starts PDFReaderAct, and the reader is built
        // from that same intent, so it shows the title and page count of the stored file.
        tile.performClick();
        Intent open = shadowOf(course).getNextStartedActivity();
        assertEquals(PDFReaderAct.class.getName(), open.getComponent().getClassName());
        PDFReaderAct reader = Robolectric.buildActivity(PDFReaderAct.class, open).setup().get();
        assertEquals("Algebra notes", ((TextView) reader.findViewById(R.id.pdf_reader_name)).getText().toString());
        assertEquals("2 pages", ((TextView) reader.findViewById(R.id.pdf_reader_pages)).getText().toString());

        // A second tap on the click area, which now shows the trash icon, deletes both the record
        // and the file and restores the cloud icon, so the resource can be downloaded again.
        tile.findViewById(R.id.resource_download_click_area).performClick();
        assertNull(record("res_pdf_notes"));
        assertFalse(appFile("algebra-notes.pdf").exists());
        assertEquals(R.drawable.ic_cloud_download, icon(tile, R.id.resource_download_icon));
    }

    @Test
    public void recordingDownloadShowsProgressAndIsCancelledFromItsTile() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra", "Linear equations");
        tapDownload(course, "Linear equations lecture", "res_video_linear");
        MediaFlow.runDownloadService();
        View tile = tile(course, "Linear equations lecture");
        ProgressBar bar = tile.findViewById(R.id.resource_progress);
        // The stub server sends this file in two seconds, so the tile shows the download under way.
        AppFlow.waitFor(() -> bar.isShown() && bar.getProgress() > 0, 30);
        // While the bar is strictly between 0 and 100, the record is at status 2 and the icon is
        // the stop sign, which is what makes the next tap a cancel.
        assertEquals(2, record("res_video_linear").getStatus());
        assertTrue(bar.getProgress() < 100);
        assertEquals(R.drawable.ic_action_stop, icon(tile, R.id.resource_download_icon));

        tile.findViewById(R.id.resource_download_click_area).performClick();
        // The partial file sits under the resource id until completion. Cancelling removes it and
        // moves the record to STATUS_CANCELLED with isCancel set, and the finished file name is
        // never created.
        AppFlow.waitFor(() -> !appFile("res_video_linear").exists(), 30);
        ResourceDownload cancelled = MediaFlow.waitForStatus("res_video_linear", ResourceDownload.STATUS_CANCELLED);
        assertTrue(cancelled.isCancel());
        assertFalse(appFile("linear-equations.mp4").exists());
        assertEquals(R.drawable.ic_cloud_download, icon(tile, R.id.resource_download_icon));
    }

    @Test
    public void secureRecordingIsStoredEncryptedAndNotServedWithoutTheMediaLicence() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        tapDownload(course, "Worked examples", "res_video_encrypted");
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_encrypted", 8);
        byte[] original = MediaFlow.serverFile("worked-examples.mp4");
        byte[] stored = Files.readAllBytes(appFile("Worked_examples.mp4").toPath());
        // Equal length but different bytes shows the stored file is not a plain copy of the
        // server's, and the resource-id partial is gone once status 8 is reached.
        assertEquals(original.length, stored.length);
        assertFalse(Arrays.equals(original, stored));
        assertFalse(appFile("res_video_encrypted").exists());

        tile(course, "Worked examples").performClick();
        Intent play = shadowOf(course).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        // The player gets no video path for this file, which is the check that the recording is
        // not played without the media licence.
        assertNull(shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void brightcoveRecordingIsDownloadedFromTheUrlTheCatalogGives() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        ResourceDownload queued = tapDownload(course, "Graphs of functions", "res_video_brightcove");
        // The record's file name and the stored resource_url come from the catalog's answer for
        // the video, and the service later downloads from that URL.
        assertEquals("brightcove-6300000000001.mp4", queued.getFileName());
        Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();
        assertEquals(StubServer.BASE + "/_portal/files/brightcove-6300000000001.mp4",
                IxvaVikApplication.getDatabase(sitting.getDatabaseName()).getDocument("res_video_brightcove")
                        .getProperty("resource_url"));
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_brightcove", 8);
        MediaFlow.assertSameFile("brightcove-6300000000001.mp4", appFile("brightcove-6300000000001.mp4"));
    }

    @Test
    public void brightcoveRecordingNotDownloadedPlaysTheUrlTheCatalogGives() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        tile(course, "Graphs of functions").performClick();
        Intent play = shadowOf(course).getNextStartedActivity();
        // Before any download, the intent carries the URL the resource already holds. The player
        // then asks the catalog, whose answer arrives later on the main thread, so the test waits
        // until the view has a path and expects the catalog's URL.
        assertEquals(StubServer.BASE + "/_portal/files/brightcove-expired.mp4",
                play.getStringExtra(VideoPlayerActivity.KEY_VIDEO_REMOTE_URL));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
        AppFlow.waitFor(() -> player.findViewById(R.id.video_view) != null
                && shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath() != null, 30);
        assertEquals(StubServer.BASE + "/_portal/files/brightcove-6300000000001.mp4",
                shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());
    }

    /** The limits count the course's recorded recordings and sections; the dialogs give the count, then the limit. */
    @Test
    public void downloadLimitsShowTheirDialogsAndRecordNothing() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        tapDownload(course, "Algebra lecture", "res_video_lecture");
        tapDownload(course, "Worked examples", "res_video_encrypted");
        Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();
        // These are the sitting's starting limits, 3 recordings and 2 sections, and the two taps
        // above recorded two recordings, both shown under Algebra.
        assertEquals(Integer.valueOf(3), sitting.getMaxAllowedVideoDownloads());
        assertEquals(Integer.valueOf(2), sitting.getMaxAllowedNodesForVideoDownloads());

        // With the recording limit lowered to 1, the two recordings already kept block a third,
        // and the dialog gives the count 2 in its title and the limit 1 in its message.
        sitting.setMaxAllowedVideoDownloads(1);
        tile(course, "Secure lecture").findViewById(R.id.resource_download_click_area).performClick();
        AlertDialog downloads = latestDialog();
        assertEquals("Recordings downloaded: 2", shadowOf(downloads).getTitle().toString());
        assertEquals("\"Secure lecture\" cannot be downloaded: you may keep at most 1 recordings downloaded.",
                shadowOf(downloads).getMessage().toString());
        assertNull(record("res_video_secure"));
        downloads.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        sitting.setMaxAllowedVideoDownloads(3);
        // The recording limit goes back to 3 and the section limit drops to 1, so with one section
        // already holding downloads, a recording from Linear equations is refused.
        sitting.setMaxAllowedNodesForVideoDownloads(1);
        // Going back leaves the current resource list so that the Linear equations resources can
        // be shown.
        course.onBackPressed();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Linear equations");
        tile(course, "Linear equations lecture").findViewById(R.id.resource_download_click_area).performClick();
        AlertDialog nodes = latestDialog();
        assertEquals("Sections with downloads: 1", shadowOf(nodes).getTitle().toString());
        assertEquals("\"Linear equations lecture\" cannot be downloaded: you may keep recordings of at most 1 sections downloaded.",
                shadowOf(nodes).getMessage().toString());
        assertNull(record("res_video_linear"));
        // The negative button leads to the download manager, and the main looper is idled so that
        // work posted by the click runs before the started activity is read.
        nodes.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManagerActivity.class.getName(),
                shadowOf(course).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A refused GET fails the download (16, exclamation icon); a partial file is resumed with Range and If-Range
     * when the validator still matches (206, appended), and fetched whole when it does not (200).
     */
    @Test
    public void serviceFailsOnErrorStatusAndResumesOnlyWhileIfRangeMatches() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        tapDownload(course, "Secure lecture", "res_video_secure");
        MediaFlow.runDownloadService();
        // The server refuses the secure lecture's GET, so the record ends at 16, the tile shows
        // the exclamation icon and no partial file is left.
        MediaFlow.waitForStatus("res_video_secure", 16);
        assertEquals(R.drawable.ic_exclamation, icon(tile(course, "Secure lecture"), R.id.resource_download_icon));
        assertFalse(appFile("res_video_secure").exists());

        // A partial download of the lecture whose first bytes are marked, with the server's current ETag.
        byte[] original = MediaFlow.serverFile("algebra-lecture.mp4");
        // A HEAD request reads the file's current ETag, giving the record a validator the server
        // still matches.
        HttpURLConnection head = (HttpURLConnection) new URL(StubServer.BASE
                + "/_portal/files/algebra-lecture.mp4").openConnection();
        head.setRequestMethod("HEAD");
        String etag = head.getHeaderField("ETag");
        ResourceDownload lecture = tapDownload(course, "Algebra lecture", "res_video_lecture");
        lecture.setIfRange(etag);
        lecture.update();
        // The 1000 zero bytes written under the resource id are the partial file, so the service
        // has to ask for bytes from offset 1000 onward.
        Files.write(appFile("res_video_lecture").toPath(), new byte[1000]);
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_lecture", 8);
        byte[] resumed = Files.readAllBytes(appFile("algebra-lecture.mp4").toPath());
        // With a matching If-Range the answer is 206, so the result keeps the 1000 zeros and
        // appends original bytes 1000 to the end; a head that differs from the server's proves the
        // prefix was not fetched again.
        assertArrayEquals(new byte[1000], Arrays.copyOf(resumed, 1000));
        assertArrayEquals(Arrays.copyOfRange(original, 1000, original.length), Arrays.copyOfRange(resumed, 1000, resumed.length));

        // The same with a validator the server no longer has: the whole file comes again.
        ResourceDownload graphs = tapDownload(course, "Graphs of functions", "res_video_brightcove");
        // With a stale validator the server answers 200 with the whole file, so the 1000 zeros
        // must be dropped and the finished file equals the server copy exactly.
        graphs.setIfRange("\"stale\"");
        graphs.update();
        Files.write(appFile("res_video_brightcove").toPath(), new byte[1000]);
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_brightcove", 8);
        MediaFlow.assertSameFile("brightcove-6300000000001.mp4", appFile("brightcove-6300000000001.mp4"));
    }
}
