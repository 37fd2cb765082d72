package io.sydarix.vpn.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.ActivityCompat;

import io.sydarix.vpn.net.VPNManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity which listens for logout broadcasts and returns to the login screen.
 */
public class VPNActivity extends BaseActivity {
    private static final Logger LOG = LoggerFactory.getLogger(VPNActivity.class.getSimpleName());

    public static final String EXTRA_CODE = "VPN.extra.code";
    public static final String EXTRA_MESSAGE = "VPN.extra.message";
    public static final String EXTRA_USER_ACTION = "VPN.extra.user";
    /**
     * Intent broadcasted to cause the activity to log out
     */
    public static final String ACTION_LOGGED_OUT = "VPN.ACTION.logout";

    // Listen in children for the logout broadcast event
    private BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (ACTION_LOGGED_OUT.equals(intent.getAction())) {
                LOG.debug("logout received");
                // Finishes this activity and those below it in the task with the same affinity,
                // then opens login with the broadcast's message.
                ActivityCompat.finishAffinity(VPNActivity.this);
                LoginActivity.start(VPNActivity.this, intent.getStringExtra(VPNActivity.EXTRA_MESSAGE));
            }
        }
    };

    @Override protected void onResume() {
        super.onResume();
        // Registered only while resumed, so a logout broadcast sent while no activity is in the
        // foreground is not received here.
        registerReceiver(mLogoutReceiver, new IntentFilter(ACTION_LOGGED_OUT));
    }

    @Override protected void onPause() {
        super.onPause();
        unregisterReceiver(mLogoutReceiver);
    }

    /**
     * Pass activity results through into the VPNManager
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded whatever its request code, and VPNManager decides which ones
        // it handles.
        VPNManager.getShared().handleVpnConnectActivityResult(requestCode, resultCode, data);
    }
}
