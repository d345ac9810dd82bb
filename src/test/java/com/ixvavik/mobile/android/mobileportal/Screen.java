/*
 * Writes a plain-text outline of an activity's visible view tree. The public describe starts at
 * the window's decor view, and the private describe walks it depth first, writing one line for
 * each view that has an app resource id or text. Views that are not visible are skipped together
 * with everything under them.
 */
package com.ixvavik.mobile.android.mobileportal;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Writes out what an activity's screen shows: each visible view with its id, text or hint, and state. */
public final class Screen {
    private Screen() {
    }

    /** The visible views of the activity's window, one a line, indented by depth. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        // Returning here skips the whole subtree, so children of a hidden view are never listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only ids whose top byte is 0x7f, the app's own package, are named; for example,
        // 0x7f0a0012 gets a name but 0x01020002 does not.
        String id = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = null;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // Empty text falls back to the hint, and a view with neither gets no text part.
            text = textView.getText().length() > 0 ? "\"" + textView.getText() + "\""
                    : textView.getHint() != null ? "hint \"" + textView.getHint() + "\"" : null;
        }
        if (id != null || text != null) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null) {
                out.append(' ').append(text);
            }
            if (!view.isEnabled()) {
                out.append(" (disabled)");
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth grows only under a listed view, so the children of an unlisted container
                // line up with it.
                describe(group.getChildAt(i), id != null || text != null ? depth + 1 : depth, out);
            }
        }
    }
}
