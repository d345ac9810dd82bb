package com.ixvavik.mobile.android.mobileportal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.Config;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Screen;
import com.ixvavik.mobile.android.mobileportal.StubServer;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.fragments.AppMenuFragment;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentDownloadManager;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources;
import com.ixvavik.mobile.android.mobileportal.login.LoginAct;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The course screen's jobs, each from CourseContentActivity as the app opens it (AppFlow.openCourse: login, course
 * list, download, SyncerService) on Maths 101 replicated from the stub server, in the phone layout that res has.
 */
@RunWith(AppTestRunner.class)
public class CourseContentTest {

    static List<MenuListItem> rows(CourseContentActivity course) {
        RecyclerView master = course.findViewById(R.id.master_list_view);
        return ((FragmentMasterList.MenuListAdapter) master.getAdapter()).getDataset();
    }

    /** The master list as "type:text" rows, the text being the node title or the shown count. */
    static List<String> describe(CourseContentActivity course) {
        List<String> out = new ArrayList<>();
        for (MenuListItem row : rows(course)) {
            String text = row.getNode() != null ? row.getNode().getTitle()
                    : row.getType() == 8 ? row.getTitle() : row.getType() == 9 ? row.getNodeLabel()
                    : row.getType() == 3 ? "" + row.getNumPDFs() : row.getType() == 5 ? "" + row.getNumVideos()
                    : "" + row.getNumQuestions();
            if (row.getType() == 1) {
                text += " " + row.getNumPDFs() + "/" + row.getNumVideos() + "/" + row.getNumQuestions();
            }
            out.add(row.getType() + ":" + text);
        }
        return out;
    }

    /** Scrolls the master list to the last row of the type (and title) and clicks it. */
    static void tap(CourseContentActivity course, int type, String title) throws Exception {
        RecyclerView master = course.findViewById(R.id.master_list_view);
        List<MenuListItem> rows = rows(course);
        int position = -1;
        for (int i = 0; i < rows.size(); i++) {
            MenuListItem row = rows.get(i);
            if (row.getType() == type && (title == null || row.getNode() != null && title.equals(row.getNode().getTitle()))) {
                position = i;
            }
        }
        assertTrue("no row " + type + " " + title + " in " + describe(course), position >= 0);
        int at = position;
        master.scrollToPosition(at);
        AppFlow.waitFor(() -> master.getLayoutManager().findViewByPosition(at) != null, 5);
        master.getLayoutManager().findViewByPosition(at).performClick();
    }

    /** Taps a menu row and waits until the master list is rebuilt around that node (its current-node row). */
    static void open(CourseContentActivity course, int type, String title) throws Exception {
        List<MenuListItem> before = rows(course);
        tap(course, type, title);
        AppFlow.waitFor(() -> rows(course) != before && describe(course).contains("7:" + title), 30);
    }

    /** Presses back on the detail pane and waits until the master list is shown and rebuilt. */
    static void backToList(CourseContentActivity course) throws Exception {
        List<MenuListItem> before = rows(course);
        course.onBackPressed();
        AppFlow.waitFor(() -> course.findViewById(R.id.fragment_master_holder).getVisibility() == View.VISIBLE
                && course.findViewById(R.id.fragment_detail_holder).getVisibility() != View.VISIBLE
                && rows(course) != before, 30);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity course, int id) {
        return ((TextView) course.findViewById(id)).getText().toString();
    }

    /** The titles and download icons of the tiles in a holder of the detail pane. */
    static List<String> tiles(CourseContentActivity course, int holder) {
        List<String> out = new ArrayList<>();
        ViewGroup tiles = course.findViewById(holder);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            ImageView icon = tiles.getChildAt(i).findViewById(R.id.resource_download_icon);
            out.add(text(tiles.getChildAt(i), R.id.resource_title) + " | "
                    + course.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId()));
        }
        return out;
    }

    /** The last-viewed text of each tile of a holder. */
    static List<String> viewed(CourseContentActivity course, int holder) {
        List<String> out = new ArrayList<>();
        ViewGroup tiles = course.findViewById(holder);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            out.add(text(tiles.getChildAt(i), R.id.resource_userdata));
        }
        return out;
    }

    /**
     * The last-viewed texts that the user's last-access records (replicated, and possibly renewed by other
     * tests' viewings) give for the resources.
     */
    static List<String> viewedFromUserData(CourseContentActivity course, String... resourceIds) throws Exception {
        Map<String, PortalItemResourceTimestamp> records = DBUtils.buildTimestampMap(IxvaVikApplication
                .getDatabase("user_alice_maths_101").getView(DBUtils.VIEW_USER_TIMESTAMP).createQuery().run());
        List<String> out = new ArrayList<>();
        for (String id : resourceIds) {
            out.add(Utils.printLastAccessedDate(records.get(id), course));
        }
        return out;
    }

    static int childCount(CourseContentActivity course, int id) {
        return ((ViewGroup) course.findViewById(id)).getChildCount();
    }

    static boolean detailShown(CourseContentActivity course) {
        return course.findViewById(R.id.fragment_detail_holder).getVisibility() == View.VISIBLE
                && course.findViewById(R.id.fragment_master_holder).getVisibility() != View.VISIBLE;
    }

    @Test
    public void masterListShowsMenusWithCountsWithoutHiddenNodes() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        System.out.println(Screen.describe(course));
        assertFalse(Config.isTablet());
        assertFalse(course.isTwoScreen());
        // the start menu with its visible lessons: Geometry is hidden by the user's structural modification,
        // Calculus by its own status; the counts take in Algebra's sub-section (one more video, one question)
        assertEquals("[8:Maths 101, 7:Maths 101, 9:Lessons, 1:Algebra 1/5/3, 4:3]", describe(course).toString());
        RecyclerView master = course.findViewById(R.id.master_list_view);
        View algebra = master.getLayoutManager().findViewByPosition(3);
        assertEquals("1", text(algebra, R.id.child_pdf_count));
        assertEquals("5", text(algebra, R.id.child_video_count));
        assertEquals("3", text(algebra, R.id.child_question_count));

        // the course title row lists the course's top menus
        tap(course, 8, null);
        AppFlow.waitFor(() -> describe(course).contains("1:Help & Support 0/0/0"), 30);
        // in the order of the menu view's keys (document ids)
        assertEquals("[8:Maths 101, 1:Help & Support 0/0/0, 1:Maths 101 1/5/3]", describe(course).toString());
        View help = master.getLayoutManager().findViewByPosition(1);
        assertEquals(View.GONE, help.findViewById(R.id.child_pdf_count).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.child_video_icon).getVisibility());
    }

    @Test
    public void tappingAMenuListsItsChildrenAndResources() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        open(course, 1, "Algebra");
        // parent, the node, its html (from the attachment) and text, its sub-section, then videos, PDFs, questions
        assertEquals("[8:Maths 101, 0:Maths 101, 7:Algebra, 6:Summary, 2:Introduction, 9:Sections,"
                + " 1:Linear equations 0/1/1, 5:4, 3:1, 4:3]", describe(course).toString());
        assertTrue(rows(course).get(3).getHtmlText().toString().contains("An equation stays balanced"));
        assertEquals("node_algebra", IxvaVikApplication.getModel().getCurrentNode().getId());

        open(course, 1, "Linear equations");
        assertEquals("[8:Maths 101, 0:Maths 101, 0:Algebra, 7:Linear equations, 5:1, 4:1]", describe(course).toString());
    }

    @Test
    public void detailPaneShowsTilesTextsAndHtml() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        open(course, 1, "Algebra");

        tap(course, 5, null);
        AppFlow.waitFor(() -> childCount(course, R.id.video_holder) == 4, 30);
        assertTrue(detailShown(course));
        assertEquals("Unit 1 - Algebra", course.getSupportActionBar().getTitle().toString());
        assertEquals("Recordings (4)", text(course, R.id.video_header_title));
        assertEquals("1 in subsections", text(course, R.id.video_header_subtitle));
        assertEquals("[Algebra lecture | ic_cloud_download, Secure lecture | ic_cloud_download,"
                + " Graphs of functions | ic_cloud_download, Worked examples | ic_cloud_download]",
                tiles(course, R.id.video_holder).toString());
        assertEquals(viewedFromUserData(course, "res_video_lecture", "res_video_secure", "res_video_brightcove",
                "res_video_encrypted"), viewed(course, R.id.video_holder));
        assertTrue(viewed(course, R.id.video_holder).get(0).startsWith("Viewed "));
        assertEquals(0, childCount(course, R.id.pdf_holder));

        // a finished download of the PDF (a record in the local download database) reaches the tile through
        // SyncerService's live query and its broadcast
        backToList(course);
        tap(course, 3, null);
        AppFlow.waitFor(() -> childCount(course, R.id.pdf_holder) == 1, 30);
        assertEquals("PDFs (1)", text(course, R.id.pdf_header_title));
        assertEquals("[Algebra notes | ic_cloud_download]", tiles(course, R.id.pdf_holder).toString());
        assertEquals(viewedFromUserData(course, "res_pdf_notes"), viewed(course, R.id.pdf_holder));
        assertTrue(viewed(course, R.id.pdf_holder).get(0).startsWith("Viewed "));
        assertEquals(0, childCount(course, R.id.video_holder));
        new ResourceDownload("res_pdf_notes", "Algebra notes", "algebra-notes.pdf", null, 100, "notes", 0, 8, "pdf",
                "Maths 101").create(IxvaVikApplication.getDatabase("download"));
        AppFlow.waitFor(() -> tiles(course, R.id.pdf_holder).get(0).endsWith("ic_trash"), 30);

        backToList(course);
        tap(course, 2, null);
        AppFlow.waitFor(() -> childCount(course, R.id.information_holder) == 1, 30);
        assertEquals("Welcome to Algebra. Work through the notes, watch the lectures, then try the practice test.",
                text(course, R.id.resource_description));

        backToList(course);
        tap(course, 6, null);
        // the node's two html resources: the direct one loads its address, the attached one its attachment
        ViewGroup information = course.findViewById(R.id.information_holder);
        AppFlow.waitFor(() -> information.getChildCount() == 2 && information.getChildAt(0) instanceof WebView
                && shadowOf((WebView) information.getChildAt(1)).getLastLoadDataWithBaseURL() != null, 30);
        assertEquals(StubServer.BASE + "/_portal/files/reading.html",
                shadowOf((WebView) information.getChildAt(0)).getLastLoadedUrl());
        assertTrue(shadowOf((WebView) information.getChildAt(1)).getLastLoadDataWithBaseURL().data
                .contains("<h1>Algebra summary</h1>"));
    }

    @Test
    public void backNavigationBreadcrumbsAndExitDialog() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        open(course, 1, "Algebra");
        open(course, 1, "Linear equations");
        List<String> crumbs = new ArrayList<>();
        for (PortalItemBaseNode node : course.updateBreadcrumbs()) {
            crumbs.add(node.getTitle());
        }
        assertEquals("[Maths 101, Algebra, Linear equations]", crumbs.toString());

        // a parent row goes back up the tree
        open(course, 0, "Algebra");
        assertEquals("node_algebra", course.getStructuralNodeId());

        // on a phone the detail replaces the list; back brings the list of the same node back
        tap(course, 5, null);
        AppFlow.waitFor(() -> childCount(course, R.id.video_holder) == 4, 30);
        assertTrue(detailShown(course));
        backToList(course);
        assertTrue(describe(course).contains("7:Algebra"));
        assertEquals(CourseContentActivity.TYPE_LIST, course.getDetailFragmentType());

        // back on the list asks whether to leave; No stays, Yes closes the course (alice has two)
        course.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(course.getString(R.string.confirm_exit_title), shadowOf(exit).getTitle().toString());
        assertEquals(course.getString(R.string.confirm_exit_message), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.waitFor(() -> !exit.isShowing(), 5);
        assertFalse(course.isFinishing());
        course.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitFor(course::isFinishing, 5);
    }

    @Test
    public void backRoutesFromTheTestDashboardAndTheDownloadManager() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        open(course, 1, "Algebra");
        FragmentManager fragments = course.getSupportFragmentManager();

        // the questions row opens the test dashboard in the detail holder; back returns to the node's list
        tap(course, 4, null);
        AppFlow.waitFor(() -> fragments.findFragmentByTag("FragmentTestDashboard") != null, 10);
        assertEquals(CourseContentActivity.TYPE_TEST_DASH, course.getDetailFragmentType());
        assertTrue(detailShown(course));
        backToList(course);
        assertEquals(CourseContentActivity.TYPE_LIST, course.getDetailFragmentType());
        assertEquals("node_algebra", course.getStructuralNodeId());
        assertTrue(describe(course).contains("7:Algebra"));
        AppFlow.waitFor(() -> fragments.findFragmentById(R.id.fragment_detail_holder) instanceof FragmentMasterListResources, 10);

        // the download manager (opened from the detail's download alerts) is popped off the back stack
        tap(course, 3, null);
        AppFlow.waitFor(() -> childCount(course, R.id.pdf_holder) == 1, 30);
        course.displayDownloadManagerFragment();
        AppFlow.waitFor(() -> fragments.findFragmentById(R.id.fragment_detail_holder) instanceof FragmentDownloadManager, 10);
        course.onBackPressed();
        AppFlow.waitFor(() -> fragments.findFragmentById(R.id.fragment_detail_holder) instanceof FragmentMasterListResources, 10);
        assertEquals(CourseContentActivity.TYPE_RESOURCES, course.getDetailFragmentType());
        assertTrue(detailShown(course));
        AppFlow.waitFor(() -> childCount(course, R.id.pdf_holder) == 1, 30);
    }

    /** The test dashboard's rows, once it shows them. */
    static ViewGroup dashboard(CourseContentActivity course) throws Exception {
        AppFlow.waitFor(() -> course.getSupportFragmentManager().findFragmentByTag("FragmentTestDashboard") != null
                && ((ViewGroup) course.findViewById(R.id.test_result_layout)).getChildCount() == 2, 30);
        return course.findViewById(R.id.test_result_layout);
    }

    /** The screen as the system rebuilds it from its saved state after killing the process (whose model was new). */
    static CourseContentActivity restoredAfterProcessDeath(CourseContentActivity course) {
        Bundle state = new Bundle();
        course.onSaveInstanceState(state);
        IxvaVikApplication.getModel().setBackpressDestination(null);
        return Robolectric.buildActivity(CourseContentActivity.class, course.getIntent()).setup(state).get();
    }

    @Test
    public void backFromTestScreensRestoredAfterTheProcessWasKilled() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        open(course, 1, "Algebra");
        tap(course, 4, null);
        ViewGroup tests = dashboard(course);
        ((SeekBar) tests.getChildAt(0).findViewById(R.id.dashboard_item_questions_seekbar)).setProgress(2);
        tests.getChildAt(0).findViewById(R.id.dashboard_item_start_test).performClick();
        AppFlow.waitFor(() -> course.getSupportFragmentManager().findFragmentByTag("FragmentQuiz") != null, 10);

        // back on a quiz restored without its back route leads to the dashboard
        CourseContentActivity restored = restoredAfterProcessDeath(course);
        assertEquals(CourseContentActivity.TYPE_QUIZ, restored.getDetailFragmentType());
        restored.onBackPressed();
        assertEquals(CourseContentActivity.TYPE_TEST_DASH, restored.getDetailFragmentType());

        // back on the dashboard's history restored likewise leads to the resources
        dashboard(restored).getChildAt(0).findViewById(R.id.dashboard_layout_completed).performClick();
        AppFlow.waitFor(() -> restored.getSupportFragmentManager().findFragmentByTag("FragmentQuizHistory") != null, 10);
        CourseContentActivity again = restoredAfterProcessDeath(restored);
        assertEquals(CourseContentActivity.TYPE_TEST_HISTORY, again.getDetailFragmentType());
        again.onBackPressed();
        assertEquals(CourseContentActivity.TYPE_RESOURCES, again.getDetailFragmentType());
    }

    @Test
    public void syncedChangesReachTheScreen() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        open(course, 1, "Algebra");

        // a replicated change to a menu: SyncerService's menu live query tells the master list, which passes
        // its current node to the detail pane
        assertEquals("menu_main", course.getCurrentlyDisplayedNode().getId());
        Map<String, Object> menu = new HashMap<>(IxvaVikApplication.getDatabase("course_maths_101")
                .getDocument("menu_help").getProperties());
        menu.put("title", "Help");
        IxvaVikApplication.getDatabase("course_maths_101").getDocument("menu_help").putProperties(menu);
        AppFlow.waitFor(() -> "node_algebra".equals(course.getCurrentlyDisplayedNode().getId()), 30);
        assertEquals("Unit 1 - Algebra", course.getSupportActionBar().getTitle().toString());

        open(course, 1, "Linear equations");
        tap(course, 5, null);
        AppFlow.waitFor(() -> childCount(course, R.id.video_holder) == 1, 30);
        assertEquals("[Linear equations lecture | ic_cloud_download]", tiles(course, R.id.video_holder).toString());
        assertNotEquals("Viewed in the last hour", viewed(course, R.id.video_holder).get(0));

        // viewed on another device: the server's user database gets a last-access record, the continuous
        // pull brings it, the live query fills the model and its broadcast redraws the tile
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String halfAnHourAgo = iso.format(new Date(System.currentTimeMillis() - 30 * 60 * 1000));
        String rev = AppFlow.serverRequest("PUT", "user_alice_maths_101/ts_course_test", "{\"type\":\"last_access\","
                + "\"parent_ID\":\"res_video_linear\",\"parent_type\":\"resource_recording\",\"parent_erp_ID\":\"x\","
                + "\"last_access_date\":\"" + halfAnHourAgo + "\",\"video_playback_time\":1.0}");
        assertTrue(rev, rev.contains("\"ok\":true"));
        try {
            AppFlow.waitFor(() -> viewed(course, R.id.video_holder).get(0).equals("Viewed in the last hour"), 60);
            assertNotNull(IxvaVikApplication.getModel().getTimestampItem("res_video_linear"));
        } finally {
            AppFlow.serverRequest("DELETE", "user_alice_maths_101/ts_course_test?rev="
                    + rev.replaceAll(".*\"rev\":\"([^\"]+)\".*", "$1").trim(), null);
        }
    }

    @Test
    public void drawerOpensItsScreensSwitchesSecurityChangesCourseAndLogsOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        CourseContentActivity course = AppFlow.openCourse();
        DrawerLayout drawer = course.getNavigationDrawer();
        drawer.openDrawer(GravityCompat.START);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(course.getString(R.string.app_name), course.getSupportActionBar().getTitle().toString());
        assertEquals("alice", text(course, R.id.username));
        assertEquals("Maths 101", text(course, R.id.course_name));

        // the three list entries open their screens and close the drawer
        ListView entries = course.findViewById(android.R.id.list);
        String[] names = {"Download manager", "App information", "Need help"};
        Class<?>[] screens = {DownloadManagerActivity.class, ApplicationInfoActivity.class, NeedHelpActivity.class};
        for (int i = 0; i < 3; i++) {
            View entry = entries.getAdapter().getView(i, null, entries);
            assertEquals(names[i], text(entry, R.id.item_name));
            entries.performItemClick(entry, i, i);
            Intent started = shadowOf(course).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (i == 1) {
                ApplicationInfoActivity info = Robolectric.buildActivity(ApplicationInfoActivity.class, started).setup().get();
                assertEquals("alice", text(info, R.id.about_username));
                assertEquals("course_maths_101", text(info, R.id.about_portal_and_database_name));
                assertFalse(text(info, R.id.about_last_sync_date).isEmpty());
                assertEquals(course.getString(R.string.network_status_online), text(info, R.id.about_network_status));
            }
        }
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // the fingerprint switch (offered on a secured device with biometrics) stores the choice
        assertEquals(View.VISIBLE, course.findViewById(R.id.change_course_layout_finger).getVisibility());
        SwitchCompat security = course.findViewById(R.id.security_switch);
        assertFalse(security.isChecked());
        security.performClick();
        assertTrue(PreferenceUtils.loadBoolean(app, AppMenuFragment.KEY_SECURITY, false));

        course.findViewById(R.id.change_course_layout).performClick();
        assertEquals(PortalSelectionAct.class.getName(), shadowOf(course).getNextStartedActivity().getComponent().getClassName());
        assertTrue(course.isFinishing());

        course.findViewById(R.id.logout_layout).performClick();
        Intent login = shadowOf(course).getNextStartedActivity();
        assertEquals(LoginAct.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("return", false));
        assertFalse(PreferenceUtils.loadBoolean(app, AppMenuFragment.KEY_SECURITY, true));
        assertFalse(PreferenceUtils.hasKey(app, "c"));
        assertTrue(IxvaVikApplication.getModel().isClearCredentials());
    }

    /** Lets the drawer's slide run to its end: the frames that drawing would give it, as time passes. */
    static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
    }

    /**
     * On a tablet the master list and the detail pane show side by side, the node's bookmark list among its details;
     * menu rows move both panes together, and back on the list asks to exit without hiding the list.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void tabletShowsMasterAndDetailTogether() throws Exception {
        CourseContentActivity course = BookmarkDetailsTest.openLoadedCourse();
        assertTrue(Config.isTablet() && course.isTwoScreen());
        BookmarkDetailsTest.refreshDetail(course);
        AppFlow.waitFor(() -> course.findViewById(R.id.listView_bookmarks) != null, 30);
        assertTrue(course.findViewById(R.id.master_list_view).isShown());
        assertTrue(course.findViewById(R.id.listView_bookmarks).isShown());
        // the master list leaves the summary rows to the detail pane; a child row refreshes the list and shows that
        // node's full detail (all its resources) beside it
        assertEquals("[8:Maths 101, 7:Maths 101, 9:Lessons, 1:Algebra 1/5/3]", describe(course).toString());
        open(course, 1, "Algebra");
        assertEquals("[8:Maths 101, 0:Maths 101, 7:Algebra, 9:Sections, 1:Linear equations 0/1/1]",
                describe(course).toString());
        tabletDetail(course, "node_algebra", "Unit 1 - Algebra", 1);
        open(course, 1, "Linear equations");
        tabletDetail(course, "node_algebra_linear", "Linear equations", 0);
        List<String> crumbs = new ArrayList<>();
        for (PortalItemBaseNode node : course.updateBreadcrumbs()) {
            crumbs.add(node.getTitle());
        }
        assertEquals("[Maths 101, Algebra, Linear equations]", crumbs.toString());

        // the parent row goes up a level, list and detail together; back on the list asks whether to leave
        open(course, 0, "Algebra");
        tabletDetail(course, "node_algebra", "Unit 1 - Algebra", 1);
        course.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(course.getString(R.string.confirm_exit_title), shadowOf(exit).getTitle().toString());
        assertTrue(course.findViewById(R.id.master_list_view).isShown());
    }

    /** On two panes: the detail pane shows the node's full detail (filter 0, its PDFs and videos), both panes shown. */
    static void tabletDetail(CourseContentActivity course, String nodeId, String title, int pdfs) throws Exception {
        AppFlow.waitFor(() -> childCount(course, R.id.pdf_holder) == pdfs && childCount(course, R.id.video_holder) > 0, 30);
        assertEquals(nodeId, course.getCurrentlyDisplayedNode().getId());
        assertEquals(nodeId, course.getStructuralNodeId());
        assertEquals(0, course.getCurrentDetailFilterType());
        assertEquals(title, course.getSupportActionBar().getTitle().toString());
        assertTrue(course.findViewById(R.id.master_list_view).isShown());
        assertTrue(course.findViewById(R.id.fragment_detail_holder).isShown());
    }
}
