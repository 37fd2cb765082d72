// Stand-in for the ics-openvpn engine (not served by any registry here): "starting" a profile
// opens no tunnel; it reports connecting and then connected.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    /**
     * Reports on the caller's thread and returns once the state is LEVEL_CONNECTED.
     */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        ProfileManager.setConnectedVpnProfile(profile);
        OpenVPNService service = OpenVPNService.start();

        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);

        // Set before CONNECTED is reported, so listeners see a running duration.
        service.setConnecttime(System.currentTimeMillis());
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
    }
}
