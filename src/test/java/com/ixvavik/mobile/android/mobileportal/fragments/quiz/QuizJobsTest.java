/*
 * Runs the quiz screens end to end under Robolectric, clicking views as a user would. Each test
 * opens the course through AppFlow, then taps the Algebra node and its type-4 row to reach the
 * test dashboard. From there it starts, answers, closes, resumes and reviews tests. Results are
 * checked in four places: widget text, backgrounds and drawables; the model's current quiz;
 * documents in the selected sitting's user database; and the copies the stub server holds once
 * sync has run. The helpers keep no state of their own and read the live activity, model and
 * databases on each call, so each helper only works once the screen it queries has been shown.
 */
package com.ixvavik.mobile.android.mobileportal.fragments.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.StubServer;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.CourseContentActivity;
import com.ixvavik.mobile.android.mobileportal.activities.HelpdeskTicketSubmitQueryActivity;
import com.ixvavik.mobile.android.mobileportal.activities.ZoomedImageActivity;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;
import com.ixvavik.mobile.android.mobileportal.objects.Question;
import com.ixvavik.mobile.android.mobileportal.objects.Quiz;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.views.ImageViewWithBitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The test jobs of a course node, run as a user does on Maths 101 from the stub server: the node's Questions
 * row opens the test dashboard (on a phone the node's list is its detail), then tests are started, answered,
 * finished, resumed and reviewed through the screens the app opens.
 */
@RunWith(AppTestRunner.class)
public class QuizJobsTest {
    /**
     * parent_ID value carried by the user's test documents for this node. stored() counts only
     * documents that carry it, and the timed document put on the server is given it so that it
     * counts on this dashboard.
     */
    private static final String NODE = "node_algebra";

    /**
     * Reads the master list's dataset straight from its adapter on every call. openDashboard
     * compares two returned references, so it relies on the adapter holding a new list object once
     * the node's rows replace the course's rows.
     */
    private static List<MenuListItem> rows(CourseContentActivity course) {
        return ((FragmentMasterList.MenuListAdapter) ((RecyclerView) course.findViewById(R.id.master_list_view))
                .getAdapter()).getDataset();
    }

    /** Clicks the last master-list row of the type (and title). */
    private static void tapRow(CourseContentActivity course, int type, String title) throws Exception {
        // Finds the row index first, then gets a view for it by scrolling, because a RecyclerView
        // only has views for rows near the visible area.
        RecyclerView master = course.findViewById(R.id.master_list_view);
        // Stays -1 when no row matches, which the assertion below turns into a test failure; each
        // later match overwrites it, so the last match wins.
        int at = -1;
        for (int i = 0; i < rows(course).size(); i++) {
            MenuListItem row = rows(course).get(i);
            // && binds tighter than ||, so a null title matches any row of the type, while a given
            // title also needs a node on the row before its title is compared.
            if (row.getType() == type && (title == null || row.getNode() != null && title.equals(row.getNode().getTitle()))) {
                at = i;
            }
        }
        assertTrue(at >= 0);
        // Copied into an effectively final local so the lambda below can capture it.
        int position = at;
        master.scrollToPosition(position);
        // findViewByPosition returns null until the layout after the scroll has bound that row,
        // and clicking before then would throw.
        AppFlow.waitFor(() -> master.getLayoutManager().findViewByPosition(position) != null, 5);
        master.getLayoutManager().findViewByPosition(position).performClick();
    }

    /** Opens Maths 101, goes into Algebra and taps its Questions row; returns once the dashboard shows its rows. */
    private static CourseContentActivity openDashboard() throws Exception {
        return openDashboard(AppFlow.openCourse());
    }

    private static CourseContentActivity openDashboard(CourseContentActivity course) throws Exception {
        // Taken before the tap so the wait below can see that the list object has been replaced,
        // rather than matching the course's own rows.
        List<MenuListItem> before = rows(course);
        tapRow(course, 1, "Algebra");
        // The node's list must be a new object with more than five rows before its last type-4 row
        // is searched for, whatever that row's title.
        AppFlow.waitFor(() -> rows(course) != before && rows(course).size() > 5, 30);
        tapRow(course, 4, null);
        return awaitDashboard(course);
    }

    private static CourseContentActivity awaitDashboard(CourseContentActivity course) throws Exception {
        // The dashboard counts as ready only when all three hold: its fragment is present,
        // test_result_layout has exactly its two rows, and the progress bar is no longer visible.
        AppFlow.waitFor(() -> course.getSupportFragmentManager().findFragmentByTag("FragmentTestDashboard") != null
                && ((ViewGroup) course.findViewById(R.id.test_result_layout)).getChildCount() == 2
                && course.getProgressBar().getVisibility() != View.VISIBLE, 30);
        return course;
    }

    /** Row 0 (practice) or 1 (timed) of the dashboard. */
    private static View dashRow(CourseContentActivity course, int row) {
        // Returns null for an index past the layout's child count.
        return ((ViewGroup) course.findViewById(R.id.test_result_layout)).getChildAt(row);
    }

    private static String text(View root, int id) {
        // Throws if the id is missing from root or its view is not a TextView, which fails the
        // calling test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Number of the user's tests of a type and status under the node, read from the user database itself. */
    private static int stored(String type, String status) throws Exception {
        // Counts by scanning every document of the selected sitting's user database, so expected
        // values follow whatever the seed and earlier steps have stored.
        int count = 0;
        Database db = IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name());
        for (Iterator<QueryRow> it = db.createAllDocumentsQuery().run(); it.hasNext(); ) {
            Map<String, Object> doc = it.next().getDocument().getProperties();
            // equals is called on the arguments, so a document lacking any of the three properties
            // simply does not match; for example, the seed's one submitted practice test makes
            // stored("practice", "submitted") at least 1.
            if (type.equals(doc.get("test_type")) && status.equals(doc.get("test_status")) && NODE.equals(doc.get("parent_ID"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void dashboardShowsPracticeAndTimedWithCountsAndSliderCappedAtCourseMaximum() throws Exception {
        // Opens only the course, so the sitting can be changed before the dashboard reads it.
        CourseContentActivity course = AppFlow.openCourse();
        // this course allows at most 2 questions a test (the node has 3)
        Document sitting = IxvaVikApplication.getDatabase("sitting").getDocument(IxvaVikApplication.getModel().getSelectedSitting().get_id());
        // Copies the properties into a mutable map, sets the cap as the string "2" and saves a new
        // revision of the sitting document.
        Map<String, Object> props = new HashMap<>(sitting.getProperties());
        props.put("max_test_questions", "2");
        sitting.putProperties(props);
        // The model gets a Sitting built from the updated document; without this the dashboard
        // would still read the old cap.
        IxvaVikApplication.getModel().setSelectedSitting(new Sitting(sitting));
        openDashboard(course);

        String[] titles = {"Practice test", "Timed test"};
        String[] types = {"practice", "timed"};
        int[] descriptions = {R.string.practice_test_text, R.string.timed_test_text};
        // Both rows are checked the same way, with counts read from the database rather than
        // fixed, so the checks hold for any seed.
        for (int i = 0; i < 2; i++) {
            View row = dashRow(course, i);
            assertEquals(titles[i], text(row, R.id.dashboard_item_title));
            assertEquals(course.getString(descriptions[i]), text(row, R.id.dashboard_item_text));
            int submitted = stored(types[i], "submitted");
            int drafts = stored(types[i], "draft");
            // The completed and unsubmitted blocks are shown only for a count above zero, yet
            // their value text is asserted in both cases.
            assertEquals(submitted > 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.dashboard_layout_completed).getVisibility());
            assertEquals(drafts > 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.dashboard_layout_unsubmitted).getVisibility());
            assertEquals(String.valueOf(submitted), text(row, R.id.dashboard_item_value_completed));
            assertEquals(String.valueOf(drafts), text(row, R.id.dashboard_item_value_unsubmitted));
            assertEquals("At most 2 questions", text(row, R.id.dashboard_item_label_maxquestions));
            assertEquals(View.VISIBLE, row.findViewById(R.id.dashboard_item_label_maxquestions).getVisibility());
            SeekBar slider = row.findViewById(R.id.dashboard_item_questions_seekbar);
            // The slider's maximum is the cap of 2, not the node's 3 questions; the label shows
            // chosen of available, so progress 2 reads "2 of 3 questions".
            assertEquals(2, slider.getMax());
            assertEquals("0 of 3 questions", text(row, R.id.dashboard_item_label_setquestions));
            slider.setProgress(2);
            assertEquals("2 of 3 questions", text(row, R.id.dashboard_item_label_setquestions));
        }
        // the seed holds a submitted practice test and a timed draft
        assertTrue(stored("practice", "submitted") >= 1 && stored("timed", "draft") >= 1);

        // no test starts with no questions chosen
        SeekBar practice = dashRow(course, 0).findViewById(R.id.dashboard_item_questions_seekbar);
        // With zero chosen, the Start tap must not add a quiz fragment.
        practice.setProgress(0);
        dashRow(course, 0).findViewById(R.id.dashboard_item_start_test).performClick();
        // Its condition is already true, so it serves only as a pause before the check.
        AppFlow.waitFor(() -> true, 1);
        assertNull(course.getSupportFragmentManager().findFragmentByTag("FragmentQuiz"));

        // a row of a type with no description string of its own shows the row's descriptive text
        FragmentTestDashboard.TestData hurdle = new FragmentTestDashboard.TestData(0, 0);
        hurdle.setTestType("hurdle");
        hurdle.setNodeId(NODE);
        hurdle.setDescriptiveText("Pass it to go on.");
        ((FragmentTestDashboard) course.getSupportFragmentManager().findFragmentByTag("FragmentTestDashboard"))
                .testDataFetched(Arrays.asList(hurdle));
        assertEquals("Pass it to go on.", text(dashRow(course, 0), R.id.dashboard_item_text));
    }

    /**
     * rows is a lower bound, so rows left by other steps do not fail the wait; loading must also
     * have ended.
     */
    private static ListView list(CourseContentActivity course, int id, int rows) throws Exception {
        AppFlow.waitFor(() -> course.findViewById(id) != null && ((ListView) course.findViewById(id)).getAdapter() != null
                && ((ListView) course.findViewById(id)).getAdapter().getCount() >= rows
                && course.getProgressBar().getVisibility() != View.VISIBLE, 30);
        return course.findViewById(id);
    }

    /** Row i of a list as its adapter draws it (the screen is too small to lay out every row). */
    private static View item(ListView list, int i) {
        // Asks the adapter for a fresh view with no convertView, so it works for rows the ListView
        // never laid out.
        return list.getAdapter().getView(i, null, list);
    }

    private static void click(ListView list, int position) {
        // Calls the list's item-click listener directly with the position and the adapter's id,
        // skipping touch handling.
        list.performItemClick(item(list, position), position, list.getItemIdAtPosition(position));
    }

    private static String background(View view) {
        // The resource entry name the background was inflated from, such as "circle_green"; the
        // shadow yields that id only for drawables created from a resource.
        return view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
    }

    /** The quiz screen once its questions are loaded. */
    private static FragmentQuiz awaitQuiz(CourseContentActivity course) throws Exception {
        // The quiz is ready only when its fragment, its ViewPager, at least one page in the
        // pager's adapter and a hidden progress bar are all in place.
        AppFlow.waitFor(() -> course.getSupportFragmentManager().findFragmentByTag("FragmentQuiz") != null
                && course.findViewById(R.id.quiz_viewpager) != null
                && ((ViewPager) course.findViewById(R.id.quiz_viewpager)).getAdapter().getCount() > 0
                && course.getProgressBar().getVisibility() != View.VISIBLE, 30);
        return (FragmentQuiz) course.getSupportFragmentManager().findFragmentByTag("FragmentQuiz");
    }

    /** The page of question i (0-based) of the quiz screen, shown by tapping its tab. */
    private static View page(CourseContentActivity course, FragmentQuiz quiz, int i) throws Exception {
        // The sliding tabs view keeps its tab strip as child 0, and tab i of that strip selects
        // page i.
        ViewGroup strip = (ViewGroup) ((ViewGroup) course.findViewById(R.id.quiz_sliding_tabs)).getChildAt(0);
        strip.getChildAt(i).performClick();
        // FragmentPagerAdapter names each page fragment "android:switcher:" plus the pager id and
        // position, and creates pages lazily, so the helper waits for the fragment and its view.
        String tag = "android:switcher:" + R.id.quiz_viewpager + ":" + i;
        AppFlow.waitFor(() -> quiz.getChildFragmentManager().findFragmentByTag(tag) != null
                && quiz.getChildFragmentManager().findFragmentByTag(tag).getView() != null, 10);
        return quiz.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private static Quiz current() {
        // Read from the model on each call, so after a test is resumed the helpers below see the
        // resumed quiz.
        return IxvaVikApplication.getModel().getCurrentQuiz();
    }

    @Test
    public void submittedTestIsListedAndItsTranscriptReviewsQuestionsWhoseImageZooms() throws Exception {
        CourseContentActivity course = openDashboard();
        // The practice row's completed block opens the list of submitted tests.
        dashRow(course, 0).findViewById(R.id.dashboard_layout_completed).performClick();
        ListView history = list(course, R.id.test_results_holder, stored("practice", "submitted"));
        assertEquals("Completed tests", course.getSupportActionBar().getTitle().toString());
        // newest first: the seed's test of 2024-05-02 is the last row
        int seed = history.getAdapter().getCount() - 1;
        View row = item(history, seed);
        assertEquals("50%", text(row, R.id.layout_test_history_list_item_test_score));
        assertEquals("Review", text(row, R.id.layout_test_history_list_item_action));
        assertTrue(text(row, R.id.layout_test_history_list_item_date_started).contains("2024"));

        click(history, seed);
        ListView transcript = list(course, R.id.result_list, 2);
        // The root view lets text() find the score labels anywhere on the transcript screen.
        View screen = course.findViewById(R.id.result_score_label).getRootView();
        assertEquals("Score: 50%", text(screen, R.id.result_score_label));
        assertEquals("2", text(screen, R.id.result_total_qs_value));
        assertEquals("2", text(screen, R.id.result_answered_value));
        assertEquals("1", text(screen, R.id.result_correct_value));
        // 40.5 s + 60.25 s on the two questions
        assertEquals("Average time per question: 50 s", text(screen, R.id.result_average_label));
        assertEquals("Total time: " + Utils.getDurationString(100), text(screen, R.id.result_total_time_label));
        assertEquals("1", text(item(transcript, 0), R.id.result_question_number));
        // Green for the correct first question and red for the wrong second, matching 1 correct of
        // 2 and a score of 50%.
        assertEquals("circle_green", background(item(transcript, 0).findViewById(R.id.result_question_number)));
        assertEquals("circle_red", background(item(transcript, 1).findViewById(R.id.result_question_number)));
        assertEquals(Utils.getTimeInQuizFormat(60.25).toString(), text(item(transcript, 1), R.id.result_question_time));
        assertTrue(text(item(transcript, 1), R.id.result_question_title).contains("1 / 2 = ____"));

        // review the fill-in question: its saved answer is shown, locked, with the right answer
        click(transcript, 1);
        FragmentQuiz review = awaitQuiz(course);
        assertEquals(1, ((ViewPager) course.findViewById(R.id.quiz_viewpager)).getCurrentItem());
        View fill = page(course, review, 1);
        assertEquals("0.4", text(fill, R.id.fill_in_the_blank));
        // The saved fill-in answer is shown but can no longer take focus, so it cannot be edited.
        assertTrue(!fill.findViewById(R.id.fill_in_the_blank).isFocusable());
        assertEquals("Correct answer: 0.5", text(fill, R.id.answer_explanation_text));
        assertEquals(View.VISIBLE, fill.findViewById(R.id.answer_explanation_holder).getVisibility());

        // a submitted test ignores taps on answers and offers no Finish; Ask a question opens a query about it
        View choice = page(course, review, 0);
        assertEquals(View.GONE, choice.findViewById(R.id.id_finish_button).getVisibility());
        choice.findViewById(R.id.id_help_button).performClick();
        Intent help = shadowOf(course).getNextStartedActivity();
        assertEquals(HelpdeskTicketSubmitQueryActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("Q-ALG-001", help.getStringExtra("QuestionID"));
        ((ViewGroup) choice.findViewById(R.id.answer_holder)).getChildAt(0).performClick();
        assertEquals(1, current().getPortalItemQuizData().getQuestionsMap().get("q_mc_1").getMultiple_choice_answer_index());
        ImageViewWithBitmapCache image = choice.findViewById(R.id.question_image);
        // The image loads in the background; clicking before its bitmap is cached would test
        // nothing.
        AppFlow.waitFor(() -> image.getCachedBitmap() != null, 10);
        image.performClick();
        Intent zoom = shadowOf(course).getNextStartedActivity();
        assertEquals(ZoomedImageActivity.class.getName(), zoom.getComponent().getClassName());
        // The zoomed bitmap is handed over through the model as the same instance, not through the
        // intent.
        assertSame(image.getCachedBitmap(), IxvaVikApplication.getModel().getBitmapForZooming());
        // Starting the activity from the captured intent checks that it finds its bitmap and stays
        // open.
        ZoomedImageActivity zoomed = Robolectric.buildActivity(ZoomedImageActivity.class, zoom).setup().get();
        assertTrue(!zoomed.isFinishing());
    }

    /** Starts the test of a dashboard row with the given number of questions and returns the quiz screen. */
    private static FragmentQuiz start(CourseContentActivity course, int row, int questions) throws Exception {
        ((SeekBar) dashRow(course, row).findViewById(R.id.dashboard_item_questions_seekbar)).setProgress(questions);
        // The slider must be set first, since Start with no questions chosen opens nothing.
        dashRow(course, row).findViewById(R.id.dashboard_item_start_test).performClick();
        return awaitQuiz(course);
    }

    /** The quiz's question ids in tab order. */
    private static List<String> questionIds() {
        // Follows the order of current().getQuestions(), which the tab helpers index into.
        List<String> ids = new ArrayList<>();
        for (Question question : current().getQuestions()) {
            ids.add(question.getQuestion_id());
        }
        return ids;
    }

    private static Question answer(String id) {
        // The question object in the current quiz's data that holds the user's answer, result and
        // view time; null for an id that is not in the quiz.
        return current().getPortalItemQuizData().getQuestionsMap().get(id);
    }

    private static String drawable(View view) {
        // Same as background(), but for the image an ImageView shows, such as a bookmark star.
        return view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
    }

    private static Document userDoc(String id) throws Exception {
        // getExistingDocument gives null for an id not yet stored, so a wait on a missing document
        // fails by exception rather than by false.
        return IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting().getUserData_database_name())
                .getExistingDocument(id);
    }

    /** The user's document as the server holds it, or "" while it is not there. */
    private static String serverDoc(String id) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.BASE + "/user_alice_maths_101/" + id).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pass".getBytes("UTF-8")));
        // Any status other than 200 becomes "", so a contains() check in a wait just stays false
        // until sync has pushed the document.
        if (connection.getResponseCode() != 200) {
            return "";
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole response body as a single token.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Stores a new document of the user's on the server, as another device's sync would. */
    private static void putServerDoc(String json) throws Exception {
        // A random id makes every call create a new document, which is why 201 Created is
        // expected.
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.BASE + "/user_alice_maths_101/"
                + UUID.randomUUID()).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice-pass".getBytes("UTF-8")));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(201, connection.getResponseCode());
    }

    /** Every stylesheet and font that the question HTML names resolves, against its base URL, to an asset. */
    private static void assertAssetsExist(ShadowWebView.LoadDataWithBaseURL page) throws Exception {
        // Relative references in the HTML resolve against this base, so it must be the asset root.
        assertEquals("file:///android_asset/", page.baseUrl);
        // Captures the quoted value after href= or url(, the forms used for stylesheets and fonts.
        Matcher refs = Pattern.compile("(?:href=|url\\()['\"]([^'\"]+)['\"]").matcher(page.data);
        int found = 0;
        while (refs.find()) {
            // "file:x" without a slash is relative to the base, as a WebView resolves it
            String path = refs.group(1).replaceFirst("^file:(///android_asset/)?", "");
            // open throws when no asset has that path, which fails the test.
            RuntimeEnvironment.getApplication().getAssets().open(path).close();
            found++;
        }
        // Exactly two references must be found, so HTML that lost them cannot pass vacuously.
        assertEquals(2, found);
    }

    /** Opens a screen (tag) with the background loads held back, runs between, then lets the held loads finish. */
    private static void holdLoads(CourseContentActivity course, Runnable open, String tag, Runnable between) throws Exception {
        // Every AsyncTask started while the override is in place lands in held instead of running,
        // so the screen stays in its loading state.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        open.run();
        // Waits until the fragment is added and at least one load is held; only then does between
        // act on a screen that is still loading.
        AppFlow.waitFor(() -> course.getSupportFragmentManager().findFragmentByTag(tag) != null && !held.isEmpty(), 10);
        between.run();
        // Drains the main looper so that the back press and its fragment transactions finish
        // before the held loads deliver.
        shadowOf(Looper.getMainLooper()).idle();
        // The default executor is restored first, so tasks the held runnables start run normally;
        // the held loads then finish after their screen was left, in the order they were queued.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (int i = 0; i < held.size(); i++) {
            held.get(i).run();
        }
    }

    @Test
    public void screensLeftWhileLoadingOrFailingToLoadGoBack() throws Exception {
        CourseContentActivity course = openDashboard();
        // Row 0 is the practice test; its Start view is captured once for the first held open.
        View start = dashRow(course, 0).findViewById(R.id.dashboard_item_start_test);
        ((SeekBar) dashRow(course, 0).findViewById(R.id.dashboard_item_questions_seekbar)).setProgress(2);
        // Back before the quiz, the completed tests or a transcript has loaded
        holdLoads(course, start::performClick, "FragmentQuiz", course::onBackPressed);
        // After each Back the dashboard must show again with both rows and no progress bar.
        awaitDashboard(course);
        holdLoads(course, dashRow(course, 0).findViewById(R.id.dashboard_layout_completed)::performClick,
                "FragmentQuizHistory", course::onBackPressed);
        awaitDashboard(course);
        dashRow(course, 0).findViewById(R.id.dashboard_layout_completed).performClick();
        ListView history = list(course, R.id.test_results_holder, 1);
        holdLoads(course, () -> click(history, 0), "FragmentQuizTranscript", course::onBackPressed);
        // Back from a transcript still loading must return to the completed-tests list, and a
        // second Back returns to the dashboard.
        list(course, R.id.test_results_holder, 1);
        course.onBackPressed();
        awaitDashboard(course);

        // the user database cannot be opened while the quiz or the completed tests load
        Sitting sitting = IxvaVikApplication.getModel().getSelectedSitting();
        String userDb = sitting.getUserData_database_name();
        File dir = IxvaVikApplication.getDatabase(userDb).getManager().getDirectory();
        // Puts an empty file named unreadable.cblite2 in the database manager's directory, then
        // points the sitting at the name unreadable for each open.
        assertTrue(new File(dir, "unreadable.cblite2").createNewFile());
        for (int open : new int[] {R.id.dashboard_item_start_test, R.id.dashboard_layout_completed}) {
            ((SeekBar) dashRow(course, 0).findViewById(R.id.dashboard_item_questions_seekbar)).setProgress(2);
            sitting.setUserData_database_name("unreadable");
            // Nothing is done between opening and loading; the failed load itself must lead back.
            holdLoads(course, dashRow(course, 0).findViewById(open)::performClick,
                    open == R.id.dashboard_item_start_test ? "FragmentQuiz" : "FragmentQuizHistory", () -> { });
            // The real name is restored before waiting, since the dashboard reloads from the
            // sitting's database.
            sitting.setUserData_database_name(userDb);
            awaitDashboard(course);
        }
    }

    @Test
    public void practiceTestIsAnsweredChangedFlaggedAndFinishedAsSubmittedOnTheServer() throws Exception {
        CourseContentActivity course = openDashboard();
        // Asks for 3 questions, more than the configuration lists.
        FragmentQuiz quiz = start(course, 0, 3);
        // the practice configuration lists its questions: they are drawn (q_mc_2 of the node is not), capped by the pool
        assertEquals(new HashSet<>(Arrays.asList("q_mc_1", "q_fib_1")), new HashSet<>(questionIds()));
        assertEquals("Practice Test", course.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, quiz.getView().findViewById(R.id.timer_layout).getVisibility());
        // Starting a test already stores a draft document under the quiz's id, with its
        // configuration and node.
        String id = current().getID();
        Document draft = userDoc(id);
        assertEquals("draft", draft.getProperty("test_status"));
        assertEquals("res_test_practice", draft.getProperty("test_configurationID"));
        assertEquals(NODE, draft.getProperty("parent_ID"));

        // multiple choice: a wrong answer, then changed (this test allows it) to the right one
        int mcTab = questionIds().indexOf("q_mc_1");
        View mc = page(course, quiz, mcTab);
        ViewGroup answers = mc.findViewById(R.id.answer_holder);
        // In a practice test each tap judges the choice at once: red for wrong, then green for the
        // right one, with the old choice cleared.
        answers.getChildAt(0).performClick();
        assertEquals(Boolean.FALSE, answer("q_mc_1").getAnswer_result());
        assertEquals("circle_red", background(answers.getChildAt(0).findViewById(R.id.question_number)));
        answers.getChildAt(1).performClick();
        assertEquals(1, answer("q_mc_1").getMultiple_choice_answer_index());
        assertEquals(Boolean.TRUE, answer("q_mc_1").getAnswer_result());
        assertEquals("circle_green", background(answers.getChildAt(1).findViewById(R.id.question_number)));
        assertEquals("circle_clear", background(answers.getChildAt(0).findViewById(R.id.question_number)));
        assertEquals(View.VISIBLE, mc.findViewById(R.id.answer_explanation_holder).getVisibility());
        // The question title WebView's HTML must name its stylesheet and font as assets that
        // exist.
        assertAssetsExist(shadowOf((WebView) mc.findViewById(R.id.question_title)).getLastLoadDataWithBaseURL());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) course.findViewById(R.id.quiz_sliding_tabs)).getChildAt(0);
        // The tab of a correctly answered question turns green.
        assertEquals(course.getColor(R.color.green), ((TextView) tabs.getChildAt(mcTab)).getCurrentTextColor());
        // flag: the seed's active bookmark of q_mc_1 is switched off and on again
        View star = mc.findViewById(R.id.bookmark_image_id);
        // Each bookmark is a user document with id "bm_" plus the question id, and each star tap
        // flips its active property.
        assertEquals("bookmark_star_bright_large", drawable(star));
        star.performClick();
        assertEquals(false, userDoc("bm_q_mc_1").getProperty("active"));
        assertEquals("bookmark_star_grey_large", drawable(star));
        star.performClick();
        assertEquals(true, userDoc("bm_q_mc_1").getProperty("active"));

        // fill in the blank; flag it and unflag it again (its seed bookmark is inactive)
        View fill = page(course, quiz, questionIds().indexOf("q_fib_1"));
        ((EditText) fill.findViewById(R.id.fill_in_the_blank)).setText(" 0.50 ");
        // The saved answer is trimmed to "0.50" and judged correct against the expected 0.5.
        fill.findViewById(R.id.save_button).performClick();
        assertEquals(Boolean.TRUE, answer("q_fib_1").getAnswer_result());
        assertEquals("0.50", answer("q_fib_1").getAnswer_fill());
        assertEquals(course.getColor(R.color.green), ((EditText) fill.findViewById(R.id.fill_in_the_blank)).getCurrentTextColor());
        assertEquals("bookmark_star_grey_large", drawable(fill.findViewById(R.id.bookmark_image_id)));
        fill.findViewById(R.id.bookmark_image_id).performClick();
        assertEquals(true, userDoc("bm_q_fib_1").getProperty("active"));
        fill.findViewById(R.id.bookmark_image_id).performClick();
        assertEquals(false, userDoc("bm_q_fib_1").getProperty("active"));

        // Finish opens the transcript at once; the document becomes submitted with score 100 and
        // an end time.
        fill.findViewById(R.id.id_finish_button).performClick();
        ListView transcript = list(course, R.id.result_list, 2);
        assertEquals("Score: 100%", text(course.findViewById(R.id.result_score_label).getRootView(), R.id.result_score_label));
        assertEquals("2", text(course.findViewById(R.id.result_correct_value).getRootView(), R.id.result_correct_value));
        AppFlow.waitFor(() -> "submitted".equals(userDoc(id).getProperty("test_status")), 30);
        assertEquals(100, userDoc(id).getProperty("score"));
        assertNotNull(userDoc(id).getProperty("end_time"));
        // The server copy is awaited separately because the document reaches the server only
        // through sync, after the local save.
        AppFlow.waitFor(() -> serverDoc(id).contains("\"test_status\":\"submitted\""), 30);
        assertTrue(serverDoc(id).contains("\"answer_fill\":\"0.50\""));
        // Both bookmark states, as last toggled, must also reach the server.
        AppFlow.waitFor(() -> serverDoc("bm_q_fib_1").contains("\"active\":false") && serverDoc("bm_q_mc_1").contains("\"active\":true"), 30);
        assertEquals(2, transcript.getAdapter().getCount());
    }

    @Test
    public void timedTestTimesEachQuestionAndIsResumedAsDraftFromHistory() throws Exception {
        CourseContentActivity course = openDashboard();
        // Counts taken before the test acts, so later checks compare against them rather than
        // against fixed numbers.
        int drafts = stored("timed", "draft");
        // a timed test submitted on another device reaches the shown dashboard through the sync
        int submitted = stored("timed", "submitted");
        putServerDoc("{\"test_type\":\"timed\",\"device\":\"Android\",\"parent_ID\":\"" + NODE + "\",\"test_status\":\"submitted\","
                + "\"start_time\":\"2024-06-01T10:00:00\",\"end_time\":\"2024-06-01T10:01:00\",\"score\":100,\"test_name\":\"\","
                + "\"questions\":[{\"question_id\":\"q_mc_2\",\"sort_order\":0,\"view_duration\":60,\"answer_time\":\"2024-06-01T10:01:00\","
                + "\"answer_index\":2,\"answer_result\":true}]}");
        // The completed count on the already shown dashboard must rise by one once sync brings the
        // new document in, without the dashboard being reopened.
        AppFlow.waitFor(() -> String.valueOf(submitted + 1).equals(text(dashRow(course, 1), R.id.dashboard_item_value_completed)), 30);
        // Starts the timed row with 2 questions.
        FragmentQuiz quiz = start(course, 1, 2);
        // the timed configuration names the node: 2 different questions of its 3
        List<String> ids = questionIds();
        assertEquals(2, new HashSet<>(ids).size());
        assertTrue(Arrays.asList("q_mc_1", "q_mc_2", "q_fib_1").containsAll(ids));
        assertEquals("res_test_timed", userDoc(current().getID()).getProperty("test_configurationID"));
        assertEquals(View.VISIBLE, quiz.getView().findViewById(R.id.timer_test).getVisibility());
        assertEquals(View.VISIBLE, quiz.getView().findViewById(R.id.timer_question).getVisibility());

        // 5 s on the first question, 3 s on the second, then 2 s more on the first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        page(course, quiz, 1);
        // The time spent on a page is recorded when its tab is left, so the first question now
        // holds 5 s.
        assertEquals(5.0, answer(ids.get(0)).getView_duration(), 0.1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page(course, quiz, 0);
        assertEquals(3.0, answer(ids.get(1)).getView_duration(), 0.1);
        // The test is back on the first question, which adds 2 s more to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // a multiple-choice answer cannot be changed in a timed test, and its result is not shown yet
        String mcId = ids.get(0).startsWith("q_mc") ? ids.get(0) : ids.get(1);
        ViewGroup answers = page(course, quiz, ids.indexOf(mcId)).findViewById(R.id.answer_holder);
        // Only the first choice counts in a timed test: index 0 stays saved, and it shows grey
        // rather than right or wrong.
        answers.getChildAt(0).performClick();
        answers.getChildAt(1).performClick();
        assertEquals(0, answer(mcId).getMultiple_choice_answer_index());
        assertEquals("circle_grey", background(answers.getChildAt(0).findViewById(R.id.question_number)));
        // No time passes on these taps, so the durations stay put; going back to page 0 leaves the
        // first question showing when the test is closed.
        if (ids.indexOf(mcId) == 1) {
            page(course, quiz, 0);
        }

        // Close, confirmed, keeps it as a draft with its times and answer
        String id = current().getID();
        // Close asks for confirmation, and its positive button keeps the test as a draft.
        shadowOf(course).clickMenuItem(R.id.menu_item_close);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitDashboard(course);
        // The stored questions are maps, so the saved choice is found by its map string
        // "answer_index=0".
        AppFlow.waitFor(() -> ((List<?>) userDoc(id).getProperty("questions")).toString().contains("answer_index=0"), 30);
        Document draft = userDoc(id);
        assertEquals("draft", draft.getProperty("test_status"));
        for (Object question : (List<?>) draft.getProperty("questions")) {
            Map<?, ?> stored = (Map<?, ?>) question;
            // The first question holds 5 + 2 = 7 s and the second 3 s.
            assertEquals(stored.get("question_id").equals(ids.get(0)) ? 7.0 : 3.0, ((Number) stored.get("view_duration")).doubleValue(), 0.1);
        }
        // The dashboard's unsubmitted count has risen by one.
        assertEquals(String.valueOf(drafts + 1), text(dashRow(course, 1), R.id.dashboard_item_value_unsubmitted));

        // the unsubmitted tests list it first; tapping it resumes the same test with its answer
        dashRow(course, 1).findViewById(R.id.dashboard_layout_unsubmitted).performClick();
        // The unsubmitted list is newest first, so the closed test is row 0, shown as Started with
        // a Finish action.
        ListView history = list(course, R.id.test_results_holder, drafts + 1);
        assertEquals("Unsubmitted tests", course.getSupportActionBar().getTitle().toString());
        assertEquals("Started", text(item(history, 0), R.id.layout_test_history_list_item_test_score));
        assertEquals("Finish", text(item(history, 0), R.id.layout_test_history_list_item_action));
        click(history, 0);
        FragmentQuiz resumed = awaitQuiz(course);
        // Resuming reopens the same test with the same question order and the saved choice, still
        // grey.
        assertEquals(id, current().getID());
        assertEquals(ids, questionIds());
        assertEquals(0, answer(mcId).getMultiple_choice_answer_index());
        answers = page(course, resumed, ids.indexOf(mcId)).findViewById(R.id.answer_holder);
        assertEquals("circle_grey", background(answers.getChildAt(0).findViewById(R.id.question_number)));
    }

    @Test
    public void timedTestKeepsQuestionTimesAcrossARotation() throws Exception {
        CourseContentActivity course = openDashboard();
        FragmentQuiz quiz = start(course, 1, 2);
        List<String> ids = questionIds();
        // 5 s on the first question, rotated, 2 s more; then 3 s on the second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // recreate rebuilds the activity as a rotation does.
        course.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The new activity is taken from the same fragment object, so the test relies on the quiz
        // fragment surviving the recreate.
        CourseContentActivity rotated = (CourseContentActivity) quiz.getActivity();
        page(rotated, quiz, 1);
        // 5 s before the rotation plus 2 s after it gives 7 s, so the running time was carried
        // across the recreate.
        assertEquals(7.0, answer(ids.get(0)).getView_duration(), 0.1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        page(rotated, quiz, 0);
        // Timing goes on after the rotation: the second question gets its 3 s.
        assertEquals(3.0, answer(ids.get(1)).getView_duration(), 0.1);
    }
}
