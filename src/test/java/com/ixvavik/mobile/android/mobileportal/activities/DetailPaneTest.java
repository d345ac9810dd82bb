package com.ixvavik.mobile.android.mobileportal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources;
import com.ixvavik.mobile.android.mobileportal.model.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The detail pane's pie chart, progress bar and scorecard on a tablet, drawn from the user's progress and test
 * documents (replicated from the stub server) and redrawn when they change there.
 */
@RunWith(AppTestRunner.class)
public class DetailPaneTest {

    /** The shown views with the id below the root, in layout order. */
    static List<View> views(View view, int id) {
        List<View> out = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && view.getId() == id) {
            out.add(view);
        }
        for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
                && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(views(((ViewGroup) view).getChildAt(i), id));
        }
        return out;
    }

    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        for (View view : views(root, id)) {
            out.add(((TextView) view).getText().toString());
        }
        return out;
    }

    /** The progress bar's texts in a holder of the pane. */
    static String progress(View holder) {
        return texts(holder, R.id.progress_text_correct) + " " + texts(holder, R.id.progress_text_answered);
    }

    /** The scorecard: its node, progress texts, ticked status and test rows (type, tests taken, average score). */
    static String scorecard(CourseContentActivity course) {
        View holder = course.findViewById(R.id.scorecard_content_holder);
        List<String> types = texts(holder, R.id.scorecardtest_type);
        List<String> taken = texts(holder, R.id.scorecardtest_numtests_value);
        List<String> scores = texts(holder, R.id.scorecardtest_avscore_value);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            rows.add(types.get(i) + " " + taken.get(i) + " " + scores.get(i));
        }
        Collections.sort(rows);
        List<String> ticked = new ArrayList<>();
        for (View tick : views(holder, R.id.scorecardsummary_tick)) {
            if (((CheckBox) tick).isChecked()) {
                ticked.addAll(texts((View) tick.getParent(), R.id.scorecardsummary_status));
            }
        }
        return texts(holder, R.id.diagnostics_header_title) + " " + progress(holder) + " " + ticked + " " + rows;
    }

    /** The slices the chart page gets from the pie chart's bridge: "name: status color". */
    static List<String> slices(CourseContentActivity course) throws Exception {
        WebView chart = course.findViewById(R.id.piechart_webview);
        FragmentMasterListResources.PiechartBridge bridge =
                (FragmentMasterListResources.PiechartBridge) shadowOf(chart).getJavascriptInterface("Android");
        JSONArray data = new JSONArray(bridge.getData());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject slice = data.getJSONObject(i);
            out.add(slice.getString("name") + ": " + slice.getString("status") + " " + slice.getString("color"));
        }
        return out;
    }

    static boolean chartLoaded(CourseContentActivity course) {
        WebView chart = course.findViewById(R.id.piechart_webview);
        return chart != null && chart.isShown()
                && "file:///android_asset/piechart.html".equals(shadowOf(chart).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
    public void chartProgressBarAndScorecardFollowTheUsersDocuments() throws Exception {
        CourseContentActivity course = BookmarkDetailsTest.openLoadedCourse();
        // the course's pane: the chart of its lessons (Geometry has no progress yet) and the scorecard of the lessons
        // with progress, with alice's tests of Algebra (a submitted practice test, a timed draft)
        AppFlow.waitFor(() -> chartLoaded(course) && !texts(course.findViewById(R.id.scorecard_content_holder),
                R.id.scorecardtest_type).isEmpty(), 30);
        assertEquals("[Study session 1: Algebra: Weak #e53935, Study session 2: Geometry: Not started #9e9e9e]",
                slices(course).toString());
        assertEquals("[Algebra] [Correct (3/4)] [Answered (4/3)] [In progress] [practice 1 50, timed 1 0]",
                scorecard(course));

        // Algebra's pane: its progress bar over its three questions
        CourseContentTest.open(course, 1, "Algebra");
        View bar = course.findViewById(R.id.progressbar_content_holder);
        AppFlow.waitFor(() -> bar.isShown() && "[Correct (3/4)] [Answered (4/3)]".equals(progress(bar)), 30);

        // on the server: Algebra's progress becomes 1 correct of 2 answered (strong), and a timed test is submitted
        JSONObject original = new JSONObject(AppFlow.serverRequest("GET", "user_alice_maths_101/pg_node_algebra", null));
        JSONObject changed = new JSONObject(original.toString()).put("answered_questions", 2).put("correct_answers", 1)
                .put("overall_progress_band", 2);
        String rev = AppFlow.serverRequest("PUT", "user_alice_maths_101/pg_node_algebra", changed.toString());
        JSONArray answers = new JSONArray();
        for (int i = 0; i < 5; i++) {
            answers.put(new JSONObject().put("question_id", "q_" + i).put("sort_order", i).put("view_duration", 10.5)
                    .put("answer_index", 0).put("answer_result", i > 0));
        }
        String quiz = AppFlow.serverRequest("PUT", "user_alice_maths_101/test_timed_pane", new JSONObject()
                .put("test_type", "timed").put("device", "Android").put("parent_ID", "node_algebra")
                .put("parent_type", "structural_node").put("start_time", "2024-05-04T10:00:00")
                .put("test_status", "submitted").put("score", 80).put("test_name", "Algebra timed test")
                .put("test_configurationID", "res_test_timed").put("questions", answers).toString());
        assertTrue(rev + quiz, rev.contains("\"ok\":true") && quiz.contains("\"ok\":true"));
        try {
            AppFlow.waitFor(() -> "[Correct (1/2)] [Answered (2/3)]".equals(progress(bar)), 60);

            CourseContentTest.open(course, 0, "Maths 101");
            AppFlow.waitFor(() -> chartLoaded(course) && scorecard(course).contains("timed 2"), 30);
            assertEquals("[Study session 1: Algebra: Strong #43a047, Study session 2: Geometry: Not started #9e9e9e]",
                    slices(course).toString());
            assertEquals("[Algebra] [Correct (1/2)] [Answered (2/3)] [Completed] [practice 1 50, timed 2 40]",
                    scorecard(course));
        } finally {
            AppFlow.serverRequest("PUT", "user_alice_maths_101/pg_node_algebra", original
                    .put("_rev", new JSONObject(rev).getString("rev")).toString());
            AppFlow.serverRequest("DELETE", "user_alice_maths_101/test_timed_pane?rev="
                    + new JSONObject(quiz).getString("rev"), null);
        }
    }

    /** A pane recreated while its user-data query runs doesn't get the answer meant for the old one. */
    @Test
    public void userDataResultsGoToThePaneThatAskedForThem() throws Exception {
        BookmarkDetailsTest.openLoadedCourse();
        Model model = IxvaVikApplication.getModel();
        List<String> asked = new ArrayList<>();
        List<String> later = new ArrayList<>();
        model.setUserDataQueryResultListener(asked::add);
        model.queryUserData("test");
        model.setUserDataQueryResultListener(later::add);
        AppFlow.waitFor(() -> !asked.isEmpty(), 30);
        assertEquals("[test] []", asked + " " + later);
    }
}
