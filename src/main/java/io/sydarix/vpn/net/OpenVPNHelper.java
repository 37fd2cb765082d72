/*
 * Drives an OpenVPN connection for a chosen server. connect makes sure the session has a CA
 * certificate, fetching it from the config endpoint if missing. buildProfile turns the
 * certificate, server address and session credentials into a VpnProfile. startVPN asks Android for
 * VPN permission before launching OpenVPN on a worker thread. The profile being started is kept in
 * mCurrentProfile, so handleVpnConnectActivityResult must follow startVPN on the same instance,
 * and the activity must forward its result with VPN_CONNECT_REQUEST_CODE.
 */
package io.sydarix.vpn.net;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.preference.PreferenceManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.Connection;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import io.sydarix.vpn.ISession;
import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.model.Server;
import io.sydarix.vpn.net.response.BaseResponse;
import io.sydarix.vpn.net.response.ConfigResponse;
import io.sydarix.vpn.util.Session;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class OpenVPNHelper {

    private static final Logger LOG = LoggerFactory.getLogger(OpenVPNHelper.class.getSimpleName());

    /**
     * Set by startVPN and read later when the permission result arrives and by the launch thread.
     */
    private VpnProfile mCurrentProfile;

    public static final int VPN_CONNECT_REQUEST_CODE = 1042;

    /**
     * Set when a root command exits with 0, and reset at the start of each startVPN.
     */
    private boolean mCmfixed = false;

    public OpenVPNHelper() {
        new Intent(VPNApplication.getContext(), OpenVPNService.class);
    }

    public void connect(final Server server, final Activity context) {
        // Without a certificate, one is fetched asynchronously first. The connection then starts
        // from the callback whether the fetch succeeded, returned no certificate or failed.
        if (Session.getShared().getCertificate() == null) {
            Call<BaseResponse<ConfigResponse>> call = NetworkUtil.getService().config();
            call.enqueue(new Callback<BaseResponse<ConfigResponse>>() {
                @Override
                public void onResponse(Response<BaseResponse<ConfigResponse>> response, Retrofit retrofit) {
                    if (response.isSuccess() && response.body() != null && response.body().getData() != null && response.body().getData().cert != null) {
                        Session.getShared().setCertificate(response.body().getData().cert);
                    }

                    doStartConnect(server, context);
                }

                @Override
                public void onFailure(Throwable t) {
                    LOG.warn(t.toString());

                    doStartConnect(server, context);
                }
            });

            return;
        }

        doStartConnect(server, context);
    }

    private void doStartConnect(Server server, Activity context) {
        LOG.debug("start connect to: " + server.servername);

        VpnProfile profile = buildProfile(server, Session.getShared());

        ProfileManager pm = ProfileManager.getInstance(context);
        // Each connect registers a newly built profile with ProfileManager before starting it.
        pm.addProfile(profile);

        startVPN(profile, context);
    }

    public void disconnect() {
        LOG.debug("start disconnect");

        // stop reconnect and change status to disconnected
        ProfileManager.setConntectedVpnProfileDisconnected(VPNApplication.getContext());

        // terminates connection
        OpenVPNService service = OpenVPNService.getSingleton();
        // Without a running service or management link there is nothing to stop, so only the
        // service reference is logged.
        if (service != null && service.getManagement() != null) {
            LOG.debug("fire disconnect");
            service.getManagement().stopVPN();
        } else {
            LOG.debug("" + service);
        }
    }

    private void startVPN(VpnProfile profile, Activity activity) {
        mCurrentProfile = profile;
        mCmfixed = false;

        int result = profile.checkProfile(activity);
        // checkProfile returns a string resource id; any result other than no_error_found ends the
        // attempt here.
        if (result == R.string.no_error_found) {
            Intent intent = VpnService.prepare(activity);

            // Check if we want to fix /dev/tun
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean usecm9fix = prefs.getBoolean("useCM9Fix", false);

            boolean loadTunModule = prefs.getBoolean("loadTunModule", false);

            if (loadTunModule)
                executeSUcmd("insmod /system/lib/modules/tun.ko");

            // Both root commands share mCmfixed, so a successful module load also causes the chown
            // step to be skipped.
            if (usecm9fix && !mCmfixed)
                executeSUcmd("chown system /dev/tun");

            // VpnService.prepare returns null when permission is already granted. In that case the
            // result handler is called directly, as if the user had approved.
            if (intent != null) {
                // Ask the user for VPN permission
                VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                        VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
                try {
                    activity.startActivityForResult(intent, VPN_CONNECT_REQUEST_CODE);
                } catch (ActivityNotFoundException ane) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                }
            } else {
                handleVpnConnectActivityResult(VPN_CONNECT_REQUEST_CODE, Activity.RESULT_OK, null);
            }
        }
    }

    public void handleVpnConnectActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_CONNECT_REQUEST_CODE && Activity.RESULT_OK == resultCode) {
            // A non-zero value leaves the status waiting for password input and does not start
            // OpenVPN.
            int needpw = mCurrentProfile.needUserPWInput(false);
            if (needpw != 0) {
                VpnStatus.updateStateString("USER_VPN_PASSWORD", "", R.string.state_user_vpn_password,
                        VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            } else {
                LOG.debug("handleVpnConnectActivityResult");

                // Launching runs on a new thread so the calling thread, such as the activity's
                // result callback, is not blocked.
                new startOpenVpnThread().start();
            }

        }

    }

    private class startOpenVpnThread extends Thread {

        @Override
        public void run() {
            LOG.debug("startOpenVpnThread run");

            VPNLaunchHelper.startOpenVpn(mCurrentProfile, VPNApplication.getContext());
        }
    }

    private void executeSUcmd(String command) {
        // Runs the command as root through su -c and blocks until it exits; failures are only
        // logged through VpnStatus.
        ProcessBuilder pb = new ProcessBuilder("su", "-c", command);
        try {

            Process p = pb.start();
            int ret = p.waitFor();
            if (ret == 0)
                mCmfixed = true;
        } catch (InterruptedException e) {
            VpnStatus.logException("SU command", e);

        } catch (IOException e) {
            VpnStatus.logException("SU command", e);
        }
    }

    /**
     * size must be positive. For example, a 130-character text with size 64 gives capacity 3 and
     * chunks of 64, 64 and 2, and an empty text gives an empty list.
     */
    public static List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }

    public static VpnProfile buildProfile(Server server, ISession session) {
        String cert = null;

        if (session.getCertificate() != null) {
            // The certificate text is cut into 64-character lines, the PEM line width, then joined
            // with newlines.
            List<String> chunks = splitEqually(session.getCertificate(), 64);

            cert = StringUtils.join(chunks, "\n");
        }

        String baseCert = "";
        baseCert += "-----BEGIN CERTIFICATE-----\n";
        baseCert += cert + "\n";
        baseCert += "-----END CERTIFICATE-----";

        // The certificate goes into an inline ca block so ConfigParser can read it as an OpenVPN
        // config; every other setting is applied to the parsed profile below.
        String baseConf = String.format("<ca>\n%s\n</ca>", baseCert);

        VpnProfile profile = null;

        ConfigParser parser = new ConfigParser();

        try {
            StringReader sr = new StringReader(baseConf);
            parser.parseConfig(sr);
            profile = parser.convertProfile();
            profile.mName = server.city;
            profile.mUsePull = true;

            Connection c = new Connection();
            // A single connection to the server's address, so there is no fallback remote.
            c.mServerName = server.getServerAddress();

            LOG.info("Connecting to " + c.mServerName);
            profile.mConnections = new Connection[] { c };

            profile.mNobind = true;
            profile.mUseUdp = true;
            profile.mPersistTun = true;

            // Credentials are taken from the session
            profile.mUsername = session.getUserName();
            profile.mPassword = session.getPassword();
            profile.mCipher = "AES-256-CBC";
            profile.mAuthenticationType = 3;
            // explicit-exit-notify 2 is added as a custom option, which is why mUseCustomConfig is
            // enabled.
            profile.mCustomConfigOptions = "explicit-exit-notify 2";
            profile.mUseCustomConfig = true;

        } catch (IOException | ConfigParser.ConfigParseError e) {
            e.printStackTrace();
            // Parse failures return null, so callers such as doStartConnect receive a null
            // profile.
            profile = null;
        }

        return profile;
    }
}
