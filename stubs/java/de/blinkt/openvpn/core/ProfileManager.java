// Stand-in for the ics-openvpn engine (not served by any registry here): keeps the added profiles
// in memory and remembers the one last started.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

public class ProfileManager {

    private static ProfileManager sInstance;
    private static VpnProfile sConnectedProfile;

    private final List<VpnProfile> mProfiles = new ArrayList<VpnProfile>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ProfileManager();
        }
        return sInstance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        mProfiles.add(profile);
    }

    static synchronized void setConnectedVpnProfile(VpnProfile profile) {
        sConnectedProfile = profile;
    }

    public static synchronized void setConntectedVpnProfileDisconnected(Context context) {
        sConnectedProfile = null;
    }
}
