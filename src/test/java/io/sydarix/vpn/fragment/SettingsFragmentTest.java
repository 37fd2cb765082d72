/*
 * Checks the settings fragment opened from DrawerActivity's menu: openSettings logs in, waits
 * until the Session holds a user name, clicks the settings item and runs only the pending fragment
 * transaction, keeping controller, activity and fragment in fields. Preferences are looked up by
 * their key strings; summary reads a preference's summary and click fires its listener and returns
 * the activity it starts. Logout is tested through the logout preference and through a stored
 * session with an expired token, after which a new drawer must return to LoginActivity with a
 * message. tearDown runs TestSupport.reset after each test.
 */
package io.sydarix.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.Preference;

import de.blinkt.openvpn.core.VpnStatus;

import io.sydarix.vpn.R;
import io.sydarix.vpn.TestSupport;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.activity.DrawerActivity;
import io.sydarix.vpn.activity.LoginActivity;
import io.sydarix.vpn.activity.VPNActivity;
import io.sydarix.vpn.util.Session;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 10 and 11: the settings screen opened from the drawer menu with its account values and
 * links, and logging out from it or on a 401 reply, back to LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Kept so a test can take the activity through pause, stop and destroy.
     */
    private ActivityController<DrawerActivity> mController;
    private DrawerActivity mActivity;
    /**
     * Found by the tag "settings" once the menu transaction has run.
     */
    private SettingsFragment mSettings;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void settingsShowTheAccountAndOpenItsLinks() throws Exception {
        openSettings();
        assertEquals("demo1001", summary(R.string.pref_username));
        assertEquals(TestSupport.EMAIL, summary(R.string.pref_email));
        assertEquals("Free Trial", summary(R.string.pref_plan_name));
        // The expiry summary is matched only on a substring, leaving its format open.
        assertTrue(summary(R.string.pref_plan_expiry), summary(R.string.pref_plan_expiry).contains("2030"));
        assertEquals("1.0.8", summary(R.string.pref_version));

        VpnStatus.logError(R.string.no_vpn_support_image);
        Intent chooser = click(R.string.pref_logs);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT; startsWith accepts both
        // ACTION_SEND and ACTION_SEND_MULTIPLE.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getAction(), send.getAction().startsWith(Intent.ACTION_SEND));
        // EXTRA_STREAM may hold one Uri or a list, and String.valueOf lets the check work for
        // either.
        String streams = String.valueOf(send.getExtras().get(Intent.EXTRA_STREAM));
        assertTrue(streams, streams.contains(".log"));

        assertEquals("market://details?id=io.sydarix.vpn", click(R.string.pref_rate).getDataString());
        assertEquals("http://support.example.com", click(R.string.pref_support).getDataString());
        Intent account = click(R.string.pref_account_view);
        assertEquals(Intent.ACTION_VIEW, account.getAction());
        // Like the upgrade link, the account link must carry a non-empty loginToken.
        assertTrue(account.getDataString(), account.getDataString().matches("https://my\\.example\\.com/\\?loginToken=.+"));
    }

    @Test
    public void leavingSettingsBeforeTheAccountReplyKeepsTheAppRunning() throws Exception {
        openSettings();
        // The screen is torn down while the account request is still unanswered.
        mController.pause().stop().destroy();
        // The account reply from the stand-in lands on the main looper after the screen is gone.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null context shows the fragment was detached by the time the reply arrived.
        assertNull(mSettings.getContext());
    }

    @Test
    public void logOutFromSettingsOrOnAnUnauthorizedReplyReturnsToLogin() throws Exception {
        openSettings();
        Preference logout = mSettings.findPreference(mActivity.getString(R.string.pref_logout));
        // The listener is called directly, and the Session and cached cities must already be
        // cleared on return, before any idling.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        assertFalse(Session.getShared().isLoggedIn());
        assertTrue(VPNApplication.getDataProxy().getCachedCities().isEmpty());
        assertTrue(TestSupport.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null));
        assertEquals(LoginActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());

        // A session holding the token "expired-token" sets up the unauthorized case; the new
        // drawer must clear the session and pass "Session expired" to LoginActivity in
        // EXTRA_MESSAGE.
        Session.getShared().login(null, TestSupport.EMAIL, null, TestSupport.PASSWORD, "expired-token");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> shadowOf(drawer).peekNextStartedActivity() != null));
        Intent login = shadowOf(drawer).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("Session expired", login.getStringExtra(VPNActivity.EXTRA_MESSAGE));
        assertFalse(Session.getShared().isLoggedIn());
    }

    /** Logs in, waits for the account from the server list, then picks Settings in the menu. */
    private void openSettings() throws Exception {
        TestSupport.login();
        mController = Robolectric.buildActivity(DrawerActivity.class).setup();
        mActivity = mController.get();
        assertTrue(TestSupport.idleUntil(() -> Session.getShared().getUserName() != null));
        shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        // Run only the transaction, so the account request is still unanswered on return.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        mSettings = (SettingsFragment) mActivity.getSupportFragmentManager().findFragmentByTag("settings");
    }

    private String summary(int key) {
        // String.valueOf turns a null summary into "null" instead of throwing, so a missing value
        // fails the equality check.
        return String.valueOf(mSettings.findPreference(mActivity.getString(key)).getSummary());
    }

    /** Clicks the preference and returns the activity it starts, waiting for an SSO token. */
    private Intent click(int key) throws Exception {
        Preference preference = mSettings.findPreference(mActivity.getString(key));
        // onPreferenceClick must return true, meaning the click was handled.
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        assertTrue(TestSupport.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null));
        return shadowOf(mActivity).getNextStartedActivity();
    }
}
