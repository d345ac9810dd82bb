package com.ixvavik.mobile.android.mobileportal.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Screen;
import com.ixvavik.mobile.android.mobileportal.model.Model;
import com.ixvavik.mobile.android.mobileportal.views.ImageViewWithBitmapCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


import java.util.ArrayList;
import java.util.List;

/** Bookmarked questions: opened from the course's bookmark list, the star toggle, the help button. */
@RunWith(AppTestRunner.class)
public class BookmarkDetailsTest {

    /** The row of a list whose view with the given id shows the text; -1 when none does. */
    static int row(ListView list, int id, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.contentEquals(((TextView) row.findViewById(id)).getText())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a row of a list: the list's item click, with the row's view as the adapter makes it. */
    static void tapRow(ListView list, int position) {
        assertTrue(position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Opens Maths 101 and waits until the sync service has loaded it into the model (nodes and the user's records). */
    static CourseContentActivity openLoadedCourse() throws Exception {
        CourseContentActivity course = AppFlow.openCourse();
        Model model = IxvaVikApplication.getModel();
        AppFlow.waitFor(() -> model.isFullyLoaded() && model.getNotifications() != null
                && model.getHelpdeskTickets() != null && model.getBookmarkedItems() != null, 60);
        return course;
    }

    /** Taps the course screen's Refresh item, which redraws the detail pane (with its helpdesk and bookmark lists). */
    static void refreshDetail(CourseContentActivity course) {
        Toolbar bar = course.findViewById(R.id.action_bar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_item_refresh, 0));
    }

    /** The drawable the bookmark star shows. */
    static String star(BookmarkDetailsActivity details) {
        ImageView star = details.findViewById(R.id.bookmark_image_id);
        return details.getResources().getResourceEntryName(shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    /** The user's document as the stub server holds it; null while it is not there. */
    static JSONObject serverDoc(String id) throws Exception {
        String body = AppFlow.serverRequest("GET", "user_alice_maths_101/" + id, null);
        JSONObject doc = new JSONObject(body);
        return doc.has("_id") ? doc : null;
    }

    /** Waits until the server's copy of the document has the value (pushed by the app's replication). */
    static void waitForServer(String id, String field, Object value) throws Exception {
        AppFlow.waitFor(() -> serverDoc(id) != null && value.equals(serverDoc(id).opt(field)), 30);
    }

    /** Opens a question's bookmark screen with the extra the app's bookmark list gives it. */
    static BookmarkDetailsActivity open(String questionId) {
        Intent intent = new Intent(IxvaVikApplication.getModel().getmCurrCourseContentActivity(), BookmarkDetailsActivity.class)
                .putExtra("QUESTIONID", questionId);
        return Robolectric.buildActivity(BookmarkDetailsActivity.class, intent).setup().get();
    }

    /** The bookmark documents of a question in the app's user database. */
    static List<Document> userBookmarks(String questionId) throws Exception {
        List<Document> found = new ArrayList<>();
        for (QueryRow row : IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting()
                .getUserData_database_name()).getView("user_bookmarks").createQuery().run()) {
            if (questionId.equals(row.getDocument().getProperty("item_id"))) {
                found.add(row.getDocument());
            }
        }
        return found;
    }

    @Test
    public void bookmarkFromCourseShowsQuestionTogglesAndAsksForHelp() throws Exception {
        CourseContentActivity course = openLoadedCourse();
        refreshDetail(course);
        // the course's full detail pane (its menu's bookmark list); a phone layout keeps it behind the master list
        ListView bookmarks = course.findViewById(R.id.listView_bookmarks);
        assertNotNull("the course's detail pane has no bookmark list", bookmarks);
        tapRow(bookmarks, row(bookmarks, R.id.textViewItemId, "q_mc_1"));
        Intent started = shadowOf(course).getNextStartedActivity();
        assertEquals(BookmarkDetailsActivity.class.getName(), started.getComponent().getClassName());
        BookmarkDetailsActivity details = Robolectric.buildActivity(BookmarkDetailsActivity.class, started).setup().get();
        ImageViewWithBitmapCache questionImage = details.findViewById(R.id.question_image);
        ImageViewWithBitmapCache justificationImage = details.findViewById(R.id.justification_image);
        AppFlow.waitFor(() -> questionImage.getCachedBitmap() != null && justificationImage.getCachedBitmap() != null, 30);
        System.out.println(Screen.describe(details));

        assertEquals("[Q-ALG-001]", ((TextView) details.findViewById(R.id.question_id)).getText().toString());
        ViewGroup answers = details.findViewById(R.id.answer_holder);
        assertEquals(4, answers.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView answer = answers.getChildAt(i).findViewById(R.id.text1);
            assertEquals(i == 1, answer.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) answer.getBackground()).getColor() == 0xff00aa00);
        }
        assertEquals("B. x = 2", ((TextView) answers.getChildAt(1).findViewById(R.id.text1)).getText().toString());
        assertEquals("Correct answer: B.\n<p>2x = 4, so x = 2.</p>",
                ((TextView) details.findViewById(R.id.answer_explanation_text)).getText().toString());
        assertTrue(details.findViewById(R.id.question_image_holder).isShown());
        assertTrue(details.findViewById(R.id.justification_image_holder).isShown());
        justificationImage.performClick();
        assertEquals(ZoomedImageActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertEquals(justificationImage.getCachedBitmap(), IxvaVikApplication.getModel().getBitmapForZooming());

        // the star turns the bookmark off in the user database, on the server and in the course's list
        assertEquals("bookmark_star_bright_large", star(details));
        details.findViewById(R.id.bookmark_image_id).performClick();
        assertEquals("bookmark_star_grey_large", star(details));
        assertEquals(false, userBookmarks("q_mc_1").get(0).getProperty("active"));
        waitForServer("bm_q_mc_1", "active", false);
        assertEquals(-1, row(bookmarks, R.id.textViewItemId, "q_mc_1"));
        details.findViewById(R.id.bookmark_image_id).performClick();
        assertEquals("bookmark_star_bright_large", star(details));
        waitForServer("bm_q_mc_1", "active", true);
        assertTrue(row(bookmarks, R.id.textViewItemId, "q_mc_1") >= 0);

        // help opens the helpdesk query about this question
        details.findViewById(R.id.id_help_button).performClick();
        Intent help = shadowOf(details).getNextStartedActivity();
        assertEquals(HelpdeskTicketSubmitQueryActivity.class.getName(), help.getComponent().getClassName());
        HelpdeskTicketSubmitQueryActivity query = Robolectric.buildActivity(HelpdeskTicketSubmitQueryActivity.class, help).setup().get();
        EditText summary = query.findViewById(R.id.editTextSummary);
        assertEquals("QuestionID: Q-ALG-001", summary.getText().toString());
        assertFalse(summary.isEnabled());
    }

    @Test
    public void starTogglesQuestionsWithoutActiveBookmark() throws Exception {
        openLoadedCourse();
        int before = IxvaVikApplication.getModel().getBookmarkedItems().size();

        // an inactive bookmark is turned on and off again in its own document
        BookmarkDetailsActivity inactive = open("q_fib_1");
        assertEquals("bookmark_star_grey_large", star(inactive));
        inactive.findViewById(R.id.bookmark_image_id).performClick();
        assertEquals("bookmark_star_bright_large", star(inactive));
        waitForServer("bm_q_fib_1", "active", true);
        inactive.findViewById(R.id.bookmark_image_id).performClick();
        waitForServer("bm_q_fib_1", "active", false);
        assertEquals(1, userBookmarks("q_fib_1").size());

        // a question never bookmarked gets one new bookmark document, which the star then turns off
        BookmarkDetailsActivity none = open("q_mc_2");
        assertEquals("bookmark_star_grey_large", star(none));
        none.findViewById(R.id.bookmark_image_id).performClick();
        assertEquals("bookmark_star_bright_large", star(none));
        List<Document> created = userBookmarks("q_mc_2");
        assertEquals(1, created.size());
        assertEquals("bookmarked_item", created.get(0).getProperty("type"));
        assertEquals(true, created.get(0).getProperty("active"));
        assertEquals(before + 1, IxvaVikApplication.getModel().getBookmarkedItems().size());
        waitForServer(created.get(0).getId(), "active", true);
        none.findViewById(R.id.bookmark_image_id).performClick();
        assertEquals("bookmark_star_grey_large", star(none));
        waitForServer(created.get(0).getId(), "active", false);
        assertEquals(1, userBookmarks("q_mc_2").size());

        // and its help button still names the question
        none.findViewById(R.id.id_help_button).performClick();
        assertEquals("Q-ALG-002", shadowOf(none).getNextStartedActivity().getStringExtra("QuestionID"));
    }
}
