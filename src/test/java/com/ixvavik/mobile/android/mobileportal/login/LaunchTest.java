/*
 * Starts the app the way the platform's launcher would and checks that the first screen is the
 * login screen. launch() is shared with the other login tests: it resolves the manifest's launcher
 * activity, builds it through Robolectric's full setup and prints a text description of the
 * screen. The test then checks that the login button stays disabled until both fields have text.
 */
package com.ixvavik.mobile.android.mobileportal.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The app's start: the manifest's launcher activity, resolved as Android does, shows the login screen. */
@RunWith(AppTestRunner.class)
public class LaunchTest {

    /** Resolves and starts the launcher activity, prints its screen and returns it. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Limiting the query to the app's own package keeps activities of other installed packages
        // out of the result.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one launcher activity must exist; none or several fails here before anything is
        // started.
        assertEquals(1, found.size());
        ActivityInfo info = found.get(0).activityInfo;
        // The resolved class is written into the intent, so the started activity receives the same
        // intent a real launch would give it.
        main.setClassName(info.packageName, info.name);
        // setup() runs the full create, start and resume sequence, so the screen is laid out and
        // visible when it is returned.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main)
                .setup().get();
        // The printed description only helps when reading test output; nothing checks it.
        System.out.println(Screen.describe(activity));
        return activity;
    }

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Activity activity = launch();
        // The launcher must resolve to LoginAct; the casts in the other login tests rely on this.
        assertTrue(activity instanceof LoginAct);
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);
        Button login = activity.findViewById(R.id.login_button);
        TextView help = activity.findViewById(R.id.login_help);
        Button showHide = activity.findViewById(R.id.login_show_hide);
        assertTrue(help.isShown() && showHide.isShown() && username.isShown() && password.isShown());
        // The button is enabled only once both username and password have text; a username alone
        // is not enough.
        assertFalse(login.isEnabled());
        username.setText("alice");
        assertFalse(login.isEnabled());
        password.setText("alice-pass");
        assertTrue(login.isEnabled());
    }
}
