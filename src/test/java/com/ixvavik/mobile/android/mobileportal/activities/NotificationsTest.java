/*
 * Tests the notifications screen under Robolectric. openNotifications reaches it through the
 * course toolbar's menu, titles reads the list's titles, openDetail taps a notification, and
 * follow taps one of its related documents and collects every activity that tap starts. masterNode
 * reads where the course's master list currently is, so tests can wait for navigation to land. The
 * first test checks the seeded list, then follows each related link and the course screen or
 * service it triggers, including the helpdesk link. It also edits and adds documents on the
 * server, undoing each change in a finally block. The second test checks the type and status
 * filter spinners.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import static com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsTest.row;
import static com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsTest.serverDoc;
import static com.ixvavik.mobile.android.mobileportal.activities.BookmarkDetailsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Screen;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.resources.ResourceDownloadService;
import com.ixvavik.mobile.android.mobileportal.objects.MenuListItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Notifications: reached from the course screen's menu, filtered, refreshed, and leading back into the course. */
@RunWith(AppTestRunner.class)
public class NotificationsTest {

    /** Picks the notifications item of the course screen's options menu and opens the screen it starts. */
    static NotificationsActivity openNotifications(CourseContentActivity course) {
        // The options menu lives on the toolbar with id action_bar. performIdentifierAction
        // returns true only when an item with that id exists and its action is handled.
        Toolbar bar = course.findViewById(R.id.action_bar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.item_notifications, 0));
        Intent started = shadowOf(course).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationsActivity.class, started).setup().get();
    }

    /** The titles the notification list shows, in alphabetical order. */
    static List<String> titles(ListView list) {
        // Builds each row's view with a null convertView and reads its title text.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textViewNotificationsTitle))
                    .getText().toString());
        }
        // Sorting makes the comparisons in the tests independent of the order the adapter shows.
        java.util.Collections.sort(titles);
        return titles;
    }

    /** The node the course's master list is at: the title of its current-node row. */
    static String masterNode(CourseContentActivity course) {
        RecyclerView master = course.findViewById(R.id.master_list_view);
        // Returns the title of the first CURRENT_NODE row that has a node. It returns null while
        // there is none, which keeps the waitFor calls polling.
        for (MenuListItem row : ((FragmentMasterList.MenuListAdapter) master.getAdapter()).getDataset()) {
            if (row.getType() == MenuListItem.CURRENT_NODE && row.getNode() != null) {
                return row.getNode().getTitle();
            }
        }
        return null;
    }

    /** Opens the detail of the notification with this title. */
    static NotificationDetailsActivity openDetail(NotificationsActivity notifications, String title) {
        // Finds the row index by its title and taps that row.
        tapRow(notifications.findViewById(R.id.listviewNotifications),
                row(notifications.findViewById(R.id.listviewNotifications), R.id.textViewNotificationsTitle, title));
        Intent started = shadowOf(notifications).getNextStartedActivity();
        assertEquals(NotificationDetailsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationDetailsActivity.class, started).setup().get();
    }

    /** Taps a related document of a notification's detail; returns the screens this starts, in order. */
    static List<Intent> follow(NotificationDetailsActivity detail, String link) {
        ListView links = detail.findViewById(R.id.listViewNotificationsRelatedDocs);
        // Related-document rows hold their label in android.R.id.text1, for example "Navigate to:
        // Section (Algebra)".
        tapRow(links, row(links, android.R.id.text1, link));
        List<Intent> started = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(detail).getNextStartedActivity()) != null; ) {
            started.add(0, intent);
        }
        return started;
    }

    @Test
    public void notificationsOpenFromCourseAndLeadBackIntoIt() throws Exception {
        CourseContentActivity course = BookmarkDetailsTest.openLoadedCourse();
        NotificationsActivity notifications = openNotifications(course);
        System.out.println(Screen.describe(notifications));
        ListView list = notifications.findViewById(R.id.listviewNotifications);
        // Three seeded notifications are expected, and titles returns them sorted.
        assertEquals(Arrays.asList("Material for ticket 1001", "New reply to ticket 1001", "Ticket 1002 closed"), titles(list));

        NotificationDetailsActivity detail = openDetail(notifications, "Material for ticket 1001");
        ListView links = detail.findViewById(R.id.listViewNotificationsRelatedDocs);
        // The "Material for ticket 1001" notification has four related links: a section, a menu, a
        // recording and a PDF.
        assertEquals(4, links.getAdapter().getCount());

        // each link brings the course screen under it to the front and moves it there
        Intent back = follow(detail, "Navigate to: Section (Algebra)").get(0);
        // Masking with the two flags means only these flags are checked, and any other flags on
        // the intent are ignored.
        assertEquals(CourseContentActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags()
                & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // The course is still open underneath, so the link moves its master list rather than
        // opening a new course screen.
        AppFlow.waitFor(() -> "Algebra".equals(masterNode(course)), 30);
        // The links alternate between the menu and Algebra so that each wait sees an actual move;
        // waiting for a node that is already current would pass at once.
        follow(detail, "Navigate to: Menu (Maths 101)");
        AppFlow.waitFor(() -> "Maths 101".equals(masterNode(course)), 30);
        List<Intent> video = follow(detail, "Navigate to: Recording (Algebra lecture)");
        AppFlow.waitFor(() -> "Algebra".equals(masterNode(course)), 30);
        // A recording link starts two activities: the course screen, then the player for that
        // resource.
        assertEquals(2, video.size());
        assertEquals(VideoPlayerActivity.class.getName(), video.get(1).getComponent().getClassName());
        assertEquals("res_video_lecture", video.get(1).getStringExtra(VideoPlayerActivity.KEY_RESOURCE_NODE_ID));
        follow(detail, "Navigate to: Menu (Maths 101)");
        AppFlow.waitFor(() -> "Maths 101".equals(masterNode(course)), 30);
        follow(detail, "Navigate to: PDF (Algebra notes)");
        AppFlow.waitFor(() -> "Algebra".equals(masterNode(course)), 30);
        // the PDF is not on the device yet: as its tile does, the course screen downloads it
        AppFlow.waitFor(() -> {
            // Drains the application's started services and ignores any that are not for
            // "res_pdf_notes". The download shows up only when the PDF link is followed.
            for (Intent started; (started = shadowOf(course.getApplication()).getNextStartedService()) != null; ) {
                if ("res_pdf_notes".equals(started.getStringExtra(ResourceDownloadService.KEY_RESOURCE_ID))) {
                    return true;
                }
            }
            return false;
        }, 30);

        // The helpdesk link of another notification starts HelpdeskActivity for the seeded ticket.
        List<Intent> ticket = follow(openDetail(notifications, "New reply to ticket 1001"), "Navigate to: Helpdesk (Rearranging equations)");
        assertEquals(HelpdeskActivity.class.getName(), ticket.get(0).getComponent().getClassName());
        assertEquals("hd_ticket_open", ticket.get(0).getStringExtra("DOCID"));

        // a ticket summary holding another link's word (PDF) leads to the ticket alone
        AppFlow.serverRequest("PUT", "user_alice_maths_101/hd_ticket_open", serverDoc("hd_ticket_open").put("summary", "PDF notes").toString());
        // The finally block puts the seeded summary back so that later tests see the original
        // ticket. It fetches the server copy again first, so the PUT sends the document as the
        // server now holds it.
        try {
            // The link label is built from the ticket's summary in the model, so the test waits
            // for the model to hold "PDF notes" before following it.
            AppFlow.waitFor(() -> IxvaVikApplication.getModel().getHelpdeskTickets().stream().anyMatch(t -> "PDF notes".equals(t.getSummary())), 30);
            ticket = follow(openDetail(notifications, "New reply to ticket 1001"), "Navigate to: Helpdesk (PDF notes)");
            // Exactly one start, the ticket screen: the word PDF in the label does not also start
            // a course-screen jump.
            assertEquals(1, ticket.size());
            assertEquals(HelpdeskActivity.class.getName(), ticket.get(0).getComponent().getClassName());
        } finally {
            AppFlow.serverRequest("PUT", "user_alice_maths_101/hd_ticket_open",
                    serverDoc("hd_ticket_open").put("summary", "Rearranging equations").toString());
        }

        // a notification arriving from the server shows up in the open list
        JSONObject arriving = new JSONObject().put("type", "notification").put("notification_type", "helpdesks")
                .put("title", "Ticket 1001 closed").put("message", "Closed.").put("date", "2024-05-05T09:00:00")
                .put("visited", false).put("related_docIDs", new JSONArray().put("hd_ticket_open"))
                .put("badge_on_docIDs", new JSONArray());
        // The new notification gets its own id, "nt_test_arriving", and the finally block deletes
        // it with the revision the server reports, so later tests see only the three seeded
        // notifications.
        AppFlow.serverRequest("PUT", "user_alice_maths_101/nt_test_arriving", arriving.toString());
        try {
            AppFlow.waitFor(() -> titles(list).contains("Ticket 1001 closed"), 30);
        } finally {
            AppFlow.serverRequest("DELETE", "user_alice_maths_101/nt_test_arriving?rev="
                    + serverDoc("nt_test_arriving").getString("_rev"), null);
        }
    }

    @Test
    public void filtersWorkOnStoredTypeAndVisitedState() throws Exception {
        // Each filter is set through the spinner's selection: type 0 is all, 1 Helpdesks, 2
        // Messages; status 0 is all and 1 is New.
        NotificationsActivity notifications = openNotifications(BookmarkDetailsTest.openLoadedCourse());
        ListView list = notifications.findViewById(R.id.listviewNotifications);
        Spinner type = notifications.findViewById(R.id.spinnerNotificationsFilter);
        Spinner status = notifications.findViewById(R.id.spinnerNotificationsStatusFilter);
        List<String> all = Arrays.asList("Material for ticket 1001", "New reply to ticket 1001", "Ticket 1002 closed");

        // the stored type is "helpdesks": the Helpdesks filter keeps them all, Messages none
        type.setSelection(1);
        // The condition is already true, so this call only gives the filter's pending work
        // whatever processing AppFlow.waitFor does before it checks.
        AppFlow.waitFor(() -> true, 1);
        assertEquals(all, titles(list));
        type.setSelection(2);
        AppFlow.waitFor(() -> true, 1);
        // Every seeded notification is stored with type "helpdesks", so the Messages filter leaves
        // the list empty.
        assertEquals(0, list.getAdapter().getCount());
        type.setSelection(0);
        AppFlow.waitFor(() -> true, 1);
        assertEquals(all, titles(list));

        // New hides the visited ones
        status.setSelection(1);
        AppFlow.waitFor(() -> true, 1);
        // "Ticket 1002 closed" is the only visited notification, so the New filter drops just that
        // one.
        assertEquals(Arrays.asList("Material for ticket 1001", "New reply to ticket 1001"), titles(list));
        status.setSelection(0);
        AppFlow.waitFor(() -> true, 1);
        assertEquals(all, titles(list));
    }
}
