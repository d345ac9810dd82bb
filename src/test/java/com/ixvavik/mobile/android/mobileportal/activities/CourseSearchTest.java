/*
 * Opens a loaded course, expands the toolbar's search action, types a query and taps the one
 * suggestion it offers. It then checks that the master list moved to that node and that the search
 * collapsed and was emptied. The window is made visible and focused before the click because the
 * suggestion popup only shows in a focused window.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import static com.ixvavik.mobile.android.mobileportal.activities.NotificationsTest.masterNode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.views.PortalSearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/** The course screen's search item: suggestions from the course's nodes, and a pick moves the master list. */
@RunWith(AppTestRunner.class)
public class CourseSearchTest {

    @Test
    public void pickedSuggestionMovesMasterList() throws Exception {
        CourseContentActivity course = BookmarkDetailsTest.openLoadedCourse();
        Toolbar bar = course.findViewById(R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.item_search);
        assertTrue(search.isVisible());
        assertTrue(search.getActionView() instanceof PortalSearchView);
        assertEquals("Maths 101", masterNode(course));

        // the screen in front has a visible, focused window, which the suggestion list needs (as on a device)
        Object root = course.getWindow().getDecorView().getViewRootImpl();
        // handleAppVisibility is not public on ViewRootImpl, so it is called by reflection;
        // otherwise the window stays hidden and the focus change below has no effect.
        ReflectionHelpers.callInstanceMethod(root, "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        course.findViewById(R.id.item_search).performClick();
        assertTrue(search.isActionViewExpanded());
        AutoCompleteTextView box = ((PortalSearchView) search.getActionView()).getAutoCompleteTextView();
        // Text typed before the box has both window focus and view focus would not open the popup,
        // so the test waits for both first.
        AppFlow.waitFor(() -> box.hasWindowFocus() && box.hasFocus(), 30);
        box.setText("alg");
        AppFlow.waitFor(() -> box.isPopupShowing(), 30);
        // Of the course's nodes only Algebra matches "alg", which gives exactly one suggestion.
        assertEquals(1, box.getAdapter().getCount());
        assertEquals("Unit 1 - Algebra", box.getAdapter().getItem(0).toString());
        // a tap on the suggestion's row
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).getListView();
        // The popup's list gets its rows only after a layout pass, so the test waits for the row
        // before tapping it.
        AppFlow.waitFor(() -> suggestions.getChildCount() == 1, 30);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);

        // The pick is handled asynchronously, so the master node is polled rather than asserted at
        // once.
        AppFlow.waitFor(() -> "Algebra".equals(masterNode(course)), 30);
        assertFalse(search.isActionViewExpanded());
        assertEquals("", box.getText().toString());
    }
}
