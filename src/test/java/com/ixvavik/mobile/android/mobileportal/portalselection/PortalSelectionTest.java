/*
 * Drives the course list end to end under Robolectric: logging in through AppFlow, opening
 * PortalSelectionAct or PortalSelectionActivity, tapping rows, running the services those taps
 * start and asserting the stored sitting state, broadcasts, dialogs and next activities. The
 * static helpers are package-private so PortalRulesTest shares them. openPortal is the usual
 * entry: it waits until the list shows both rows before any row is read or tapped. Rows are
 * reached by fixed adapter positions, and sittings are reread from the "sitting" database through
 * stored, so each read reflects what was last written.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.couchbase.lite.Database;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.PortalSelectionActivity;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.databases.SittingDownloadService;
import com.ixvavik.mobile.android.mobileportal.databases.SyncerService;
import com.ixvavik.mobile.android.mobileportal.fragments.AppMenuFragment;
import com.ixvavik.mobile.android.mobileportal.login.LoginAct;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the course list, from PortalSelectionAct as the login opens it, against the stub server. */
@RunWith(AppTestRunner.class)
public class PortalSelectionTest {
    /**
     * Row positions for the two seeded courses of the test user: Maths 101 first, Physics 201
     * second.
     */
    static final int MATHS = 0;
    static final int PHYSICS = 1;

    /** Logs in as alice and returns the course list once both rows show. */
    static PortalSelectionAct openPortal() throws Exception {
        Intent next = AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        PortalSelectionAct portal = Robolectric.buildActivity(PortalSelectionAct.class, next).setup().get();
        RecyclerView list = list(portal);
        AppFlow.waitFor(() -> list.getChildCount() == 2, 30);
        return portal;
    }

    /**
     * The RecyclerView that holds one row per course.
     */
    static RecyclerView list(PortalSelectionAct portal) {
        return portal.findViewById(R.id.portal_recycler_view);
    }

    /**
     * Reads the row's description text, which the tests compare with the queued, loading, ready
     * and start strings. findViewByPosition gives null for a row that is not laid out, which makes
     * this throw.
     */
    static String state(PortalSelectionAct portal, int row) {
        View view = list(portal).getLayoutManager().findViewByPosition(row);
        return ((TextView) view.findViewById(R.id.portal_item_description)).getText().toString();
    }

    /**
     * Runs the sitting view query and builds the user's sittings through DBUtils, then searches
     * them in order by readable name. It returns null when none matches, so callers that call
     * get_id on the result throw on a missing course.
     */
    static Sitting stored(String readableName) throws Exception {
        for (Sitting s : DBUtils.buildSittingList(IxvaVikApplication.getDatabase("sitting")
                .getView(DBUtils.VIEW_SITTING).createQuery().run(), AppFlow.USER)) {
            if (readableName.equals(s.getReadableName())) {
                return s;
            }
        }
        return null;
    }

    /** Taps Physics 201 and runs the download service it starts until the course is loaded. */
    static void downloadPhysics(PortalSelectionAct portal) throws Exception {
        AppFlow.tapRow(list(portal), PHYSICS);
        // Passes the freshly stored sitting to AppFlow.downloadCourse, then waits for the row to
        // show the start label.
        AppFlow.downloadCourse(stored("Physics 201"));
        AppFlow.waitFor(() -> portal.getString(R.string.portal_start).equals(state(portal, PHYSICS)), 30);
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the shadow connectivity manager report that the device has
        // no connection.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Waits for a new alert on the course list and returns its message. */
    static String awaitAlert(AlertDialog before) throws Exception {
        // Waits for a dialog that is not the one passed in and that is showing. before may be null
        // when no dialog has appeared yet.
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void tapOnCourseNotLoadedDownloadsItShowingProgress() throws Exception {
        PortalSelectionAct portal = openPortal();
        Application app = RuntimeEnvironment.getApplication();
        String id = stored("Physics 201").get_id();
        // Collects the stored status of the Physics sitting on each change to its document, in the
        // order the changes arrive.
        List<Object> statuses = new ArrayList<>();
        Database sittings = IxvaVikApplication.getDatabase("sitting");
        sittings.addChangeListener(event -> event.getChanges().forEach(change -> {
            if (id.equals(change.getDocumentId())) {
                statuses.add(sittings.getDocument(id).getProperty("status"));
            }
        }));
        List<Intent> broadcasts = new ArrayList<>();
        // Records every REPLICATION_COMPLETE broadcast, so the test can later check that one
        // carried a percentage.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SyncerService.REPLICATION_COMPLETE), Context.RECEIVER_NOT_EXPORTED);

        AppFlow.tapRow(list(portal), PHYSICS);
        // Straight after the tap the row is queued. peekNextStartedService reads the service
        // intent without consuming it, so downloadCourse can still take it.
        assertEquals(portal.getString(R.string.portal_queued), state(portal, PHYSICS));
        Intent service = shadowOf(app).peekNextStartedService();
        assertEquals(SittingDownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(id, service.getStringExtra("sittingID"));
        assertEquals(PHYSICS, service.getIntExtra("listPosition", -1));
        AppFlow.downloadCourse(stored("Physics 201"));

        AppFlow.waitFor(() -> portal.getString(R.string.portal_start).equals(state(portal, PHYSICS)), 30);
        assertFalse(portal.findViewById(R.id.portal_progress_bar).isShown());
        assertTrue(broadcasts.stream().anyMatch(b -> b.hasExtra(SyncerService.REPLICATION_PERCENTAGE_LOADED)));
        // At least three sequence numbers show that the pull wrote to the course database.
        assertTrue(IxvaVikApplication.getDatabase("course_physics_201").getLastSequenceNumber() >= 3);
        // Stored: 5 (queued) at the tap, 1 (loading) while the pull runs, 2 (loaded) at the end.
        assertEquals(5, statuses.get(0));
        // indexOf(1) > 0 requires a loading status after the first recorded queued status, not
        // just somewhere in the list.
        assertTrue(statuses.toString(), statuses.indexOf(1) > 0);
        // The last recorded status must be 2, the loaded state.
        assertEquals(2, statuses.get(statuses.size() - 1));
    }

    @Test
    public void tapOnLoadedCourseStartsSyncAndOpensIt() throws Exception {
        PortalSelectionAct portal = openPortal();
        // Loads Physics first, because tapping a loaded row, not a queued one, starts the sync and
        // opens the course.
        downloadPhysics(portal);
        AppFlow.tapRow(list(portal), PHYSICS);
        Intent sync = AppFlow.nextStartedService(SyncerService.class);
        // A loaded course is synced continuously, unlike the one-shot sync of the sitting screen
        // below.
        assertEquals("continuous", sync.getStringExtra("mode"));
        assertEquals(stored("Physics 201").get_id(), sync.getStringExtra("sittingID"));
        assertEquals(CourseContentActivity.class.getName(),
                shadowOf(portal).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Physics 201", IxvaVikApplication.getModel().getSelectedSitting().getReadableName());
    }

    @Test
    public void longPressOnLoadedCourseDeletesItAfterConfirmation() throws Exception {
        PortalSelectionAct portal = openPortal();
        downloadPhysics(portal);
        View row = list(portal).getLayoutManager().findViewByPosition(PHYSICS);
        // Touch point at the centre of the Physics row.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list(portal).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock one second between down and up turns the touch into a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list(portal).dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));

        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this course?", shadowOf(confirm).getMessage().toString());
        // Confirms the deletion through the dialog's positive button, then idles so the delete
        // runs.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, IxvaVikApplication.getDatabase("course_physics_201").getDocumentCount());
        assertEquals(0, stored("Physics 201").getStatus());
        assertEquals(portal.getString(R.string.portal_course_ready), state(portal, PHYSICS));
        // Deleting starts no service. The next tap on the row starts a fresh download, which shows
        // that the course is treated as not loaded again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AppFlow.tapRow(list(portal), PHYSICS);
        assertNotNull(AppFlow.nextStartedService(SittingDownloadService.class));
    }

    @Test
    public void singleLoadedCourseOpensAtOnce() throws Exception {
        Intent next = AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        PortalSelectionAct portal = Robolectric.buildActivity(PortalSelectionAct.class, next).setup().get();
        AppFlow.waitFor(() -> list(portal).getChildCount() == 2, 30);
        downloadPhysics(portal);
        // Maths 101 withdrawn: the user now has one course, loaded.
        stored("Maths 101").getDocument().delete();

        // A second activity opened with the same login intent opens the course and starts its sync
        // without any tap.
        PortalSelectionAct again = Robolectric.buildActivity(PortalSelectionAct.class, next).setup().get();
        AppFlow.waitFor(() -> shadowOf(again).peekNextStartedActivity() != null, 30);
        assertEquals(CourseContentActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(stored("Physics 201").get_id(),
                AppFlow.nextStartedService(SyncerService.class).getStringExtra("sittingID"));
    }

    @Test
    public void logoutReturnsToLoginWithSavedCredentialsCleared() throws Exception {
        PortalSelectionAct portal = openPortal();
        Application app = RuntimeEnvironment.getApplication();
        // Set to true before logout so the assertions can see that logout clears it.
        PreferenceUtils.saveBoolean(app, AppMenuFragment.KEY_SECURITY, true);
        shadowOf(portal).clickMenuItem(R.id.portal_logout);

        Intent next = shadowOf(portal).getNextStartedActivity();
        assertEquals(LoginAct.class.getName(), next.getComponent().getClassName());
        assertTrue(portal.isFinishing());
        // Logout also removes the stored preference key "c".
        assertFalse(PreferenceUtils.hasKey(app, "c"));
        assertFalse(PreferenceUtils.loadBoolean(app, AppMenuFragment.KEY_SECURITY, true));

        // Builds the login screen from the intent logout started, to check it opens empty and
        // stays there.
        LoginAct login = Robolectric.buildActivity(LoginAct.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
        // With the fields empty, the login screen starts no activity by itself.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void downloadWhileOfflineShowsNoConnection() throws Exception {
        PortalSelectionAct portal = openPortal();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Going offline before the tap means no download service is started, and the Maths row
        // keeps its ready label.
        goOffline();
        AppFlow.tapRow(list(portal), MATHS);
        assertEquals(portal.getString(R.string.login_error_msg_no_connection), awaitAlert(before));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(portal.getString(R.string.portal_course_ready), state(portal, MATHS));
    }

    @Test
    public void sittingListEndsLoadingWhenItsReplicationFails() throws Exception {
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        // Opens the other list screen, whose rows start a one-shot SyncerService and show a
        // progress bar while it runs.
        PortalSelectionActivity sittings = Robolectric.buildActivity(PortalSelectionActivity.class).setup().get();
        RecyclerView list = sittings.findViewById(R.id.list_view);
        AppFlow.waitFor(() -> list.getChildCount() == 2, 10);
        AppFlow.tapRow(list, MATHS);
        View progress = sittings.findViewById(R.id.portal_selection_progress_bar);
        assertTrue(progress.isShown());
        assertEquals("oneshot", AppFlow.nextStartedService(SyncerService.class).getStringExtra("mode"));

        // the one-shot replication times out: its error shows and the row can be loaded again
        IxvaVikApplication.getModel().setError(4);
        sittings.sendBroadcast(new Intent(SyncerService.REPLICATION_COMPLETE).setPackage(sittings.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sittings.getString(R.string.error_network_time_out),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(progress.isShown());
        AppFlow.waitFor(() -> sittings.getString(R.string.sitting_message_needs_loading).equals(((TextView) list
                .getLayoutManager().findViewByPosition(MATHS).findViewById(R.id.sitting_message)).getText().toString()), 5);
    }

    @Test
    public void serverRefusingTheDownloadShowsItsError() throws Exception {
        PortalSelectionAct portal = openPortal();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The password was changed on the server after this login.
        IxvaVikApplication.getModel().setPassword("changed");
        AppFlow.tapRow(list(portal), PHYSICS);
        Robolectric.buildService(SittingDownloadService.class, AppFlow.nextStartedService(SittingDownloadService.class))
                .create().startCommand(0, 1);
        assertEquals(portal.getString(R.string.error_incorrect_login_credentials), awaitAlert(before));
        assertEquals(0, stored("Physics 201").getStatus());
        AppFlow.waitFor(() -> portal.getString(R.string.portal_course_ready).equals(state(portal, PHYSICS)), 10);
    }
}
