// Stand-in for the ics-openvpn engine (not served by any registry here): not an Android service;
// the one object exists once VPNLaunchHelper has started it, and it keeps the connect time.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

public class OpenVPNService {

    public interface ConfigIntentProvider {
        Intent obtainConfigIntent(Context context);
    }

    /**
     * Stops the tunnel; here that only resets the connect time and reports LEVEL_NOTCONNECTED.
     */
    public class Management {
        public void stopVPN() {
            mConnecttime = 0;
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    // Set from the thread that starts the VPN and read from the UI thread.
    private static volatile OpenVPNService sInstance;

    private final Management mManagement = new Management();
    private volatile ConfigIntentProvider mIntentProvider;
    private volatile long mConnecttime;

    /**
     * Null until VPNLaunchHelper has started the service; the object is kept after a stop.
     */
    public static OpenVPNService getSingleton() {
        return sInstance;
    }

    static synchronized OpenVPNService start() {
        if (sInstance == null) {
            sInstance = new OpenVPNService();
        }
        return sInstance;
    }

    public void setIntentProvider(ConfigIntentProvider provider) {
        mIntentProvider = provider;
    }

    /**
     * Milliseconds since the epoch when the tunnel came up, 0 when not connected.
     */
    public long getConnecttime() {
        return mConnecttime;
    }

    void setConnecttime(long time) {
        mConnecttime = time;
    }

    public Management getManagement() {
        return mManagement;
    }
}
