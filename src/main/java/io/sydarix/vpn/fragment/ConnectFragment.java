/*
 * Shows the detail screen for one city: its flag, names, one randomly chosen usable server and
 * that server's looked-up IP. It then shows either a connect button or, when the user's plan does
 * not cover the city, an upgrade prompt with an optional discount. The city is found from the name
 * stored in the arguments, resolved through the data proxy in onCreate. While resumed, the
 * fragment listens to the shared VPNManager and runs a one-second timer that refreshes the
 * connected duration; onResume starts both and onPause tears them down. Button taps become
 * connect, disconnect or the upgrade page, depending on the current VPN state.
 */
package io.sydarix.vpn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import de.blinkt.openvpn.core.VpnStatus;

import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.model.Server;
import io.sydarix.vpn.net.NetworkUtil;
import io.sydarix.vpn.net.VPNManager;
import io.sydarix.vpn.util.Session;
import io.sydarix.vpn.util.UrlHelper;
import io.sydarix.vpn.view.ConnectButton;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectFragment extends Fragment implements View.OnClickListener, VPNManager.VPNStateListener {

    /**
     * Argument key that holds the city's name, not a server id; newInstance writes it and onCreate
     * reads it back.
     */
    private static final String ARG_CITY_NAME = "serverId";
    private City mCity;
    private static final Logger LOG = LoggerFactory.getLogger(ConnectFragment.class.getSimpleName());

    /**
     * Only the city name is stored, so the City shown is whatever cityWithName returns for that
     * name when onCreate runs.
     */
    public static ConnectFragment newInstance(City city) {
        ConnectFragment fragment = new ConnectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CITY_NAME, city.city);
        fragment.setArguments(args);
        return fragment;
    }

    public ConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so mCity and the view fields survive
        // without re-reading the arguments.
        setRetainInstance(true);
        if (getArguments() != null) {
            final String cityName = getArguments().getString(ARG_CITY_NAME);
            mCity = VPNApplication.getDataProxy().cityWithName(cityName);
        }
    }

    private ConnectButton mConnectButton;
    private TextView mDiscountLabel;

    @Override
    public void onResume() {
        super.onResume();
        // Registers before reading the state, so a change that arrives afterwards is still
        // delivered; updateState then brings the button in line with the current state straight
        // away.
        VPNManager.getShared().addListener(this);
        updateState(VPNManager.getShared().getState());
        mTimer = new Timer();
        // Fires at once and then every 1000 ms on the timer's own thread. The text update is
        // posted to the UI thread, and the getActivity check skips ticks once the fragment is
        // detached. The text is refreshed even when disconnected, showing whatever the manager
        // returns.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDuration.setText(VPNManager.getShared().getConnectedDurationString());
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        VPNManager.getShared().removeListener(this);
        // cancel stops future ticks and purge drops the cancelled task. A cancelled Timer cannot
        // be reused, so onResume creates a fresh one.
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
    }

    private TextView mDuration;
    private TableRow mDurationRow;
    private Timer mTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_connect, container, false);
        ImageView flag = (ImageView) v.findViewById(R.id.connect_server_flag);
        flag.setImageResource(mCity.largeFlagImage(inflater.getContext()));

        TextView title = (TextView)v.findViewById(R.id.connect_server_title);
        title.setText(WordUtils.capitalize(mCity.city));
        TextView subtitle = (TextView)v.findViewById(R.id.connect_server_subtitle);
        subtitle.setText(mCity.getCountryName());
        // A server is picked at random each time the view is built, so recreating the view can
        // show a different server name and IP.
        Server server = mCity.randomUsableServer();
        TextView serverName = (TextView)v.findViewById(R.id.connect_server_tv);
        serverName.setText(server.servername.toUpperCase());
        TextView upgradeRequired = (TextView)v.findViewById(R.id.connect_upgrade_required);
        upgradeRequired.setText(
                String.format(getString(R.string.server_upgrade_required), getString(R.string.app_name))
        );

        final TextView ipTv = (TextView)v.findViewById(R.id.connect_ip_tv);
        // The IP lookup completes asynchronously and fills ipTv later; an empty server name or a
        // null lookup result shows the not-available string.
        if (!TextUtils.isEmpty(server.servername)) {
            NetworkUtil.lookupIPForHost(server.servername, new NetworkUtil.LookupResponse() {
                @Override
                public void gotIPAddress(String ip) {
                    if (ip != null)
                        ipTv.setText(ip);
                    else
                        ipTv.setText(R.string.na);
                }
            });
        }
        else {
            ipTv.setText(R.string.na);
        }

        mDiscountLabel = (TextView)v.findViewById(R.id.connect_upgrade_discount);
        mDuration = (TextView)v.findViewById(R.id.connect_duration_tv);
        mDurationRow = (TableRow)v.findViewById(R.id.connect_duration_row);
        mConnectButton = (ConnectButton)v.findViewById(R.id.connect_btn);
        mConnectButton.setOnClickListener(this);

        // The plan decides the layout. Usable cities get the info table and the connect button;
        // others get an upgrade button, the upgrade notice and, when a discount exists, the
        // discount label.
        if (mCity.canUseWithPlan()) {
            v.findViewById(R.id.connect_info_table).setVisibility(View.VISIBLE);
            mConnectButton.setVisibility(View.VISIBLE);
            upgradeRequired.setVisibility(View.GONE);
            if (mDiscountLabel != null)
                mDiscountLabel.setVisibility(View.GONE);
        }
        else {
            v.findViewById(R.id.connect_info_table).setVisibility(View.GONE);
            mConnectButton.makeUpgrade();
            upgradeRequired.setVisibility(View.VISIBLE);
            // The discount label is optional in the layout, hence the null checks. The percentage
            // is cast to int, so a value such as 15.5 is shown as 15.
            if (mDiscountLabel != null && Session.getShared().discountPercentage() > 0) {
                mDiscountLabel.setVisibility(View.VISIBLE);
                mDiscountLabel.setText(String.format(getString(R.string.get_pct_off),
                        Integer.toString((int) Session.getShared().discountPercentage()).toUpperCase()));
            }
        }

        // Sets the button and duration row right away; onResume repeats this after registering as
        // a listener.
        updateState(VPNManager.getShared().getState());
        return v;
    }

    public void updateState(VPNManager.VPNState currentState) {
        // Any city other than the one the manager is using is shown as Disconnected. For example,
        // while connected to one city, viewing another shows the Disconnected button and hides the
        // duration row.
        if (!mCity.equals(VPNManager.getShared().getCurrentCity())) {
            currentState = VPNManager.VPNState.Disconnected;
        }

        mConnectButton.setState(currentState);
        if (currentState == VPNManager.VPNState.Connected) {
            mDurationRow.setVisibility(View.VISIBLE);
            mDuration.setText(VPNManager.getShared().getConnectedDurationString());
        }
        else {
           // INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
           // the connection comes up.
           mDurationRow.setVisibility(View.INVISIBLE);
        }
    }

    public void onClick(View v) {
        if (v.getId() == R.id.connect_btn) {
            // In Connecting or Waiting a tap cancels the attempt. In Connected it disconnects only
            // when this fragment's city is the active one, and otherwise switches to this city.
            // Cities outside the plan open the upgrade page instead.
            if (mCity.canUseWithPlan()) {
                switch (VPNManager.getShared().getState()) {
                    case Disconnected:
                        VPNManager.getShared().connectToCity(mCity, getActivity());
                        break;
                    case Connecting:
                    case Waiting:
                        VPNManager.getShared().disconnect();
                        break;
                    case Connected:
                        if (mCity.equals(VPNManager.getShared().getCurrentCity())) {
                            VPNManager.getShared().disconnect();
                        }
                        else {
                            VPNManager.getShared().connectToCity(mCity, getActivity());
                        }
                        break;
                    default:
                        break;
                }
            }
            else
                UrlHelper.openUpgrade(getActivity());
        }
    }

    @Override
    public void vpnStateChanged(final VPNManager.VPNState newState, final VpnStatus.ConnectionStatus internalState, final int internalMessage) {
        // The listener may be called off the main thread, so the view update and any dialog are
        // posted to it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateState(newState);
                // Auth failures and no-network states raise an alert with the manager's message
                // resource. The exception is the plain no-network string, which is shown only
                // through the state.
                switch (internalState) {
                    case LEVEL_AUTH_FAILED:
                    case LEVEL_NONETWORK:
                        LOG.debug("a");
                        if (internalMessage != R.string.state_nonetwork)
                            AlertDialogCompatFragment.newInstance(null, getActivity().getString(internalMessage))
                                    .show(getFragmentManager(), null);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Server selection changes are ignored; this screen follows only the VPN state.
     */
    @Override
    public void selectedServerChanged(String serverId) {

    }
}
