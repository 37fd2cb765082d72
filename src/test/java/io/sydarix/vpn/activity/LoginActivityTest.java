/*
 * Drives LoginActivity under Robolectric: submit fills the email and password fields and clicks
 * the login button, then each test waits on the main looper for the outcome and checks the shared
 * Session, the message text view or the next started activity. Tests that need replies start
 * ApiStubServer on its default port, while the empty-field test binds a MockWebServer to that same
 * port so it can count requests. tearDown runs TestSupport.reset after each test.
 */
package io.sydarix.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiStubServer;

import com.squareup.okhttp.mockwebserver.MockWebServer;

import io.sydarix.vpn.R;
import io.sydarix.vpn.TestSupport;
import io.sydarix.vpn.util.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 2: logging in through LoginActivity against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    private static LoginActivity submit(String email, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the fields are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_email_et)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_et)).setText(password);
        // The outcome of the click is checked only after main looper work runs, so callers wait
        // with TestSupport.idleUntil before asserting.
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private static String message(LoginActivity activity) {
        return ((TextView) activity.findViewById(R.id.login_message_tv)).getText().toString();
    }

    private static void assertOpensDrawer(LoginActivity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, and it is null when
        // nothing was started, so the next line would then throw.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the login screen called finish() instead of staying under the drawer.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goodCredentialsStoreSessionAndOpenDrawer() throws Exception {
        ApiStubServer.start(ApiStubServer.DEFAULT_PORT);
        LoginActivity activity = submit(TestSupport.EMAIL, TestSupport.PASSWORD);
        // The email and password checked next must be exactly the ones typed into the form.
        assertTrue(TestSupport.idleUntil(() -> Session.getShared().isLoggedIn()));
        assertEquals(TestSupport.EMAIL, Session.getShared().getEmail());
        assertEquals(TestSupport.PASSWORD, Session.getShared().getPassword());
        assertOpensDrawer(activity);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndStaysLoggedOut() throws Exception {
        ApiStubServer.start(ApiStubServer.DEFAULT_PORT);
        LoginActivity activity = submit(TestSupport.EMAIL, "wrong");
        // An empty message means no reply has been shown yet, so the test waits for any text
        // before comparing it.
        assertTrue(TestSupport.idleUntil(() -> !message(activity).isEmpty()));
        assertEquals("Invalid email or password", message(activity));
        assertFalse(Session.getShared().isLoggedIn());
        // A null next activity shows the failed login navigated nowhere.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedWithoutRequest() throws Exception {
        MockWebServer server = new MockWebServer();
        // Using the same port as ApiStubServer means any request the activity sends is recorded,
        // so a count of zero proves validation stopped both submissions.
        server.start(ApiStubServer.DEFAULT_PORT);
        try {
            LoginActivity noPassword = submit(TestSupport.EMAIL, "");
            LoginActivity noEmail = submit("", TestSupport.PASSWORD);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping after idling gives a request sent from a background thread time to reach
            // the server before the count is read.
            Thread.sleep(500);
            String required = noPassword.getString(R.string.login_fields_required);
            assertEquals(required, message(noPassword));
            assertEquals(required, message(noEmail));
            assertEquals(0, server.getRequestCount());
        } finally {
            // Shutting down in finally frees the port even when an assertion fails.
            server.shutdown();
        }
    }

    @Test
    public void alreadyLoggedInGoesStraightToDrawer() throws Exception {
        TestSupport.login();
        // With a session already stored, setup alone must forward to DrawerActivity without any
        // click.
        assertOpensDrawer(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    @Test
    public void startShowsMessageAndForgottenLinkOpensBrowser() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivity.start(first, "Your session has expired");
        Intent intent = shadowOf(first).getNextStartedActivity();
        // The intent built by LoginActivity.start is replayed into a second instance, which must
        // show the message carried in it.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("Your session has expired", message(activity));

        activity.findViewById(R.id.login_forgot_tv).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the path suffix is checked, so the base URL is left open.
        assertTrue(view.getDataString(), view.getDataString().endsWith("/forgotten-password"));
    }
}
