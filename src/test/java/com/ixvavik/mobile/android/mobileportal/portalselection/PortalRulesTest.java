/*
 * Tests how PortalSelectionAct updates a course row and raises alerts when REPLICATION_COMPLETE
 * broadcasts arrive, and what a download below the course's minimum sequence number or a lost
 * connection leaves behind. It reuses PortalSelectionTest's helpers: the row positions MATHS and
 * PHYSICS, stored to reread a sitting, state to read a row's description and awaitAlert to catch a
 * new dialog. Each broadcast goes through the local helper, which runs the receivers before the
 * next assertion.
 */
package com.ixvavik.mobile.android.mobileportal.portalselection;

import static com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionTest.MATHS;
import static com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionTest.PHYSICS;
import static com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionTest.awaitAlert;
import static com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionTest.state;
import static com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.databases.SittingDownloadService;
import com.ixvavik.mobile.android.mobileportal.databases.SyncerService;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

/** The rules the course list rests on: the minimum sequence number and the forms of REPLICATION_COMPLETE. */
@RunWith(AppTestRunner.class)
public class PortalRulesTest {

    /**
     * Overwrites the intent's action, so callers pass only extras. setPackage keeps delivery
     * inside this app. Idling the main looper runs the receivers before the caller asserts.
     */
    private static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(intent.setAction(SyncerService.REPLICATION_COMPLETE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadBelowMinimumSequenceNumberEndsInEmptyCourseError() throws Exception {
        // Logs in and returns the intent that opens the course list.
        Intent next = AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        Sitting physics = stored("Physics 201");
        // 99 is above the 4 sequence numbers the course database reaches (checked below), so the
        // download cannot satisfy it.
        physics.setMinRequiredSequenceNo(99);
        physics.update();
        PortalSelectionAct portal = Robolectric.buildActivity(PortalSelectionAct.class, next).setup().get();
        AppFlow.waitFor(() -> PortalSelectionTest.list(portal).getChildCount() == 2, 30);
        // Remembered so that awaitAlert waits for a dialog shown after this point.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        AppFlow.tapRow(PortalSelectionTest.list(portal), PHYSICS);
        // The tap only starts the service, so the test takes that intent and runs it here by hand
        // with start id 1.
        Robolectric.buildService(SittingDownloadService.class, AppFlow.nextStartedService(SittingDownloadService.class))
                .create().startCommand(0, 1);
        assertEquals(portal.getString(R.string.error_empty_database), awaitAlert(before));
        // The pulled data stays in the course database (sequence 4), but the sitting is reset to
        // status 0 and its row shows as ready.
        assertEquals(4, IxvaVikApplication.getDatabase("course_physics_201").getLastSequenceNumber());
        assertEquals(0, stored("Physics 201").getStatus());
        AppFlow.waitFor(() -> portal.getString(R.string.portal_course_ready).equals(state(portal, PHYSICS)), 10);
    }

    @Test
    public void progressCompletionAndCancelFormsUpdateTheirRow() throws Exception {
        PortalSelectionAct portal = PortalSelectionTest.openPortal();
        Sitting maths = stored("Maths 101");
        // The row intent carries the sitting id and list position that pick the row to update.
        // Each broadcast copies it with new Intent(row) so the extras added for one case do not
        // carry into the next.
        Intent row = new Intent().putExtra("sittingID", maths.get_id()).putExtra("listPosition", MATHS);

        // A progress of 42.0 is shown as "42%" in the loading text.
        broadcast(new Intent(row).putExtra("REPLICATION_PERCENTAGE_LOADED", 42.0));
        assertEquals(portal.getString(R.string.portal_course_loading, "42%"), state(portal, MATHS));

        // Status 2 is stored first, so a broadcast without extras makes the row show the start
        // label.
        maths.setStatus(2);
        maths.update();
        broadcast(new Intent(row));
        assertEquals(portal.getString(R.string.portal_start), state(portal, MATHS));

        // CANCEL_DOWNLOAD sends the row back to ready even though the stored status is 2.
        broadcast(new Intent(row).putExtra("CANCEL_DOWNLOAD", true));
        assertEquals(portal.getString(R.string.portal_course_ready), state(portal, MATHS));
    }

    @Test
    public void errorCodesShowTheirMessageOnce() throws Exception {
        PortalSelectionAct portal = PortalSelectionTest.openPortal();
        // Each pair maps an error code set on the model to the string resource its alert must
        // show.
        int[][] messages = {{2, R.string.error_incorrect_login_credentials}, {4, R.string.error_network_time_out},
                {6, R.string.error_empty_database}, {7, R.string.error_unknown_error}};
        for (int[] message : messages) {
            // Taken again on each pass so the wait is for this code's dialog, not the previous
            // one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            IxvaVikApplication.getModel().setError(message[0]);
            broadcast(new Intent());
            assertEquals("code " + message[0], portal.getString(message[1]), awaitAlert(before));
            // After the alert the model's error reads -1, so the same code does not show a second
            // time.
            assertEquals(-1, IxvaVikApplication.getModel().getError());
            // Dismissed so that the next pass finds a new showing dialog.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void connectionLostDuringDownloadResetsTheCourse() throws Exception {
        Intent next = AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        Application app = RuntimeEnvironment.getApplication();
        Sitting physics = stored("Physics 201");
        // Status 5 is the queued state, so the row opens with the queued label.
        physics.setStatus(5);
        physics.update();
        // One empty document in the course database, so the test can see the reset clear it to a
        // document count of 0.
        IxvaVikApplication.getDatabase("course_physics_201").createDocument().putProperties(new HashMap<>());
        PortalSelectionAct portal = Robolectric.buildActivity(PortalSelectionAct.class, next).setup().get();
        AppFlow.waitFor(() -> PortalSelectionTest.list(portal).getChildCount() == 2, 30);
        assertEquals(portal.getString(R.string.portal_queued), state(portal, PHYSICS));
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

        // With no active network, the next progress broadcast raises the no-connection alert and
        // stops the download service. The course database is emptied, and the sitting returns to
        // status 0.
        PortalSelectionTest.goOffline();
        broadcast(new Intent().putExtra("sittingID", physics.get_id()).putExtra("listPosition", PHYSICS)
                .putExtra("REPLICATION_PERCENTAGE_LOADED", 10.0));
        assertEquals(portal.getString(R.string.login_error_msg_no_connection), awaitAlert(before));
        assertEquals(SittingDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, IxvaVikApplication.getDatabase("course_physics_201").getDocumentCount());
        assertEquals(0, stored("Physics 201").getStatus());
        assertTrue(portal.getString(R.string.portal_course_ready).equals(state(portal, PHYSICS)));
    }
}
