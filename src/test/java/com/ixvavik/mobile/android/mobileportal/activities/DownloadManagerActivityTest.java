/*
 * Tests the download manager end to end. Each test opens a course, starts downloads from its
 * resource tiles through MediaFlow and the download service, and opens the manager from the app
 * menu's first entry. It then checks the list rows, their icons and the screens a tap starts. The
 * helpers force a layout and idle the main looper so that the ListView's children match the
 * adapter before they are read. The after hook restores the stub server's timestamps after every
 * test, and the unreadable-database test puts the sitting's database name back in a finally block.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.appFile;
import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.icon;
import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.record;
import static com.ixvavik.mobile.android.mobileportal.resources.MediaFlow.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.resources.MediaFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The Download manager screen, opened from the course's app menu. */
@RunWith(AppTestRunner.class)
public class DownloadManagerActivityTest {

    /**
     * Runs after every test, failed ones included, so timestamp changes on the stub server don't
     * carry into the next test.
     */
    @After
    public void restoreServer() throws Exception {
        MediaFlow.restoreServerTimestamps();
    }


    /** Taps the app menu's first entry and builds the screen it starts. */
    private static DownloadManagerActivity openDownloadManager(CourseContentActivity course) throws Exception {
        AbsListView menu = course.findViewById(android.R.id.list);
        // Robolectric records the started intent instead of launching the screen, so the helper
        // asserts its target and builds the activity from it; setup() carries it through to
        // resumed and visible.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        Intent started = shadowOf(course).getNextStartedActivity();
        assertEquals(DownloadManagerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(DownloadManagerActivity.class, started).setup().get();
    }

    /** The list row with this title, once shown. */
    private static View row(DownloadManagerActivity manager, String title) throws Exception {
        ListView list = manager.findViewById(R.id.dm_recycler_view);
        // A one-element array lets the lambda store the row it finds, since a lambda cannot assign
        // a local variable.
        View[] found = new View[1];
        AppFlow.waitFor(() -> {
            // Each poll lays out the list and runs posted main-thread work, so rows from adapter
            // updates become children. If two rows have the same title, the later one is kept.
            list.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            found[0] = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.download_title);
                if (title.contentEquals(name.getText())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        }, 30);
        return found[0];
    }

    /**
     * Counts the laid-out child views rather than the adapter's items, so it reflects what the
     * screen shows.
     */
    private static int rows(DownloadManagerActivity manager) {
        ListView list = manager.findViewById(R.id.dm_recycler_view);
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildCount();
    }

    @Test
    public void listsTheCourseDownloadsAndOpensThem() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        tile(course, "Algebra lecture").findViewById(R.id.resource_download_click_area).performClick();
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_lecture", 8);
        // Going back leaves the video node's resources so the PDF resources can be shown next.
        course.onBackPressed();
        MediaFlow.showResources(course, MenuListItem.PDF_RESOURCE);
        tile(course, "Algebra notes").findViewById(R.id.resource_download_click_area).performClick();
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_pdf_notes", 8);

        DownloadManagerActivity manager = openDownloadManager(course);
        View pdf = row(manager, "Algebra notes");
        View lecture = row(manager, "Algebra lecture");
        // Exactly the two finished downloads are listed.
        assertEquals(2, rows(manager));
        assertEquals("0.9kB", ((TextView) pdf.findViewById(R.id.download_size)).getText().toString());
        assertEquals("96.0kB", ((TextView) lecture.findViewById(R.id.download_size)).getText().toString());
        // A finished video row shows the trash icon as its action and the film icon as its type.
        assertEquals(R.drawable.ic_trash, icon(lecture, R.id.resource_download_icon));
        assertEquals(R.drawable.ic_fa_film, icon(lecture, R.id.download_icon));

        ListView list = manager.findViewById(R.id.dm_recycler_view);
        // Tapping the PDF row starts PDFReaderAct; building that screen from the intent checks
        // that it opens a document of 2 pages.
        list.performItemClick(pdf, list.indexOfChild(pdf), 0);
        Intent open = shadowOf(manager).getNextStartedActivity();
        assertEquals(PDFReaderAct.class.getName(), open.getComponent().getClassName());
        assertEquals("2 pages", ((TextView) Robolectric.buildActivity(PDFReaderAct.class, open).setup().get()
                .findViewById(R.id.pdf_reader_pages)).getText().toString());
        // Tapping the video row starts VideoPlayerActivity, whose VideoView must play the
        // downloaded file in app storage.
        list.performItemClick(lecture, list.indexOfChild(lecture), 0);
        Intent play = shadowOf(manager).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(appFile("algebra-lecture.mp4").getPath(), shadowOf((VideoView) Robolectric
                .buildActivity(VideoPlayerActivity.class, play).setup().get().findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void cancelsRestartsAndDeletesDownloads() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored once the pause has happened.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A download whose connection went away before it began: paused.
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Algebra");
        tile(course, "Algebra lecture").findViewById(R.id.resource_download_click_area).performClick();
        // The test waits for the download record before cutting the network, so the service finds
        // a queued record with no active network.
        AppFlow.waitFor(() -> record("res_video_lecture") != null, 30);
        // A null active network makes the device look offline while the service runs this
        // download.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_lecture", 4);
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A download under way (the stub server sends this file slowly).
        course.onBackPressed();
        MediaFlow.showResources(course, MenuListItem.VIDEO_NODE, "Linear equations");
        tile(course, "Linear equations lecture").findViewById(R.id.resource_download_click_area).performClick();
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_linear", 2);

        DownloadManagerActivity manager = openDownloadManager(course);
        // Waits until the slow download's bar shows progress strictly between 0 and 100, so the
        // tap below lands in the middle of a transfer.
        AppFlow.waitFor(() -> {
            ProgressBar bar = row(manager, "Linear equations lecture").findViewById(R.id.download_progress);
            return bar.isShown() && bar.getProgress() > 0 && bar.getProgress() < 100;
        }, 30);
        // On a running download the click area cancels it: the partial file named by the resource
        // id goes away, the status becomes STATUS_CANCELLED and the final file never appears.
        row(manager, "Linear equations lecture").findViewById(R.id.resource_download_click_area).performClick();
        AppFlow.waitFor(() -> !appFile("res_video_linear").exists(), 30);
        MediaFlow.waitForStatus("res_video_linear", ResourceDownload.STATUS_CANCELLED);
        assertFalse(appFile("linear-equations.mp4").exists());

        View paused = row(manager, "Algebra lecture");
        // The download paused offline shows the pause icon, and tapping it queues the download
        // again for the next service run.
        assertEquals(R.drawable.ic_action_pause, icon(paused, R.id.resource_download_icon));
        paused.findViewById(R.id.resource_download_click_area).performClick();
        MediaFlow.runDownloadService();
        MediaFlow.waitForStatus("res_video_lecture", 8);
        // The resumed download must match the server's file byte for byte.
        MediaFlow.assertSameFile("algebra-lecture.mp4", appFile("algebra-lecture.mp4"));

        View done = row(manager, "Algebra lecture");
        // The test waits for the trash icon so that the tap deletes the download instead of acting
        // on a row that is still updating.
        AppFlow.waitFor(() -> icon(done, R.id.resource_download_icon) == R.drawable.ic_trash, 30);
        done.findViewById(R.id.resource_download_click_area).performClick();
        // Deleting removes the record and the file before the click returns, so both are asserted
        // straight away.
        assertNull(record("res_video_lecture"));
        assertFalse(appFile("algebra-lecture.mp4").exists());
        // a download-list update sent before the delete may show the row again until the next one
        AppFlow.waitFor(() -> rows(manager) == 1, 30);
    }

    @Test
    public void showsNoDownloadsWhenTheyCannotBeRead() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();
        // The real database name is kept so the finally block can restore it for the tests that
        // follow.
        String userData = sitting.getUserData_database_name();
        // A file where the user database's folder belongs: opening that database fails.
        assertTrue(new File(course.getFilesDir(), "user_unreadable.cblite2").createNewFile());
        sitting.setUserData_database_name("user_unreadable");
        try {
            DownloadManagerActivity manager = openDownloadManager(course);
            ListView list = manager.findViewById(R.id.dm_recycler_view);
            // A set adapter means the manager has finished trying to read the downloads; after
            // that the list must be empty and the placeholder shown.
            AppFlow.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return list.getAdapter() != null;
            }, 30);
            assertEquals(0, rows(manager));
            assertEquals(View.VISIBLE, manager.findViewById(R.id.dm_placeholder).getVisibility());
        } finally {
            sitting.setUserData_database_name(userData);
        }
    }

    @Test
    public void theAppMenuOfARecreatedCourseScreenBelongsToIt() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        // A second course screen is built from the same intent and recreated, as on a rotation.
        ActivityController<CourseContentActivity> controller =
                Robolectric.buildActivity(CourseContentActivity.class, course.getIntent()).setup();
        CourseContentActivity rotated = controller.recreate().get();
        AbsListView menu = rotated.findViewById(android.R.id.list);
        menu.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu rows must be inflated with the recreated activity as their context. The screen
        // they start must still be the download manager.
        assertSame(rotated, menu.getChildAt(0).getContext());
        openDownloadManager(rotated);
    }
}
