/*
 * Checks the rules the login flow depends on. These are which response codes count as network
 * errors and which dialog each server answer brings up, how saved credentials are encrypted and
 * restored, and how an online login reconciles the locally stored sittings and misc record with
 * the stub server. The dialog checks call the presenter directly with a stub-server URL and wait
 * for a new alert. The sync check seeds the sitting database before logging in and inspects it
 * afterwards.
 */
package com.ixvavik.mobile.android.mobileportal.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;

import com.couchbase.lite.Database;
import com.couchbase.lite.QueryEnumerator;
import com.ixvavik.mobile.android.mobileportal.AppFlow;
import com.ixvavik.mobile.android.mobileportal.AppTestRunner;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.SecurityUtils;
import com.ixvavik.mobile.android.mobileportal.SimpleCrypto;
import com.ixvavik.mobile.android.mobileportal.StubServer;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.objects.Misc;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the login jobs rest on: response codes, saved credentials, and the sync of the local sittings. */
@RunWith(AppTestRunner.class)
public class LoginRulesTest {

    /**
     * Sends credentials straight to the presenter against the given stub-server path and returns
     * the title and message of the alert it produces.
     */
    private static String[] answerTo(LoginAct login, String user, String password, String path) throws Exception {
        // The alert showing before the call is recorded, so an alert left over from an earlier
        // call is not mistaken for this call's answer.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.presenter.validateCredentials(user, password, StubServer.BASE + path);
        // Waits until the latest alert differs from the one recorded before, with 30 as the limit
        // passed to AppFlow.waitFor.
        AppFlow.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 30);
        return LoginTest.awaitAlert();
    }

    @Test
    public void responseCodesChooseTheDialog() throws Exception {
        // 200 and 304 are the codes treated as success; every other code tried here, including
        // negatives, zero and low values, counts as a network error.
        assertFalse(Utils.isNetworkError(200) || Utils.isNetworkError(304));
        assertTrue(Utils.isNetworkError(-99) && Utils.isNetworkError(0) && Utils.isNetworkError(4)
                && Utils.isNetworkError(404) && Utils.isNetworkError(500));

        LoginAct login = LoginTest.launchWithPermission();
        String[] wrong = LoginTest.texts(R.string.login_error_title_wrong_credentials, R.string.login_error_msg_wrong_credentials);
        String[] server = LoginTest.texts(R.string.login_error_title_server, R.string.login_error_msg_server);
        // Another user's record is refused, which leads to the wrong-credentials dialog, not the
        // server dialog.
        assertArrayEquals("403", wrong, answerTo(login, "alice", "alice-pass", "/_users/org.couchdb.user:bob"));
        assertArrayEquals("404", server, answerTo(login, "alice", "alice-pass", "/_users/nobody"));
        // A successful response whose body is not JSON is treated like a server failure.
        assertArrayEquals("200, not JSON", server, answerTo(login, "alice", "alice-pass", "/_portal/files/reading.html"));
    }

    @Test
    public void savedCredentialsRoundTripEncrypted() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LoginAct login = LoginTest.launchWithPermission();
        IxvaVikApplication.getModel().setUsername("alice");
        // The password mixes punctuation, a non-ASCII letter and runs of "#" to check that none of
        // them are lost in the round trip.
        IxvaVikApplication.getModel().setPassword("p#:@ü/x######y");
        // Moving on to portal selection is the step that writes the encrypted credentials to
        // preference key "c".
        login.navigateToPortalSelection();

        String saved = PreferenceUtils.loadString(app, "c", null);
        // The stored value must not hold the username in plain text.
        assertFalse(saved.contains("alice"));
        assertArrayEquals(new String[] {"alice", "p#:@ü/x######y"}, Utils.loadCredentialsFromPreferences(app));

        SecurityUtils security = SecurityUtils.getInstance();
        String again = security.encryptEncodeString("alice######p");
        // Encrypting the same text twice gives two different outputs, yet each one still decrypts
        // to the original.
        assertNotEquals(again, security.encryptEncodeString("alice######p"));
        assertEquals("alice######p", security.decodeDecryptString(again));
        // The second cipher is the one the assertion labels for devices below API 28; it must also
        // round-trip.
        assertEquals("below API 28", "alice######p", SimpleCrypto.decrypt(app, SimpleCrypto.encrypt(app, "alice######p")));

        // Replacing the last four characters damages the stored value, and loading then returns
        // null instead of throwing.
        PreferenceUtils.saveString(app, "c", saved.substring(0, saved.length() - 4) + "AAAA");
        assertNull(Utils.loadCredentialsFromPreferences(app));
    }

    /**
     * Stores a sitting for the given user whose id, database name and user-database name are
     * derived from name, with the given status.
     */
    private static Sitting storedSitting(Database db, String user, String name, String readable, int status) throws Exception {
        Sitting sitting = new Sitting("S-" + name, name, readable, null, "b", "t", "user_" + name, "10", null, user,
                null, null, null);
        sitting.setStatus(status);
        return sitting.create(db);
    }

    @Test
    public void loginSyncsLocalSittingsWithTheServer() throws Exception {
        // Seeds the "sitting" database with a stale sitting, one sitting the server no longer
        // lists, another user's sitting and an old misc record.
        Database db = IxvaVikApplication.getDatabase("sitting");
        Sitting maths = new Sitting("S-MATHS-101", "course_maths_101", "Old Maths", null, "b", "t", "user_alice_maths_101",
                "5", null, "alice", null, null, null);
        maths.setStatus(1);
        maths.create(db);
        // Status 2 is given to both the sitting that should be removed and the other user's
        // sitting, so any later difference comes from the login alone.
        String gone = storedSitting(db, "alice", "course_gone", "Gone", 2).get_id();
        String bobs = storedSitting(db, "bob", "course_bob", "Bob's", 2).get_id();
        Map<String, Object> misc = new HashMap<>();
        misc.put("bruce", "old value");
        // The misc record is a plain document with only the bruce field, so its id can be compared
        // after login.
        String miscId = db.createDocument().putProperties(misc).getDocument().getId();
        // A local physics database with three documents already exists before login, which affects
        // the status of the physics sitting created by the sync.
        Database physics = IxvaVikApplication.getDatabase("course_physics_201");
        for (int i = 0; i < 3; i++) {
            physics.createDocument().putProperties(new HashMap<>(misc));
        }

        // The online login is the step that performs the sync.
        AppFlow.login(AppFlow.USER, AppFlow.PASSWORD);

        List<Sitting> alices = DBUtils.buildSittingList(db.getView(DBUtils.VIEW_SITTING).createQuery().run(), "alice");
        // After sync the user has exactly the two sittings the server lists.
        assertEquals(2, alices.size());
        Sitting updated = new Sitting(db.getDocument(maths.get_id()));
        assertEquals("Maths 101", updated.getReadableName());
        assertEquals("20", updated.getMaxTestQuestions());
        // The stale sitting is updated in place, with the server's readable name and question
        // count. Its status drops to 0, which the assertion message links to the
        // min_required_sequence_number rule.
        assertEquals("below min_required_sequence_number", 0, updated.getStatus());
        // The query order of the two sittings is not relied on, so the new physics sitting is
        // picked by its database name.
        Sitting created = alices.get(0).getDatabaseName().equals("course_physics_201") ? alices.get(0) : alices.get(1);
        assertEquals("course_physics_201", created.getDatabaseName());
        assertEquals("local copy reaches min_required_sequence_number", 2, created.getStatus());
        // A sitting of this user that the server no longer lists is deleted from the database.
        assertNull("no longer authorised", db.getExistingDocument(gone));
        // Sittings of other users are left as they were.
        assertEquals("another user's sitting", 2, new Sitting(db.getDocument(bobs)).getStatus());

        List<Misc> miscs = new ArrayList<>();
        QueryEnumerator rows = db.getView("miscview").createQuery().run();
        while (rows.hasNext()) {
            miscs.add(new Misc(rows.next().getDocument()));
        }
        // The existing misc record is reused, not duplicated: one record remains, with the same
        // id, and its bruce field now holds the server's value.
        assertEquals(1, miscs.size());
        assertEquals(miscId, miscs.get(0).getDocument().getId());
        assertEquals("org.couchdb.user:alice", miscs.get(0).bruce);
    }
}
