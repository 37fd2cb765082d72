/*
 * Bridges status callbacks from the OpenVPN library to the app's own listeners. The constructor
 * registers with VpnStatus, updateState folds each ConnectionStatus into one of four coarse
 * VPNState values, and setState tells listeners only when that coarse value changes. Separately it
 * keeps a selected city name for the UI, and the city and server that connectToCity last chose.
 * connectToCity registers the use, sets Connecting right away, then hands the random server to
 * OpenVPNHelper. getShared lazily creates the one shared instance.
 */
package io.sydarix.vpn.net;

import android.app.Activity;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus.StateListener;

import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.model.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple object which acts a proxy between interested parties and Sydarix's VPN
 */
public class VPNManager implements StateListener {

    // ---- STATES ----

    public static enum VPNState {
        /**
         * Several internal statuses collapse into Disconnected, so listeners needing the exact
         * cause must read the ConnectionStatus passed alongside.
         */
        Disconnected, Connecting, Waiting, Connected
    }

    /**
     * vpnStateChanged fires only on coarse transitions. selectedServerChanged fires on every
     * setCurrentlySelectedCityName call, even when the name is unchanged.
     */
    public interface VPNStateListener {
        void vpnStateChanged(VPNState state, ConnectionStatus internalState, int internalMessageResource);
        void selectedServerChanged(String currentlySelectedCityName);
    }

    // ---- Singleton ----

    private static final Logger LOG = LoggerFactory.getLogger(VPNManager.class.getSimpleName());
    /**
     * Created on the first getShared call, which also registers it with VpnStatus.
     */
    private static VPNManager sManager;

    // ---- Vars ----

    private List<VPNStateListener> mListeners = new ArrayList<VPNStateListener>();
    /**
     * Null until the first updateState or setState. connectToCity treats a null state as not
     * Disconnected.
     */
    private VPNState mState;
    private OpenVPNHelper mHelper;
    /**
     * Set only in connectToCity and not cleared by disconnect, so isServerConnected also relies on
     * mState being Connected.
     */
    private City mCurrentCity;
    private Server mCurrentServer;

    // ---- Init ----

    private VPNManager() {
        // Registering here lets the singleton receive library status updates for its whole
        // lifetime.
        VpnStatus.addStateListener(this);
        mHelper = new OpenVPNHelper();
    }

    // ---- State Notifications ----

    public void addListener(VPNStateListener listener) {
        // A repeated add is ignored, so each listener gets each event once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(VPNStateListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        LOG.debug(state);
        LOG.debug(level.name());

        // Runs on every status update and only when the service instance exists, pointing the
        // service at the application for its intents.
        if (OpenVPNService.getSingleton() != null) {
            OpenVPNService.getSingleton().setIntentProvider(VPNApplication.getInstance());
        }

        // Both connecting levels map to Connecting, so moving between them notifies no one.
        // LEVEL_NONETWORK becomes Waiting. A status with no case here leaves the state unchanged.
        switch (level) {
            case LEVEL_CONNECTED:
                setState(VPNState.Connected, level, localizedResId);
                break;

            case LEVEL_VPNPAUSED:
                setState(VPNState.Disconnected, level, localizedResId);
                break;

            case LEVEL_CONNECTING_SERVER_REPLIED:
                setState(VPNState.Connecting, level, localizedResId);
                break;

            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                setState(VPNState.Connecting, level, localizedResId);
                break;

            case LEVEL_NONETWORK:
                setState(VPNState.Waiting, level, localizedResId);
                break;

            case LEVEL_NOTCONNECTED:
                setState(VPNState.Disconnected, level, localizedResId);
                break;

            case LEVEL_AUTH_FAILED:
                setState(VPNState.Disconnected, level, localizedResId);
                break;

            case LEVEL_WAITING_FOR_USER_INPUT:
                setState(VPNState.Disconnected, level, localizedResId);
                break;

            case UNKNOWN_LEVEL:
                setState(VPNState.Disconnected, level, localizedResId);
                break;
        }
    }


    public VPNState getState() {
        return mState;
    }

    /**
     * Public because connectToCity sets Connecting itself, before the library reports anything.
     */
    public void setState(VPNState state, ConnectionStatus internalState, int internalMessageResource) {
        final VPNState prevstate = mState;
        mState = state;
        LOG.debug(state.name());
        // Compares only the coarse state. For example, LEVEL_NOTCONNECTED followed by
        // LEVEL_AUTH_FAILED both give Disconnected, so the second status reaches no listener.
        if (prevstate != mState) {
            for (VPNStateListener listener : mListeners) {
                listener.vpnStateChanged(mState, internalState, internalMessageResource);
            }
        }
    }

    // ---- Getters / Setters ----

    private Server getCurrentServer() {
        return mCurrentServer;
    }

    public City getCurrentCity() {
        return mCurrentCity;
    }

    /**
     * The first call constructs the manager, which registers it for library status updates.
     */
    public static VPNManager getShared() {
        if (sManager == null) {
            sManager = new VPNManager();
        }
        return sManager;
    }

    /**
     * Stores the name and notifies every listener without checking whether it changed.
     */
    public void setCurrentlySelectedCityName(String currentlySelectedCityName) {
        mCurrentlySelectedCityName = currentlySelectedCityName;
        for (VPNStateListener l : mListeners) {
            l.selectedServerChanged(mCurrentlySelectedCityName);
        }
    }

    private String mCurrentlySelectedCityName;

     /**
      * Compares by the city's name string; a null city or no selection yields false.
      */
     public boolean isCitySelected(City city) {
        if (city != null && mCurrentlySelectedCityName != null) {
            return city.city.equals(mCurrentlySelectedCityName);
        } else {
            return false;
        }
    }

    // ---- Connection ----

    public boolean isServerConnected(Server server) {
        // True only while Connected and when Server.equals matches the server chosen by the last
        // connectToCity.
        return mState == VPNState.Connected && server != null && server.equals(mCurrentServer);
    }

    public boolean isCityConnected(City city) {
        if (city == null) {
            return false;
        }
        // A city counts as connected if any of its servers is the current connected one.
        for (Server server : city.getServers()) {
            if (isServerConnected(server)) {
                return true;
            }
        }
        return false;
    }

    public void disconnect() {
        mHelper.disconnect();
    }

    public void connectToCity(City city, Activity context) {
        // While not Disconnected, a request for the same city does nothing. A different city first
        // drops the running connection.
        if (mState != VPNState.Disconnected) {
            if (city.equals(mCurrentCity)) {
                return;
            }
            mHelper.disconnect();
        }

        // A city not allowed by the plan is never connected. Any earlier connection dropped above
        // stays dropped.
        if (city.canUseWithPlan()) {
            VPNApplication.getDataProxy().registerUse(city);
            mCurrentCity = city;
            // A fresh random usable server is chosen on every connect, even for a city used
            // before.
            mCurrentServer = mCurrentCity.randomUsableServer();

            // Marks Connecting at once so listeners react before the library's first status
            // arrives.
            setState(VPNState.Connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, R.string.state_connecting);
            mHelper.connect(mCurrentServer, context);
        }
    }

    // ---- Helpers ----

    public String getConnectedDurationString() {
        String duration = null;
        // Returns null when not Connected or when no service instance exists.
        if (mState == VPNState.Connected && OpenVPNService.getSingleton() != null) {
            long time = OpenVPNService.getSingleton().getConnecttime();
            // A connect time of zero is shown as all zeros rather than time since the epoch.
            if (time == 0) {
                duration = "00:00:00";
            } else {
                long t = System.currentTimeMillis() - time;
                // For example, t = 3,725,000 ms gives 1 hour, 62−60 = 2 minutes and 3725−3720 = 5
                // seconds, so "01:02:05". Hours do not wrap, so 90,000,000 ms gives "25:00:00".
                duration = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(t),
                        TimeUnit.MILLISECONDS.toMinutes(t) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(t)),
                        TimeUnit.MILLISECONDS.toSeconds(t) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(t)));
            }
        }
        return duration;
    }

    // ---- ON ACTIVITY RESULT ----

    public void handleVpnConnectActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the activity result to the helper unchanged.
        mHelper.handleVpnConnectActivityResult(requestCode, resultCode, data);
    }

}
