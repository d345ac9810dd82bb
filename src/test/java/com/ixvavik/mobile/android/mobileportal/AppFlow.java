package com.ixvavik.mobile.android.mobileportal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.databases.SyncerService;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixvavik.mobile.android.mobileportal.databases.SittingDownloadService;
import com.ixvavik.mobile.android.mobileportal.login.LaunchTest;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The steps a user takes through the app, as the app itself joins them, for the tests of each job. */
public final class AppFlow {
    public static final String USER = "alice";
    public static final String PASSWORD = "alice-pass";

    private AppFlow() {
    }

    /** A condition polled by {@link #waitFor}. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the condition holds, failing after the given seconds. */
    public static void waitFor(Condition condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting");
    }

    /** Logs in through the launcher's login screen and returns the intent of the screen it opens. */
    public static Intent login(String user, String password) throws Exception {
        StubServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity login = LaunchTest.launch();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, 30);
        return next[0];
    }

    /** Runs the service that PortalSelectionAct started for a course download until the course is loaded. */
    public static Sitting downloadCourse(Sitting sitting) throws Exception {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        Robolectric.buildService(SittingDownloadService.class, service).create().startCommand(0, 1);
        Sitting[] stored = new Sitting[1];
        waitFor(() -> (stored[0] = new Sitting(IxvaVikApplication.getDatabase("sitting")
                .getDocument(sitting.get_id()))).getStatus() == 2, 60);
        return stored[0];
    }


    /** Taps a row of a RecyclerView with a touch down and up at its centre, as a finger does. */
    public static void tapRow(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position + " is not laid out", row);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
        list.dispatchTouchEvent(down);
        list.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service intent for the given service class, skipping others. */
    public static Intent nextStartedService(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        fail(service.getSimpleName() + " was not started");
        return null;
    }

    /**
     * Logs in, downloads Maths 101 from the course list (first row) and opens it as the app does: the second
     * tap starts SyncerService (run here from its intent) and CourseContentActivity (built from its intent).
     * Returns the course screen once its master list shows the course's menus.
     */
    public static CourseContentActivity openCourse() throws Exception {
        Intent next = login(USER, PASSWORD);
        PortalSelectionAct portal = Robolectric.buildActivity(PortalSelectionAct.class, next).setup().get();
        RecyclerView courses = portal.findViewById(R.id.portal_recycler_view);
        waitFor(() -> courses.getChildCount() > 0 && courses.getLayoutManager().findViewByPosition(0) != null, 30);
        String start = portal.getString(R.string.portal_start);
        TextView state = courses.getLayoutManager().findViewByPosition(0).findViewById(R.id.portal_item_description);
        if (!start.contentEquals(state.getText())) {
            tapRow(courses, 0);
            Sitting sitting = null;
            for (Sitting s : DBUtils.buildSittingList(IxvaVikApplication.getDatabase("sitting")
                    .getView(DBUtils.VIEW_SITTING).createQuery().run(), USER)) {
                if ("Maths 101".equals(s.getReadableName())) {
                    sitting = s;
                }
            }
            assertNotNull(sitting);
            downloadCourse(sitting);
            waitFor(() -> start.contentEquals(((TextView) courses.getLayoutManager().findViewByPosition(0)
                    .findViewById(R.id.portal_item_description)).getText()), 30);
        }
        tapRow(courses, 0);
        Robolectric.buildService(SyncerService.class, nextStartedService(SyncerService.class)).create().startCommand(0, 1);
        Intent content = shadowOf(portal).getNextStartedActivity();
        assertNotNull("the course screen was not started", content);
        CourseContentActivity course = Robolectric.buildActivity(CourseContentActivity.class, content).setup().get();
        RecyclerView master = course.findViewById(R.id.master_list_view);
        waitFor(() -> master.getAdapter() instanceof FragmentMasterList.MenuListAdapter
                && hasMenuRow(((FragmentMasterList.MenuListAdapter) master.getAdapter()).getDataset()), 60);
        return course;
    }

    private static boolean hasMenuRow(java.util.List<MenuListItem> rows) {
        for (MenuListItem row : rows) {
            if (row.getType() == 1) {
                return true;
            }
        }
        return false;
    }


    /** Sends a request to the stub server as the test user (path from the server's root) and returns the body. */
    public static String serverRequest(String method, String path, String body) throws Exception {
        StubServer.ensureStarted();
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.BASE + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (USER + ":" + PASSWORD).getBytes("UTF-8")));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }
}
