/*
 * Exercises the login area of the preferences screen against the stub server. Setup opens a server
 * session and waits for its stored ID. Each test then builds TWPreferencesActivity through
 * openSettings, which sets the shared activity field that view() reads, so openSettings must run
 * before any view lookup. Tests type credentials, press the confirm button and check the toast,
 * the visible layout, the credentials stored by TWLoginHelper, the requests the server recorded
 * and the broadcasts sent. Further tests cover field validation, logout, the forgotten-password
 * dialog and the recheck of stored logins by TWUserValidationHelper.
 */
package com.ixtazo.twpublishing.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.stub.StubServer;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {

    /**
     * The same application object is given to the helpers that store preferences, so tests can
     * read back what the activity wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * Replaced on every openSettings call, so view() always searches the most recently built
     * screen.
     */
    private TWPreferencesActivity activity;

    @Before
    public void openSession() throws Exception {
        server = TestSupport.startServer();
        new TWSessionHelper(app).openNewSession();
        // Later assertions compare this stored session ID with the sessions the server validated,
        // so no test may start before it is nonzero.
        TestSupport.waitUntil("session", () -> TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID") != 0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The unchecked cast lets a caller assign the result to any View subtype. A wrong type fails
     * with ClassCastException at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private TWPreferencesActivity openSettings() {
        // setup() drives the activity through create, start and resume, so its views are laid out
        // and their listeners are attached before the test touches them.
        activity = Robolectric.buildActivity(TWPreferencesActivity.class).setup().get();
        return activity;
    }

    /**
     * The same button also logs out once the screen shows a logged-in user, as the logout button
     * text asserted later shows.
     */
    private void typeAndConfirm(String email, String password) {
        ((EditText) view(R.id.txtEmail)).setText(email);
        ((EditText) view(R.id.txtPassword)).setText(password);
        view(R.id.btnConfirm).performClick();
    }

    private String waitForToast() throws Exception {
        // Resetting first keeps a toast from an earlier step from satisfying the wait. Because of
        // this the helper only works where the toast comes from asynchronous work that finishes
        // after the triggering call returns. The logout toast is shown during the click, so that
        // test reads it directly instead.
        ShadowToast.reset();
        TestSupport.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Used to prove that a check done on the device sent no Validate_Subscription request to the
     * server.
     */
    private boolean validateRequested() {
        for (String request : server.requests()) {
            if (request.endsWith("Validate_Subscription")) {
                return true;
            }
        }
        return false;
    }

    private void storeEmailLogin(String email, String password) {
        // The helper takes the password before the email, the reverse of this method's parameters.
        TWLoginHelper.storeUserEmailAndPassword(app, password, email);
        // Storing credentials with the DIGITAL type is what makes isLoggedIn report true for an
        // email login, as isLoggedInForEmailAndGoogleUsers shows.
        TWLoginHelper.storeUserCredentials(app, 1, "A", "B", TWLoginHelper.SUBSCRIPTIONTYPE_DIGITAL, null);
    }

    @Test
    public void loginThroughSettingsShowsUserStoresCredentialsAndBroadcasts() throws Exception {
        openSettings();
        // With nothing stored yet, the description names all subscription types.
        assertEquals(activity.getString(R.string.subscription_alltypes), ((TextView) view(R.id.txtDescriptionAbo)).getText().toString());
        typeAndConfirm("reader@example.com", "secret");
        assertEquals("Logged in as reader@example.com", waitForToast());

        assertEquals(View.VISIBLE, view(R.id.layoutLoggedIn).getVisibility());
        assertEquals(View.GONE, view(R.id.layoutNotLoggedIn).getVisibility());
        assertEquals("reader@example.com", ((TextView) view(R.id.txtLoggedInUsername)).getText().toString());
        assertEquals(activity.getString(R.string.subscription_logout), ((TextView) view(R.id.btnConfirm)).getText().toString());
        assertEquals("secret", TWLoginHelper.getPassword(app));
        // These values come from the stub server's answer for this account.
        assertEquals(1001, TWLoginHelper.getSubscriptionID(app));
        assertEquals("REF-1001", TWLoginHelper.getSubscriptionReference(app));
        // The login must have validated the session opened in setup, not some other session.
        assertTrue(server.sessionValidated(TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID")));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(TWLoginHelper.INTENT_ACTION_USER_LOGGED_IN, broadcasts.get(broadcasts.size() - 1).getAction());

        // Opened again, the settings name the stored DIGITAL subscription.
        openSettings();
        assertEquals(activity.getString(R.string.subscription_digital), ((TextView) view(R.id.txtDescriptionAbo)).getText().toString());
    }

    @Test
    public void refusedLoginShowsMappedErrorAndDropsStoredCredentials() throws Exception {
        // Each row holds an email, a password and the error code the server returns for it. Code
        // E7 maps to login_error_e7, and anything else maps to login_error_e21.
        String[][] cases = {{"reader@example.com", "wrong", "E7"}, {"old@example.com", "old", "E21"}};
        for (String[] c : cases) {
            openSettings();
            typeAndConfirm(c[0], c[1]);
            String expected = activity.getString(c[2].equals("E7") ? R.string.login_error_e7 : R.string.login_error_e21);
            // The code is passed as the assertion message so that a failure names the case that
            // failed.
            assertEquals(c[2], expected, waitForToast());
            assertEquals(View.VISIBLE, view(R.id.layoutNotLoggedIn).getVisibility());
            assertNull(TWLoginHelper.getEmail(app));
            assertNull(TWLoginHelper.getPassword(app));
            assertFalse(TWLoginHelper.isLoggedIn(app));
        }
        // Neither refused login may send the logged-in broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void fieldErrorsShowWithoutRequest() throws Exception {
        openSettings();
        EditText email = view(R.id.txtEmail);
        EditText password = view(R.id.txtPassword);
        String emailError = activity.getString(R.string.login_email_validation_error);
        typeAndConfirm("", "secret");
        assertEquals(emailError, email.getError().toString());
        // The error is cleared so the next assertion proves the malformed address sets it again
        // rather than the old error still showing.
        email.setError(null);
        typeAndConfirm("reader-at-example", "secret");
        assertEquals(emailError, email.getError().toString());
        // The keyboard's Go action submits like the button.
        email.setText("reader@example.com");
        password.setText("");
        // Firing the IME Go action on the password field submits the form without pressing the
        // button.
        password.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(activity.getString(R.string.login_password_validation_error), password.getError().toString());
        TestSupport.settle(300);
        // After the pause, no Validate_Subscription request may have been sent, because all three
        // attempts failed the checks on the device.
        assertFalse(validateRequested());
    }

    @Test
    public void logoutClearsFieldsAndStoredLogin() throws Exception {
        // With a login stored before the screen is built, the screen opens in the logged-in state.
        storeEmailLogin("reader@example.com", "secret");
        openSettings();
        assertEquals(View.VISIBLE, view(R.id.layoutLoggedIn).getVisibility());
        ((EditText) view(R.id.txtEmail)).setText("typed@example.com");
        view(R.id.btnConfirm).performClick();

        assertEquals(activity.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.layoutNotLoggedIn).getVisibility());
        assertEquals("", ((EditText) view(R.id.txtEmail)).getText().toString());
        assertEquals("", ((EditText) view(R.id.txtPassword)).getText().toString());
        assertFalse(TWLoginHelper.isLoggedIn(app));
        assertNull(TWLoginHelper.getEmail(app));
        // Logout resets the stored subscription ID to 0 as well as the email.
        assertEquals(0, TWLoginHelper.getSubscriptionID(app));
    }

    @Test
    public void forgottenPasswordDialogSendsMailAndShowsAnswer() throws Exception {
        // Shipped settings: the link is shown and, with no recovery URL, opens the in-app dialog.
        openSettings();
        TextView link = view(R.id.txtForgetPassword);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        TestSupport.settle(100);
        // No activity is started, so no outside page is opened for password recovery.
        assertNull(shadowOf(app).getNextStartedActivity());
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("forgetpassword");
        assertTrue(dialog.getDialog().isShowing());
        EditText email = (EditText) dialog.getView().findViewById(R.id.txtForgetPasswordEmail);

        email.setText("nobody@example.com");
        dialog.getView().findViewById(R.id.btnSendPassword).performClick();
        // The server's message for an unknown address is shown, and the dialog stays open so the
        // user can try again.
        assertEquals("Unknown email address", waitForToast());
        assertTrue(dialog.getDialog().isShowing());

        email.setText("reader@example.com");
        dialog.getView().findViewById(R.id.btnSendPassword).performClick();
        assertEquals(activity.getString(R.string.lost_password_sent), waitForToast());
        // Only the known address triggered a mail.
        assertEquals(List.of("reader@example.com"), server.passwordMails());
        String request = server.requests().get(server.requests().size() - 1);
        // The last request must carry the session ID stored in setup.
        assertTrue(request, request.contains("SessionID=" + TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID")));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void isLoggedInForEmailAndGoogleUsers() {
        assertFalse(TWLoginHelper.isLoggedIn(app));
        storeEmailLogin("reader@example.com", "secret");
        assertTrue(TWLoginHelper.isLoggedIn(app));
        // Clearing the logged-in flag overrides stored credentials that are still present.
        TWLoginHelper.setLoggedIn(false, app);
        assertFalse(TWLoginHelper.isLoggedIn(app));

        // The email login is dropped first, so the next check proves that an in-app subscription
        // alone counts as logged in.
        TWLoginHelper.logoutUser(app);
        TWLoginHelper.storeInAppSubscriptionCredentials(app, 2001, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
        assertTrue(TWLoginHelper.isLoggedIn(app));
        TWLoginHelper.setLoggedIn(false, app);
        assertFalse(TWLoginHelper.isLoggedIn(app));
    }

    @Test
    public void startupRecheckKeepsValidLoginAndDropsRefusedOne() throws Exception {
        // Captured before the test stores anything, and final so the wait lambda below can use it.
        final int session = TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID");
        storeEmailLogin("reader@example.com", "secret");
        new TWUserValidationHelper(app).updateUserProfiles();
        TestSupport.waitUntil("validated session", () -> server.sessionValidated(session));
        // The pause gives any late answer time to change the stored login before the checks run.
        TestSupport.settle(200);
        assertTrue(TWLoginHelper.isLoggedIn(app));
        assertEquals(1001, TWLoginHelper.getSubscriptionID(app));

        // The server refuses this old account, as in the E21 login case, so the recheck must drop
        // it.
        storeEmailLogin("old@example.com", "old");
        new TWUserValidationHelper(app).updateUserProfiles();
        TestSupport.waitUntil("expired login dropped", () -> !TWLoginHelper.isLoggedIn(app));

        TWLoginHelper.storeInAppSubscriptionCredentials(app, 2002, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
        new TWUserValidationHelper(app).updateUserProfiles();
        TestSupport.waitUntil("expired in-app subscription dropped", () -> !TWLoginHelper.isLoggedIn(app));
        // The last Validate_Subscription body carried the in-app subscription ID, which shows that
        // Google subscriptions are rechecked by their ID.
        assertEquals(2002, (int) server.lastBody("Validate_Subscription").get("SubscriptionId").getAsInt());
    }
}
