/*
 * Exercises the connect flow from a logged-in DrawerActivity: openCity logs in, waits until the
 * data proxy knows the city and selects it, and connect taps the fragment's button, answers the
 * VPN permission request with RESULT_OK and waits for Connected. Assertions read three things that
 * must agree: the shared VPNManager state, the connect button's text and the fragments held by the
 * support fragment manager. The quick connect test works through the fragment tagged "quick"
 * instead, and the auth failure test injects an engine state change through VpnStatus. tearDown
 * runs TestSupport.reset after each test.
 */
package io.sydarix.vpn.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

import io.sydarix.vpn.R;
import io.sydarix.vpn.TestSupport;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.activity.DrawerActivity;
import io.sydarix.vpn.net.VPNManager;
import io.sydarix.vpn.net.VPNManager.VPNState;
import io.sydarix.vpn.util.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 6 to 9: quick connect, connect and disconnect, upgrade, and the VPN state alerts, from a
 * logged-in DrawerActivity against the API and OpenVPN stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFragmentTest {
    /**
     * Set by openCity or by the quick connect test; connect and later assertions read the activity
     * from here.
     */
    private DrawerActivity mActivity;

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void quickConnectShowsFlagsAndConnectsToTheSelectedOne() throws Exception {
        TestSupport.login();
        mActivity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        View v = mActivity.getSupportFragmentManager().findFragmentByTag("quick").getView();
        // The flags are checked only after the progress bar turns GONE, which marks the quick
        // connect data as loaded.
        assertTrue(TestSupport.idleUntil(() -> v.findViewById(R.id.pb_quick_connect).getVisibility() == View.GONE));
        int[] flags = {R.id.quick_connect_flag1, R.id.quick_connect_flag2, R.id.quick_connect_flag3};
        for (int id : flags) {
            ImageButton flag = v.findViewById(id);
            assertEquals(View.VISIBLE, flag.getVisibility());
            assertNotNull(flag.getDrawable());
        }
        // Only the first flag's image is pinned to a resource; the other two need only be visible
        // with some drawable.
        assertEquals(R.drawable.lrg_gb, shadowOf(((ImageButton) v.findViewById(flags[0])).getDrawable()).getCreatedFromResId());

        ImageButton second = v.findViewById(flags[1]);
        second.performClick();
        // Selecting a flag gives it the highlight background and puts the unhighlight background
        // back on the flag chosen before.
        assertEquals(R.drawable.quick_connect_highlight, shadowOf(second.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.quick_connect_unhighlight,
                shadowOf(v.findViewById(flags[0]).getBackground()).getCreatedFromResId());

        v.findViewById(R.id.quick_connect_button).performClick();
        // The state is Connecting straight after the click, before any idling, and the expected
        // city Los Angeles is the one behind the second flag.
        assertEquals(VPNState.Connecting, VPNManager.getShared().getState());
        assertEquals("Los Angeles", VPNManager.getShared().getCurrentCity().city);
        // Idling runs the pending fragment transaction so ConnectFragment is what the content
        // container holds.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(R.id.nav_content_fragment_container);
        assertTrue(shown instanceof ConnectFragment);
        assertEquals("Los Angeles", ((TextView) shown.getView().findViewById(R.id.connect_server_title)).getText().toString());
    }

    @Test
    public void connectsThroughThePermissionResultAndDisconnects() throws Exception {
        View v = openCity("London");
        // No certificate is stored before connecting; connect must leave one in the Session.
        assertNull(Session.getShared().getCertificate());
        connect(v);
        assertNotNull(Session.getShared().getCertificate());
        assertEquals(mActivity.getString(R.string.disconnect_caps), button(v).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.connect_duration_row).getVisibility());
        String duration = ((TextView) v.findViewById(R.id.connect_duration_tv)).getText().toString();
        // The pattern matches 00:00:00 up to 00:00:09, so the timer must show under ten seconds
        // since connecting.
        assertTrue(duration, duration.matches("00:00:0\\d"));
        // A completed connection adds the city's name to the recent list.
        assertTrue(Session.getShared().getRecent().contains("London"));

        // The same button, now labelled disconnect, disconnects once the main looper runs.
        button(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VPNState.Disconnected, VPNManager.getShared().getState());
        // After disconnecting the duration row is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.connect_duration_row).getVisibility());
    }

    @Test
    public void cityOutsideThePlanOffersTheUpgradeWithItsDiscount() throws Exception {
        View v = openCity("Frankfurt");
        // For Frankfurt the button shows the upgrade label and the discount text instead of
        // connect.
        assertEquals(mActivity.getString(R.string.upgrade_caps), button(v).getText().toString());
        TextView discount = v.findViewById(R.id.connect_upgrade_discount);
        assertEquals(View.VISIBLE, discount.getVisibility());
        // get_pct_off is filled with the string "20", while the banner format below takes the
        // integer 20 and is upper-cased; both must equal the screen text exactly.
        assertEquals(String.format(mActivity.getString(R.string.get_pct_off), "20"), discount.getText().toString());
        TextView banner = mActivity.findViewById(R.id.list_banner);
        String bannerText = String.format(mActivity.getString(R.string.upgrade_now_discount), 20).toUpperCase();
        // The banner is filled asynchronously, so the test waits for the exact string before
        // checking it is visible.
        assertTrue(TestSupport.idleUntil(() -> bannerText.equals(banner.getText().toString())));
        assertEquals(View.VISIBLE, banner.getVisibility());

        button(v).performClick();
        // The upgrade click opens a progress dialog that must be showing at once and closed by the
        // time the browser intent has started.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(TestSupport.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivity() != null));
        Intent view = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The pattern requires a non-empty loginToken query value.
        assertTrue(view.getDataString(), view.getDataString().matches("https://secure\\.example\\.com/\\?loginToken=.+"));
        assertFalse(progress.isShowing());
        // Upgrading leaves the VPN state at Disconnected.
        assertEquals(VPNState.Disconnected, VPNManager.getShared().getState());
    }

    @Test
    public void authFailureDisconnectsAndShowsTheEngineMessage() throws Exception {
        View v = openCity("London");
        connect(v);

        // Feeding AUTH_FAILED with LEVEL_AUTH_FAILED into VpnStatus plays an engine rejection; the
        // resource id passed here is the text the alert must show.
        VpnStatus.updateStateString("AUTH_FAILED", "", R.string.state_user_vpn_password,
                VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VPNState.Disconnected, VPNManager.getShared().getState());
        assertEquals(mActivity.getString(R.string.connect_caps), button(v).getText().toString());
        // The last AlertDialogCompatFragment in the manager's list is kept, so a later alert wins
        // if there are several.
        AlertDialogCompatFragment alert = null;
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AlertDialogCompatFragment) {
                alert = (AlertDialogCompatFragment) f;
            }
        }
        assertNotNull(alert);
        assertTrue(alert.getDialog().isShowing());
        TextView message = alert.getDialog().findViewById(android.R.id.message);
        assertEquals(mActivity.getString(R.string.state_user_vpn_password), message.getText().toString());
    }

    /** Logs in, waits for the server list and opens the city's ConnectFragment from the drawer. */
    private View openCity(String city) throws Exception {
        TestSupport.login();
        mActivity = Robolectric.buildActivity(DrawerActivity.class).setup().get();
        // cityWithName is null until the server list has loaded, so the test waits before
        // selecting the city.
        assertTrue(TestSupport.idleUntil(() -> VPNApplication.getDataProxy().cityWithName(city) != null));
        mActivity.citySelected(VPNApplication.getDataProxy().cityWithName(city));
        shadowOf(Looper.getMainLooper()).idle();
        // The selected city's ConnectFragment is found under a tag equal to the city name.
        return mActivity.getSupportFragmentManager().findFragmentByTag(city).getView();
    }

    /** Taps connect, grants the VPN permission the app asks for and waits for Connected. */
    private void connect(View v) throws Exception {
        button(v).performClick();
        assertEquals(VPNState.Connecting, VPNManager.getShared().getState());
        assertEquals(mActivity.getString(R.string.connecting_ellps_caps), button(v).getText().toString());
        // The permission request goes out through startActivityForResult; receiveResult hands
        // RESULT_OK back to the activity, after which the connection must finish.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(mActivity).peekNextStartedActivityForResult() != null));
        IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
        shadowOf(mActivity).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Connected is awaited together with the disconnect label, so later assertions see the
        // finished UI update.
        assertTrue(TestSupport.idleUntil(() -> VPNManager.getShared().getState() == VPNState.Connected
                && button(v).getText().toString().equals(mActivity.getString(R.string.disconnect_caps))));
    }

    private static TextView button(View v) {
        return v.findViewById(R.id.connect_btn);
    }
}
