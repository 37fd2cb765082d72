/*
 * Offers up to three suggested cities as flag buttons, one highlighted as selected, plus a connect
 * button. Connecting starts a VPN connection to the selected city and then pushes that city's
 * ConnectFragment. Each onResume hides the buttons behind a progress bar, reloads the
 * quick-connect list through the data proxy, lays out flags for the cities returned and reveals
 * the buttons again. The selection index is kept across reloads and is checked against the list
 * size before connecting.
 */
package io.sydarix.vpn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.model.DataProxy;
import io.sydarix.vpn.net.VPNManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuickConnectFragment extends Fragment implements View.OnClickListener {

    private static final Logger LOG = LoggerFactory.getLogger(QuickConnectFragment.class.getSimpleName());
    private ImageButton mButtonOne, mButtonTwo, mButtonThree;
    private LinearLayout mButtonsContainer;

    private List<City> mCities = new ArrayList<>();
    private LinearLayout mConnectButton;
    private ProgressBar mProgressBar;
    /**
     * Index of the highlighted flag, 0 to 2. It can exceed the current list size, which the
     * connect branch of onClick guards against.
     */
    private int mSelected = 0;

    public QuickConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quick_connect, container, false);
        mButtonOne = (ImageButton)v.findViewById(R.id.quick_connect_flag1);
        mButtonTwo = (ImageButton)v.findViewById(R.id.quick_connect_flag2);
        mButtonThree = (ImageButton)v.findViewById(R.id.quick_connect_flag3);
        mConnectButton = (LinearLayout)v.findViewById(R.id.quick_connect_button);
        mProgressBar = (ProgressBar)v.findViewById(R.id.pb_quick_connect);
        mButtonsContainer = (LinearLayout) v.findViewById(R.id.ll_button_container);

        mButtonOne.setOnClickListener(this);
        mButtonTwo.setOnClickListener(this);
        mButtonThree.setOnClickListener(this);
        mConnectButton.setOnClickListener(this);
        return v;
    }

    private void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // With no cities loaded, the flags and connect button stay hidden even after loading ends.
        // In the else branch show is always false, so both become visible.
        if(show || mCities.size()<=0){
            mButtonsContainer.setVisibility(View.GONE);
            mConnectButton.setVisibility(View.GONE);
        }else{
            mButtonsContainer.setVisibility(show ? View.GONE : View.VISIBLE);
            mConnectButton.setVisibility(!show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showProgress(true);

        VPNApplication.getDataProxy().loadQuickConnect(false, new DataProxy.CitiesCallback() {
            @Override
            public void gotCities(List<City> servers, Throwable error) {
                // On a null list the previous cities are kept, so a failed load still shows
                // whatever the last load returned.
                LOG.debug("" + (servers != null ? servers.size() : 0));
                if (servers != null) {
                    mCities.clear();
                    mCities.addAll(servers);
                }
                // Buttons beyond the number of cities are hidden; for example, two cities show the
                // first two flags and hide the third. setupButton also refreshes each button's
                // highlight.
                for (int i = 0; i < 3; i++) {
                    ImageButton b = setupButton(i);
                    if (i < mCities.size()) {
                        b.setVisibility(View.VISIBLE);
                        b.setImageResource(mCities.get(i).largeFlagImage(b.getContext()));
                    }
                    else {
                        b.setVisibility(View.GONE);
                    }
                }
                showProgress(false);
            }
        });
    }

    /**
     * Maps 0 and 1 to the first two buttons and every other index to the third, then sets the
     * highlight background on the button that matches mSelected.
     */
    private ImageButton setupButton(int i) {
        ImageButton b;
        switch (i) {
            case 0:
                b = mButtonOne;
                break;
            case 1:
                b = mButtonTwo;
                break;
            default:
                b = mButtonThree;
                break;
        }
        if (i == mSelected)
            b.setBackgroundResource(R.drawable.quick_connect_highlight);
        else
            b.setBackgroundResource(R.drawable.quick_connect_unhighlight);
        return b;
    }

    private void updateButtonStates() {
        for (int i = 0; i < 3; i++) {
            setupButton(i);
        }
    }

    public void onClick(View v) {
        if (v.getId() == mButtonOne.getId()) {
            mSelected = 0;
            updateButtonStates();
        }
        else if (v.getId() == mButtonTwo.getId()) {
            mSelected = 1;
            updateButtonStates();
        }
        else if (v.getId() == mButtonThree.getId()) {
            mSelected = 2;
            updateButtonStates();
        }
        else if (v.getId() == mConnectButton.getId() && mSelected < mCities.size()) {
            City city = mCities.get(mSelected);
            VPNManager.getShared().connectToCity(city, getActivity());
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
            R.anim.fragment_slide_left_enter,
                    R.anim.fragment_slide_left_exit,
                    R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);

            transaction.replace(R.id.nav_content_fragment_container, ConnectFragment.newInstance(city));
            transaction.addToBackStack(null);
            transaction.commit();

        }
    }
}
