/*
 * Runs each job of the login screen end to end through LoginAct as the launcher starts it, against
 * a local stub server. The helpers are shared with LoginRulesTest. They launch with the storage
 * permission granted, type and submit credentials, wait for the latest alert and return its title
 * and message, resolve expected string resources, cut the network, and read the course rows.
 * Several tests log in once online first, which saves credentials and sittings. They then relaunch
 * to check offline login, return-to-login and the fingerprint gate.
 */
package com.ixvavik.mobile.android.mobileportal.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.couchbase.lite.Database;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.Screen;
import com.ixvavik.mobile.android.mobileportal.StubServer;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.ForgottenPasswordActivity;
import com.ixvavik.mobile.android.mobileportal.activities.NeedHelpActivity;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.fragments.AppMenuFragment;
import com.ixvavik.mobile.android.mobileportal.objects.Misc;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the login screen, each run through LoginAct as the app starts it, against the stub server. */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /** Types the credentials into the launcher's login screen and taps Log in. */
    static LoginAct typeAndLogin(String user, String password) throws Exception {
        // Launch goes through the manifest's launcher resolution, so the stub server and the
        // permission are in place before the credentials are typed.
        LoginAct login = launchWithPermission();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Starts the login screen as the launcher does, with the storage permission granted. */
    static LoginAct launchWithPermission() throws Exception {
        StubServer.ensureStarted();
        // The storage permission is granted before launch, so the screen does not start with a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (LoginAct) LaunchTest.launch();
    }

    /** Waits for the login screen's alert and returns its title and message. */
    static String[] awaitAlert() throws Exception {
        // Unlike LoginRulesTest's helper, this accepts any showing alert, including one that was
        // already up; callers call it once per fresh alert or wait for the request to finish
        // first.
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return new String[] {String.valueOf(shadowOf(dialog).getTitle()), String.valueOf(shadowOf(dialog).getMessage())};
    }

    /**
     * Resolves the expected title and message from resources, in the same order awaitAlert returns
     * them.
     */
    static String[] texts(int title, int message) {
        Context app = RuntimeEnvironment.getApplication();
        return new String[] {app.getString(title), app.getString(message)};
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** The course rows' titles and descriptions as shown. */
    static List<String> rows(RecyclerView list) {
        // Only the child views currently laid out are read, so callers wait for the expected child
        // count first.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.portal_item_title)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.portal_item_description)).getText());
        }
        return rows;
    }

    @Test
    public void onlineLoginStoresSittingsMiscAndCredentialsThenListsCourses() throws Exception {
        // AppFlow.login returns the intent started after a successful login, which must lead to
        // portal selection.
        Intent next = AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        assertEquals(PortalSelectionAct.class.getName(), next.getComponent().getClassName());

        // The login stores the user's two sittings and a misc record in the "sitting" database.
        Database db = IxvaVikApplication.getDatabase("sitting");
        List<Sitting> stored = DBUtils.buildSittingList(db.getView(DBUtils.VIEW_SITTING).createQuery().run(), "alice");
        assertEquals(2, stored.size());
        Misc misc = DBUtils.getMisc(db.getView("miscview").createQuery().run());
        assertEquals("org.couchdb.user:alice", misc.bruce);
        // The misc record has no database_name, so it is kept apart from the sitting documents.
        assertNull("misc record is a document of its own", misc.getDocument().getProperty("database_name"));

        String saved = PreferenceUtils.loadString(RuntimeEnvironment.getApplication(), "c", null);
        // The saved preference must not contain the password in plain text, yet loading it gives
        // back both username and password.
        assertFalse(saved.contains("alice-pass"));
        assertArrayEquals(new String[] {"alice", "alice-pass"},
                Utils.loadCredentialsFromPreferences(RuntimeEnvironment.getApplication()));

        PortalSelectionAct portal = Robolectric.buildActivity(PortalSelectionAct.class, next).setup().get();
        RecyclerView list = portal.findViewById(R.id.portal_recycler_view);
        // The course list fills in after the screen is set up, so the test waits until both rows
        // are laid out.
        AppFlow.waitFor(() -> list.getChildCount() == 2, 10);
        System.out.println(Screen.describe(portal));
        assertEquals("[Maths 101: Tap to download this course, Physics 201: Tap to download this course]",
                rows(list).toString());
    }

    @Test
    public void wrongPasswordShowsWrongCredentials() throws Exception {
        LoginAct login = typeAndLogin("alice", "not-her-password");
        assertArrayEquals(texts(R.string.login_error_title_wrong_credentials, R.string.login_error_msg_wrong_credentials),
                awaitAlert());
        // A refused login starts no other activity.
        assertNull(shadowOf(login).getNextStartedActivity());
        // A refused login also saves no credentials under key "c".
        assertFalse(PreferenceUtils.hasKey(login, "c"));
    }

    @Test
    public void userWithoutCoursesShowsNoSitting() throws Exception {
        // A user with valid credentials but no courses gets the no-sitting dialog.
        typeAndLogin("bob", "bob-pass");
        assertArrayEquals(texts(R.string.login_error_title_no_sitting, R.string.login_error_msg_no_sitting), awaitAlert());
    }

    @Test
    public void offlineWithoutSavedCredentialsShowsNoConnection() throws Exception {
        // Offline, with nothing saved from an earlier login, the no-connection message is shown
        // under the server error title.
        goOffline();
        typeAndLogin("alice", "alice-pass");
        assertArrayEquals(texts(R.string.login_error_title_server, R.string.login_error_msg_no_connection), awaitAlert());
    }

    @Test
    public void unreachableServerShowsServerError() throws Exception {
        LoginAct login = launchWithPermission();
        // The model's database URL is pointed away from the stub server before Log in is tapped,
        // so the request fails and the server error dialog is expected.
        IxvaVikApplication.getModel().setDatabaseURL("127.0.0.1:9");
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("alice-pass");
        login.findViewById(R.id.login_button).performClick();
        assertArrayEquals(texts(R.string.login_error_title_server, R.string.login_error_msg_server), awaitAlert());
    }

    @Test
    public void emailAsUsernameShowsDialogWhoseLinkOpensForgottenPassword() throws Exception {
        LoginAct login = typeAndLogin("alice@example.com", "alice-pass");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.msg_txt_view);
        Spanned text = (Spanned) message.getText();
        // The dialog message must hold exactly one link.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Tapping the link both starts the forgotten-password screen and dismisses the dialog.
        links[0].onClick(message);
        assertEquals(ForgottenPasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void savedCredentialsLogInOfflineAtNextStart() throws Exception {
        // An online login first saves credentials and sittings, which the offline start below
        // needs.
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        // Offline from here on, so the next start can only succeed from the saved credentials.
        goOffline();
        LoginAct login = (LoginAct) LaunchTest.launch();
        // The move to portal selection happens without any tap, so the test waits for a started
        // activity.
        AppFlow.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 30);
        assertEquals(PortalSelectionAct.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The saved username is filled in, and the model holds the two stored sittings.
        assertEquals("alice", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals(2, IxvaVikApplication.getModel().getSittings().size());
    }

    @Test
    public void returnFromTheOnlyCourseShowsSavedCredentialsWithoutLoggingIn() throws Exception {
        // An earlier login has saved credentials, which this return path shows instead of logging
        // in automatically.
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        // as the course screen's exit opens it when the user has a single course
        LoginAct login = Robolectric.buildActivity(LoginAct.class, new Intent(RuntimeEnvironment.getApplication(),
                LoginAct.class).putExtra(LoginAct.KEY_RETURN, true)).setup().get();
        // With the return extra set, no login runs on start: the progress bar is hidden and only
        // the username is filled in.
        assertFalse(login.findViewById(R.id.login_progress_bar).isShown());
        assertEquals("alice", ((EditText) login.findViewById(R.id.username)).getText().toString());
        // Tapping Log in with the filled credentials then leads to portal selection.
        login.findViewById(R.id.login_button).performClick();
        AppFlow.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 30);
        assertEquals(PortalSelectionAct.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fingerprintGateAutoLogsInOnlyAfterAuthentication() throws Exception {
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);
        Context app = RuntimeEnvironment.getApplication();
        // Turns on the app's security preference, marks the device as secure and lets biometrics
        // authenticate, so that a biometric prompt gates the automatic login.
        PreferenceUtils.saveBoolean(app, AppMenuFragment.KEY_SECURITY, true);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);

        LoginAct login = (LoginAct) LaunchTest.launch();
        AppFlow.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, 10);
        // While the prompt is open, no activity has been started.
        assertNull(shadowOf(login).peekNextStartedActivity());
        // Only after the prompt succeeds does the saved-credentials login move on to portal
        // selection.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppFlow.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 30);
        assertEquals(PortalSelectionAct.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showHideTogglesPasswordVisibility() throws Exception {
        Activity login = LaunchTest.launch();
        EditText password = login.findViewById(R.id.password);
        Button toggle = login.findViewById(R.id.login_show_hide);
        password.setText("secret");
        toggle.performClick();
        // 0x91 is the text class with the visible-password variation, so the typed text is shown
        // and the button offers Hide.
        assertEquals(0x91, password.getInputType());
        assertEquals(login.getString(R.string.password_hide), toggle.getText().toString());
        // The cursor stays after the six typed characters when the input type changes.
        assertEquals(6, password.getSelectionEnd());
        toggle.performClick();
        // A second tap restores 0x81, the text class with the password variation, and the Show
        // label.
        assertEquals(0x81, password.getInputType());
        assertEquals(login.getString(R.string.password_show), toggle.getText().toString());
    }

    @Test
    public void helpPopupForgottenPasswordSendsAddressAndShowsServerAnswer() throws Exception {
        StubServer.ensureStarted();
        Activity login = LaunchTest.launch();
        login.findViewById(R.id.login_help).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        // Item id 1 of the help popup opens the forgotten-password screen.
        popup.getMenu().performIdentifierAction(1, 0);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgottenPasswordActivity.class.getName(), next.getComponent().getClassName());

        Activity forgotten = Robolectric.buildActivity(ForgottenPasswordActivity.class, next).setup().get();
        EditText email = forgotten.findViewById(R.id.email);
        Button send = forgotten.findViewById(R.id.send_email);
        // A value that is not an email address gets the validation alert, not a request.
        email.setText("not an address");
        send.performClick();
        assertArrayEquals(texts(R.string.forget_pass_dialog1_title, R.string.forget_pass_dialog), awaitAlert());

        // Leading and trailing spaces are accepted around the address.
        email.setText(" alice@example.com ");
        send.performClick();
        // Send stays disabled while the request runs and is enabled again when it ends. Waiting
        // for that makes sure the next alert is the server's answer, not the earlier validation
        // alert.
        assertFalse(send.isEnabled());
        AppFlow.waitFor(send::isEnabled, 30);
        assertArrayEquals(new String[] {"Password reset", "A link to reset your password has been sent to alice@example.com."},
                awaitAlert());
    }

    @Test
    public void helpPopupNeedHelpShowsHelpPages() throws Exception {
        Activity login = LaunchTest.launch();
        login.findViewById(R.id.login_help).performClick();
        // Item id 2 of the help popup opens the help pages.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NeedHelpActivity.class.getName(), next.getComponent().getClassName());

        Activity help = Robolectric.buildActivity(NeedHelpActivity.class, next).setup().get();
        // The help content appears after setup, so the test waits until the title view exists
        // before reading the screen.
        AppFlow.waitFor(() -> help.findViewById(R.id.info_title) != null, 10);
        String screen = Screen.describe(help);
        System.out.println(screen);
        assertTrue(screen.contains(help.getString(R.string.help_page_1_title)));
        assertTrue(screen.contains(help.getString(R.string.help_page_1_body)));
    }

    @Test
    public void startCleansUpUnfinishedDownloads() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Database downloads = IxvaVikApplication.getDatabase("download");
        // One real file stands for an unfinished download (a ".tmp" file) and one for a finished
        // file.
        File partial = new File(app.getFilesDir(), "part.pdf.tmp");
        File done = new File(app.getFilesDir(), "done.pdf");
        assertTrue(partial.createNewFile() && done.createNewFile());
        // Download records are created for both files in the "download" database; only the first
        // names a temporary file.
        String unfinished = new ResourceDownload("r1", "Part", "part.pdf", "part.pdf.tmp", 10, "", 0, 2, "pdf", "Maths 101")
                .create(downloads).getDocument().getId();
        String finished = new ResourceDownload("r2", "Done", "done.pdf", null, 10, "", 0, 8, "pdf", "Maths 101")
                .create(downloads).getDocument().getId();

        // Launching the app alone triggers the cleanup, without any login.
        LaunchTest.launch();
        // The unfinished record is removed asynchronously, so the test waits for it to disappear.
        AppFlow.waitFor(() -> downloads.getExistingDocument(unfinished) == null, 10);
        assertFalse(partial.exists());
        // Only the unfinished download is cleaned up: its temporary file is deleted, while the
        // finished file and its record stay.
        assertTrue(done.exists());
        assertNotNull(downloads.getExistingDocument(finished));
    }
}
