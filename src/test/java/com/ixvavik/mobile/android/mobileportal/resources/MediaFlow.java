package com.ixvavik.mobile.android.mobileportal.resources;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryEnumerator;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.StubServer;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Steps of the resource jobs: the detail pane's tiles, the download service the app starts, the stored downloads. */
public final class MediaFlow {
    private MediaFlow() {
    }

    /** Taps the master-list rows of the given node titles in turn, then its Recordings (5) or PDFs (3) row. */
    public static void showResources(CourseContentActivity course, int summaryRow, String... nodes) throws Exception {
        RecyclerView master = course.findViewById(R.id.master_list_view);
        for (String node : nodes) {
            tapMenuRow(master, MenuListItem.CHILD_NODE, node);
        }
        tapMenuRow(master, summaryRow, null);
        AppFlow.waitFor(() -> course.findViewById(R.id.resource_title) != null, 30);
    }

    private static void tapMenuRow(RecyclerView master, int type, String title) throws Exception {
        settle();
        int[] at = {-1};
        AppFlow.waitFor(() -> {
            at[0] = menuRow(master, type, title);
            if (at[0] >= 0) {
                master.scrollToPosition(at[0]);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return at[0] >= 0 && master.findViewHolderForAdapterPosition(at[0]) != null;
        }, 30);
        AppFlow.tapRow(master, at[0]);
        if (type == MenuListItem.CHILD_NODE) {
            AppFlow.waitFor(() -> menuRow(master, MenuListItem.CURRENT_NODE, title) >= 0, 30);
        }
    }

    /**
     * Lets the app finish the loads it has queued and delivers their results, as a user's next tap comes after
     * them: a back press reloads the master list and its current node (FragmentMasterList.changeCurrentNode) in
     * AsyncTasks, which run one after another, and a row tapped before they end is reset under the tap (its
     * position -1) or leaves the list's current node at the old one, so a later list refresh shows the old
     * node's resources.
     */
    @SuppressWarnings("deprecation")
    private static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        AppFlow.waitFor(() -> done.getCount() == 0, 30);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int menuRow(RecyclerView master, int type, String title) {
        List<MenuListItem> rows = ((FragmentMasterList.MenuListAdapter) master.getAdapter()).getDataset();
        for (int i = 0; i < rows.size(); i++) {
            MenuListItem row = rows.get(i);
            if (row.getType() == type && (title == null || row.getNode() != null && title.equals(row.getNode().getTitle()))) {
                return i;
            }
        }
        return -1;
    }

    /** The tile (its "box") of the resource with this title in the activity's detail pane, once shown. */
    public static View tile(Activity activity, String title) throws Exception {
        View[] shown = new View[1];
        AppFlow.waitFor(() -> (shown[0] = find(activity.getWindow().getDecorView(), title)) != null, 30);
        View found = shown[0];
        while (found.getId() != R.id.box) {
            found = (View) found.getParent();
        }
        return found;
    }

    private static View find(View view, String title) {
        if (view instanceof TextView && view.getId() == R.id.resource_title && title.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The drawable resource an ImageView shows. */
    public static int icon(View parent, int imageViewId) {
        return shadowOf(((ImageView) parent.findViewById(imageViewId)).getDrawable()).getCreatedFromResId();
    }

    /** Runs ResourceDownloadService from the intent the app started it with. */
    public static void runDownloadService() throws Exception {
        Intent[] intent = new Intent[1];
        AppFlow.waitFor(() -> {
            Intent next;
            while (intent[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (ResourceDownloadService.class.getName().equals(next.getComponent().getClassName())) {
                    intent[0] = next;
                }
            }
            return intent[0] != null;
        }, 30);
        Robolectric.buildService(ResourceDownloadService.class, intent[0]).create().startCommand(0, 1);
    }

    /** The stored download record of a resource, or null. */
    public static ResourceDownload record(String resourceId) throws Exception {
        Database db = IxvaVikApplication.getDatabase("download");
        QueryEnumerator rows = db.createAllDocumentsQuery().run();
        while (rows.hasNext()) {
            ResourceDownload download = new ResourceDownload(rows.next().getDocument());
            if (resourceId.equals(download.getResourceID())) {
                return download;
            }
        }
        return null;
    }

    /** Idles the main looper until the resource's record has the status. */
    public static ResourceDownload waitForStatus(String resourceId, int status) throws Exception {
        ResourceDownload[] download = new ResourceDownload[1];
        AppFlow.waitFor(() -> (download[0] = record(resourceId)) != null && download[0].getStatus() == status, 30);
        return download[0];
    }

    /** A file of the app's files directory. */
    public static File appFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /** The body of a stub-server file. */
    public static byte[] serverFile(String name) throws Exception {
        return read(new URL(StubServer.BASE + "/_portal/files/" + name).openStream());
    }

    /** Reads a stream to its end. */
    public static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Puts the stub server's last-access records of the course back as seeded, once the app's push has carried its
     * own there (opening or playing a resource writes one, and other tests read the seeded ones).
     */
    public static void restoreServerTimestamps() throws Exception {
        if (IxvaVikApplication.getModel() == null || IxvaVikApplication.getModel().getSelectedSitting() == null) {
            return;
        }
        String name = IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name();
        Map<String, String> local = new HashMap<>();
        QueryEnumerator rows = IxvaVikApplication.getDatabase(name).createAllDocumentsQuery().run();
        while (rows.hasNext()) {
            Document doc = rows.next().getDocument();
            if ("last_access".equals(doc.getProperty("type"))) {
                local.put(doc.getId(), doc.getCurrentRevisionId());
            }
        }
        AppFlow.waitFor(() -> {
            for (Map.Entry<String, String> entry : local.entrySet()) {
                if (!entry.getValue().equals(new JSONObject(request("GET", name + "/" + entry.getKey(), null)).optString("_rev"))) {
                    return false;
                }
            }
            return true;
        }, 30);
        JSONArray seeded = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("user.dir"),
                "stubs/couch-server/seed.json").toPath()), "UTF-8")).getJSONObject("databases").getJSONArray(name);
        for (Map.Entry<String, String> entry : local.entrySet()) {
            JSONObject seed = null;
            for (int i = 0; i < seeded.length(); i++) {
                if (entry.getKey().equals(seeded.getJSONObject(i).getString("_id"))) {
                    seed = seeded.getJSONObject(i);
                }
            }
            if (seed == null) {
                request("DELETE", name + "/" + entry.getKey() + "?rev=" + entry.getValue(), null);
            } else if (!entry.getValue().startsWith("1-")) {
                request("PUT", name + "/" + entry.getKey(), seed.put("_rev", entry.getValue()).toString());
            }
        }
    }

    /** A request to the stub server as the test user; returns the body. */
    private static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.BASE + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (AppFlow.USER + ":" + AppFlow.PASSWORD).getBytes("UTF-8")));
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes("UTF-8"));
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(read(in), "UTF-8");
    }

    /** Checks that an app file holds exactly the stub-server file. */
    public static void assertSameFile(String serverName, File file) throws Exception {
        assertEquals(serverName, java.util.Arrays.toString(java.security.MessageDigest.getInstance("SHA-1")
                .digest(serverFile(serverName))), java.util.Arrays.toString(java.security.MessageDigest
                .getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))));
    }
}
