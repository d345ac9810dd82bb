/*
 * Tests the helpdesk screens end to end under Robolectric, using BookmarkDetailsTest's helpers to
 * open a loaded course and to read documents from the stub server. The submit helper fills in and
 * submits the query screen. It then polls the user's local database through userTicket, and after
 * that the server, until the new ticket exists on both sides. The first test checks the query
 * options and the pushed fields. It then opens a seeded ticket from the course's list, checks its
 * fields and comments, changes that ticket on the server and waits for the open screen to grow a
 * comment. The second test starts a query from a question, checks every stored field, checks the
 * placeholder shown before a ticket number arrives, and checks that an empty id closes the ticket
 * screen.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import static com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsTest.row;
import static com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsTest.serverDoc;
import static com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Screen;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/** Helpdesk: a query submitted from the course screen, and a ticket's screen following the server. */
@RunWith(AppTestRunner.class)
public class HelpdeskTest {

    /**
     * Casts the view with this id to TextView. It fails with a ClassCastException if the view is
     * not a TextView, and with a NullPointerException if the activity has no view with that id.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user's helpdesk ticket with this summary, in the app's user database; null while there is none. */
    static Document userTicket(String summary) throws Exception {
        // Queries the "user_helpdesks" view of the user database of the model's selected sitting,
        // so a sitting must already be selected. The rows are scanned in query order, and the
        // first row whose document has this exact summary wins.
        for (QueryRow row : IxvaVikApplication.getDatabase(IxvaVikApplication.getModel().getSelectedSitting()
                .getUserData_database_name()).getView("user_helpdesks").createQuery().run()) {
            // summary.equals puts the null check on the document side, so a document without a
            // summary simply does not match; the summary argument itself must not be null.
            if (summary.equals(row.getDocument().getProperty("summary"))) {
                return row.getDocument();
            }
        }
        // Returning null instead of failing lets callers poll with AppFlow.waitFor until the write
        // lands.
        return null;
    }

    /** Fills in and submits the query screen; returns the ticket document it writes. */
    static Document submit(HelpdeskTicketSubmitQueryActivity query, String summary, String text, String contact) throws Exception {
        if (summary != null) {
            ((EditText) query.findViewById(R.id.editTextSummary)).setText(summary);
        }
        ((EditText) query.findViewById(R.id.editTextQuery)).setText(text);
        ((EditText) query.findViewById(R.id.editTextContactNumber)).setText(contact);
        // Submitting must both finish the query screen and show the success toast; either
        // assertion below fails otherwise.
        query.findViewById(R.id.buttonSubmitQuery).performClick();
        assertTrue(query.isFinishing());
        assertEquals("Your query is successfully submitted", ShadowToast.getTextOfLatestToast());
        // The summary is read back from the field rather than taken from the argument, so with a
        // null argument the lookup uses the text the screen prefilled, for example "QuestionID:
        // Q-ALG-001".
        String stored = ((EditText) query.findViewById(R.id.editTextSummary)).getText().toString();
        // A one-element array lets the lambda hand the found document out, since a captured local
        // must be effectively final.
        Document[] ticket = new Document[1];
        // First waits for the ticket to appear in the local user database, then, on the next line,
        // for a document with the same id to exist on the server, so the returned ticket has been
        // pushed.
        AppFlow.waitFor(() -> (ticket[0] = userTicket(stored)) != null, 30);
        AppFlow.waitFor(() -> serverDoc(ticket[0].getId()) != null, 30);
        return ticket[0];
    }

    @Test
    public void queryIsSubmittedAndTicketFollowsServer() throws Exception {
        CourseContentActivity course = BookmarkDetailsTest.openLoadedCourse();
        // Refreshes the course's detail pane, which the lookup of listView_helpdesk below needs.
        BookmarkDetailsTest.refreshDetail(course);
        // the helpdesk list of the course's full detail pane (behind the master list in a phone layout)
        ListView tickets = course.findViewById(R.id.listView_helpdesk);
        assertNotNull("the course's detail pane has no helpdesk list", tickets);

        // getNextStartedActivity pops the intent that the button click recorded; building the
        // query screen from that intent carries its extras over.
        course.findViewById(R.id.buttonSubmitQuery).performClick();
        Intent started = shadowOf(course).getNextStartedActivity();
        assertEquals(HelpdeskTicketSubmitQueryActivity.class.getName(), started.getComponent().getClassName());
        HelpdeskTicketSubmitQueryActivity query = Robolectric.buildActivity(HelpdeskTicketSubmitQueryActivity.class, started).setup().get();
        Spinner from = query.findViewById(R.id.spinnerHelpFromOptions);
        assertEquals(2, from.getAdapter().getCount());
        assertEquals("Tutor", from.getAdapter().getItem(0));
        assertEquals("Technical support", from.getSelectedItem());
        // Opened from the course, the summary is editable; opened from a question (second test),
        // it stays as the screen prefills it.
        assertTrue(query.findViewById(R.id.editTextSummary).isEnabled());
        Document ticket = submit(query, "Factorising", "How do I factorise x^2 - 4?", "0700 000000");
        JSONObject pushed = serverDoc(ticket.getId());
        assertEquals("helpdesk_item", pushed.getString("type"));
        assertEquals("How do I factorise x^2 - 4?", pushed.getString("query"));
        assertEquals("Technical support", pushed.getString("help_from"));
        // the course's ticket list shows it
        AppFlow.waitFor(() -> row(tickets, R.id.textViewDocId, ticket.getId()) >= 0, 30);

        // a ticket from the list shows its fields and comments
        tapRow(tickets, row(tickets, R.id.textViewDocId, "hd_ticket_open"));
        // Tapping the seeded ticket's row starts HelpdeskActivity and passes the document id in
        // the "DOCID" extra.
        started = shadowOf(course).getNextStartedActivity();
        assertEquals("hd_ticket_open", started.getStringExtra("DOCID"));
        HelpdeskActivity screen = Robolectric.buildActivity(HelpdeskActivity.class, started).setup().get();
        // Only prints a description of the screen to standard output; nothing is asserted on it.
        System.out.println(Screen.describe(screen));
        assertEquals("1001", text(screen, R.id.textViewTicketNo));
        assertEquals("Rearranging equations", text(screen, R.id.textViewSummary));
        assertEquals("How do I rearrange 2x + 3 = 7?", text(screen, R.id.textViewQuery));
        assertEquals("03/05/2024 11:00:00", text(screen, R.id.textViewDate));
        assertEquals("Open", text(screen, R.id.textViewStatus));
        assertFalse(screen.findViewById(R.id.textViewMessage).isShown());
        ListView comments = screen.findViewById(R.id.listViewComments);
        assertEquals(2, comments.getAdapter().getCount());
        // newest first; a new comment has a green dot
        View latest = comments.getAdapter().getView(0, null, comments);
        // Each adapter view is built directly with a null convertView; position 0 holds the newest
        // comment and position 1 the older tutor reply.
        View tutor = comments.getAdapter().getView(1, null, comments);
        assertEquals("alice", ((TextView) latest.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(View.GONE, latest.findViewById(R.id.imageViewImage).getVisibility());
        assertEquals("Tutor Tom", ((TextView) tutor.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(View.VISIBLE, tutor.findViewById(R.id.imageViewImage).getVisibility());

        // the tutor answers on the server: the open screen shows the new comment
        JSONObject changed = serverDoc("hd_ticket_open");
        // Appends a comment marked new to the server copy and sends the whole document back with
        // the PUT below.
        JSONArray list = changed.getJSONArray("comments");
        list.put(new JSONObject().put("name", "Tutor Tom").put("new", true).put("message", "Then divide both sides by 2.")
                .put("date", "2024-05-03T13:00:00"));
        AppFlow.serverRequest("PUT", "user_alice_maths_101/hd_ticket_open", changed.toString());
        // The count going from 2 to 3 on the same adapter shows that the already open screen
        // picked up the server change without being reopened.
        AppFlow.waitFor(() -> comments.getAdapter().getCount() == 3, 30);
        assertTrue(row(comments, R.id.textViewMessage, "Then divide both sides by 2.") >= 0);
    }

    @Test
    public void queryAboutQuestionStoresItsFieldsAndWaitsForTicketNumber() throws Exception {
        // The course screen itself is not used, but opening it loads the course and sitting that
        // the question screen needs.
        BookmarkDetailsTest.openLoadedCourse();
        BookmarkDetailsActivity question = BookmarkDetailsTest.open("q_mc_1");
        // The question's help button starts the query screen directly, without going through the
        // course's detail pane.
        question.findViewById(R.id.id_help_button).performClick();
        HelpdeskTicketSubmitQueryActivity query = Robolectric.buildActivity(HelpdeskTicketSubmitQueryActivity.class,
                shadowOf(question).getNextStartedActivity()).setup().get();
        ((Spinner) query.findViewById(R.id.spinnerHelpFromOptions)).setSelection(0);
        // A null summary keeps the locked one, and the contact number is left empty.
        Document ticket = submit(query, null, "Why is x not 5?", "");

        // what the app writes: the locked summary, the chosen option, open, created now, no number yet, no comments
        JSONObject stored = serverDoc(ticket.getId());
        assertEquals("QuestionID: Q-ALG-001", stored.getString("summary"));
        assertEquals("Why is x not 5?", stored.getString("query"));
        // An empty contact number is stored as an empty string, not omitted.
        assertEquals("", stored.getString("contact_no"));
        assertEquals("Tutor", stored.getString("help_from"));
        assertEquals("helpdesk_item", stored.getString("type"));
        assertEquals("Open", stored.getString("status"));
        // JSONObject.isNull is true both for a missing key and for an explicit JSON null, so
        // either form passes.
        assertTrue(stored.isNull("ticket_no"));
        assertEquals(0, stored.getJSONArray("comments").length());
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(Math.abs(System.currentTimeMillis() - utc.parse(stored.getString("date_created")).getTime()) < 600000L);

        // until the server numbers it, the ticket's screen shows 0 and says a number will follow
        AppFlow.waitFor(() -> {
            // The screen built below finds its ticket through the model, so this waits until the
            // model's ticket list contains the new id.
            for (HelpdeskTickets t : IxvaVikApplication.getModel().getHelpdeskTickets()) {
                if (t.getId().equals(ticket.getId())) {
                    return true;
                }
            }
            return false;
        }, 30);
        // The screen is started with an explicit intent that carries only the new ticket's id.
        HelpdeskActivity screen = Robolectric.buildActivity(HelpdeskActivity.class,
                new Intent(question, HelpdeskActivity.class).putExtra("DOCID", ticket.getId())).setup().get();
        // A ticket with no ticket_no shows "0" together with the R.string.alert_message text.
        assertEquals("0", text(screen, R.id.textViewTicketNo));
        assertTrue(screen.findViewById(R.id.textViewMessage).isShown());
        assertEquals(screen.getString(R.string.alert_message), text(screen, R.id.textViewMessage));
        assertEquals(0, ((ListView) screen.findViewById(R.id.listViewComments)).getAdapter().getCount());

        // an id naming no ticket (an empty row gives "") closes the screen
        HelpdeskActivity none = Robolectric.buildActivity(HelpdeskActivity.class,
                new Intent(question, HelpdeskActivity.class).putExtra("DOCID", "")).setup().get();
        // An empty DOCID makes the screen finish during setup.
        assertTrue(none.isFinishing());
    }
}
