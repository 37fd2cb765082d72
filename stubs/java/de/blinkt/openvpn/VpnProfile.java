// Stand-in for the ics-openvpn engine (not served by any registry here): a profile holds the
// settings the app fills in; only the checks the app calls are made.
package de.blinkt.openvpn;

import android.content.Context;
import android.text.TextUtils;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {

    public String mName;
    // PEM text of the inline <ca> block.
    public String mCaCert;
    public Connection[] mConnections;
    public boolean mUsePull;
    public boolean mNobind;
    public boolean mUseUdp;
    public boolean mPersistTun;
    public String mUsername;
    public String mPassword;
    public String mCipher;
    public int mAuthenticationType;
    public String mCustomConfigOptions;
    public boolean mUseCustomConfig;

    /**
     * R.string.no_error_found when there is a connection and a CA, otherwise another string id.
     */
    public int checkProfile(Context context) {
        if (mConnections == null || mConnections.length == 0 || TextUtils.isEmpty(mCaCert)) {
            // The app has no string for an incomplete profile; callers only compare with
            // no_error_found.
            return R.string.no_vpn_support_image;
        }
        return R.string.no_error_found;
    }

    /**
     * 0 when username and password are set, otherwise the string id asking for them. The flag is
     * not used here.
     */
    public int needUserPWInput(boolean ignoreTransient) {
        if (TextUtils.isEmpty(mUsername) || TextUtils.isEmpty(mPassword)) {
            return R.string.state_user_vpn_password;
        }
        return 0;
    }
}
