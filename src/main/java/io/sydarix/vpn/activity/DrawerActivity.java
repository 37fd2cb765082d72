/*
 * Hosts a navigation drawer that lists VPN cities, next to a content area that switches between
 * the quick-connect, connect and settings fragments. The drawer list shows one of three adapters:
 * the full and recent list, favourites, or search results. Which one is chosen from
 * mShowingFavourites and mCurrentSearch. City data comes from the shared DataProxy; refresh loads
 * it, and EventBus favourite and recent events keep it current, while VPNManager state and
 * selection callbacks redraw whichever adapter is attached. Picking a city pushes a
 * ConnectFragment tagged with the city name onto the back stack, and each back stack change
 * reports the visible fragment's tag back to VPNManager as the selected city name. onCreate also
 * sets up Raygun crash reporting with the session's email, locale, brand and plan details.
 */
package io.sydarix.vpn.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.adapter.CityAdapter;
import io.sydarix.vpn.adapter.CitySearchAdapter;
import io.sydarix.vpn.adapter.CitySelectedListener;
import io.sydarix.vpn.adapter.RecentCityAdapter;
import io.sydarix.vpn.fragment.ConnectFragment;
import io.sydarix.vpn.fragment.QuickConnectFragment;
import io.sydarix.vpn.fragment.SettingsFragment;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.model.DataProxy;
import io.sydarix.vpn.net.VPNManager;
import io.sydarix.vpn.net.response.PlanResponse;
import io.sydarix.vpn.util.Session;
import io.sydarix.vpn.util.UrlHelper;
import io.sydarix.vpn.view.StatefulRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;
import main.java.com.mindscapehq.android.raygun4android.messages.RaygunUserInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrawerActivity extends VPNActivity implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener, CitySelectedListener, FragmentManager.OnBackStackChangedListener, VPNManager.VPNStateListener {
    private static final Logger LOG = LoggerFactory.getLogger(DrawerActivity.class.getSimpleName());
    /**
     * Key under which only the selected city's name is saved; onCreate turns it back into a City
     * through cityWithName.
     */
    private static final String STATE_SELECTED_CITY = "selected_server";
    StatefulRecyclerView mRecyclerView;
    private static String TAG = DrawerActivity.class.getSimpleName();
    private RecyclerView.LayoutManager mLayoutManager;
    private SwipeRefreshLayout mRefreshLayout;
    private RecentCityAdapter mAdapter;
    private CitySearchAdapter mSearchAdapter;
    private TextView mEmptyText;
    private EditText mSearchBar;
    private ImageButton mSearchClearButton;
    private TextView mBanner;
    private ImageButton mListButton;
    private ImageButton mFaveButton;
    private DrawerLayout mDrawerLayout;

    private CityAdapter mFavouritesAdapter;
    /**
     * Chooses which non-search list is shown. Change it only through setShowingFavourites, so the
     * two buttons and the attached adapter stay in step.
     */
    private boolean mShowingFavourites = false;
    /**
     * Starts empty, meaning no search. updateSearch compares the old value with the new text to
     * decide whether to filter the previous results or the full list.
     */
    private String mCurrentSearch = "";
    private City mSelectedCity;

    @Override public void onStart () {
        super.onStart();
        // The EventBus, VPN state and back stack listeners are active only between onStart and
        // onStop.
        EventBus.getDefault().register(this);
        VPNManager.getShared().addListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * Undoes each registration made in onStart before the superclass stops, so events, VPN state
     * changes and back stack changes no longer reach the activity while it is stopped.
     */
    @Override public void onStop() {
        EventBus.getDefault().unregister(this);
        VPNManager.getShared().removeListener(this);
        getSupportFragmentManager().removeOnBackStackChangedListener(this);
        super.onStop();
    }

    /**
     * Update displayed favourites and server list
     */
    public void onEvent(DataProxy.FavouriteEvent event) {
        // The list adapter is rebuilt from the cached and recent cities, while the favourites
        // adapter applies only the added and removed entries carried by the event.
        mAdapter.update(VPNApplication.getDataProxy().getCachedCities(), VPNApplication.getDataProxy().getRecentCities());
        mFavouritesAdapter.updateDynamic(event.added, event.removed, event.actual);
    }

    public void onEvent(DataProxy.RecentEvent event) {
        // Recent changes affect only the list adapter; the favourites adapter is left as it is.
        mAdapter.updateRecentDynamic(event.added, event.oldList, event.newList);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // When no city is selected nothing is saved, so after recreation mSelectedCity stays null.
        if (null != mSelectedCity) {
            outState.putString(STATE_SELECTED_CITY, mSelectedCity.city);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        // Raygun setting
        RaygunClient.Init(getApplicationContext());
        RaygunClient.AttachExceptionHandler();
        final Session s = Session.getShared();
        final RaygunUserInfo info = new RaygunUserInfo(s.getEmail(), null, null, s.getEmail(), null, false);
        RaygunClient.SetUser(info);
        final PlanResponse plan = s.retrievePlanInfo();
        final Map<String, Object> m = new HashMap<>();
        m.put("OS", "Android");
        // Locale.toLanguageTag exists only from API 21, so on older devices the Locale entry is
        // left out of the custom data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m.put("Locale", Locale.getDefault().toLanguageTag());
        }
        m.put("Brand", getString(R.string.app_name));
        if (null != plan) {
            m.put("PlanName", plan.name);
            // A plan without an expiry date is reported as "unknown" rather than being left out.
            m.put("PlanExpiry", plan.expiry != null ? plan.expiry.toString() : "unknown");
        }
        RaygunClient.SetUserCustomData(m);

        // Restore state
        if (null != savedInstanceState) {
            final String cityName = savedInstanceState.getString(STATE_SELECTED_CITY);
            if (null != cityName) {
                mSelectedCity = VPNApplication.getDataProxy().cityWithName(cityName);
            }
        }

        mEmptyText = (TextView) findViewById(R.id.navigation_rv_empty);
        mSearchClearButton = (ImageButton) findViewById(R.id.nav_search_clear_button);
        mSearchClearButton.setOnClickListener(this);
        mBanner = (TextView) findViewById(R.id.list_banner);
        mBanner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                UrlHelper.openUpgrade(DrawerActivity.this);
            }
        });

        mRecyclerView = (StatefulRecyclerView) findViewById(R.id.navigation_drawer_rv);
        mRecyclerView.setHasFixedSize(true);
        // The empty view shows mEmptyText, whose message updateEmptyText keeps in line with the
        // current mode and search.
        mRecyclerView.setEmptyView(mEmptyText);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.nav_swipe_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh () {
                // Pull-to-refresh always forces a reload; the callback in refresh clears the
                // spinner again.
                refresh(true);
            }
        });

        mSearchBar = (EditText) findViewById(R.id.nav_search_bar_et);
        mSearchBar.addTextChangedListener(this);
        mSearchBar.setOnEditorActionListener(this);

        mAdapter = new RecentCityAdapter(this, this);
        // The list is filled from cached data first, so the drawer has content before the forced
        // reload started below returns.
        mAdapter.update(VPNApplication.getDataProxy().getCachedCities(), VPNApplication.getDataProxy().getRecentCities());
        mRecyclerView.setAdapter(mAdapter);
        updateEmptyText();

        mFavouritesAdapter = new CityAdapter(this, this);
        mFavouritesAdapter.update(VPNApplication.getDataProxy().listFavourites());

        // Starts empty and is attached to the list only once search text is entered.
        mSearchAdapter = new CitySearchAdapter(this, this);

        mListButton = (ImageButton) findViewById(R.id.nav_menu_btn_list);
        mFaveButton = (ImageButton) findViewById(R.id.nav_menu_btn_fave);
        mListButton.setOnClickListener(this);
        mFaveButton.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Drawer handling is skipped when the layout has no drawer_layout view; every later drawer
        // call checks for null the same way.
        if (null != mDrawerLayout) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerLayout.setDrawerListener(toggle);
            toggle.syncState();
        }

        // setRefreshing does not call the refresh listener, so refresh is called directly here as
        // well.
        mRefreshLayout.setRefreshing(true);
        refresh(true);
        refreshAccountStatus();

        final List<Fragment> fl = getSupportFragmentManager().getFragments();
        // A non-empty fragment list means the fragment manager is restoring earlier content, so an
        // initial fragment is added only on a fresh start.
        if (null == fl || fl.size() == 0) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (null != VPNManager.getShared().getCurrentCity() && VPNManager.getShared().getState() != VPNManager.VPNState.Disconnected) {
                // Already connected or connecting
                transaction.replace(R.id.nav_content_fragment_container, ConnectFragment.newInstance(VPNManager.getShared().getCurrentCity()));
            }
            else {
                // Not connected
                transaction.replace(R.id.nav_content_fragment_container, new QuickConnectFragment(), "quick");
            }
            transaction.commit();

            if (null != mDrawerLayout) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        }
    }

    public void refresh(boolean force) {
        // Runs on every load, both from pull-to-refresh and from onCreate, with force passed
        // through to DataProxy.
        VPNApplication.getDataProxy().loadCities(force, new DataProxy.CitiesCallback() {
            @Override
            public void gotCities (List<City> servers, Throwable error) {
                // The banner is re-evaluated even when loading fails. The adapters are updated
                // only when servers is non-null, so on failure the old lists stay, and the spinner
                // is cleared in both cases.
                refreshAccountStatus();
                if (null != servers) {
                    mAdapter.update(servers, VPNApplication.getDataProxy().getRecentCities());
                    mFavouritesAdapter.update(VPNApplication.getDataProxy().listFavourites());
                }
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void refreshAccountStatus () {
        // A demo session hides the banner even for a trial account; otherwise it shows only for
        // trial accounts.
        if (VPNApplication.getInstance().isDemo()) {
            mBanner.setVisibility(View.GONE);
        }
        else if (Session.getShared().accountIsTrial()) {
            mBanner.setVisibility(View.VISIBLE);
            // If a discount is available use the following string
            if (Session.getShared().discountPercentage() > 0) {
                // The int cast drops any fractional part of the discount, so 25.5 would show as
                // 25. A discount of zero or less falls through to the plain upgrade text.
                final String s = String.format(getString(R.string.upgrade_now_discount), (int) Session.getShared().discountPercentage());
                mBanner.setText(s.toUpperCase());
            }
            else {
                final String s = String.format(getString(R.string.upgrade_your_account), getString(R.string.app_name));
                mBanner.setText(s.toUpperCase());
            }
        }
        else {
            mBanner.setVisibility(View.GONE);
        }
    }

    @Override public void onBackPressed() {
        // Back first closes an open drawer. Only when the drawer is closed does it go to the
        // default handling, which pops the back stack or finishes.
        if (null != mDrawerLayout && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // A visible quick-connect fragment gets drawer_nohome, a visible settings fragment gets
        // drawer_no_settings, and anything else gets the full drawer menu. onBackStackChanged
        // invalidates the menu, so this choice is made again after every fragment change.
        final Fragment quick = getSupportFragmentManager().findFragmentByTag("quick");
        if (null != quick && quick.isVisible()) {
            getMenuInflater().inflate(R.menu.drawer_nohome, menu);
        }
        else {
            final Fragment settings = getSupportFragmentManager().findFragmentByTag("settings");
            if (null != settings && settings.isVisible()) {
                getMenuInflater().inflate(R.menu.drawer_no_settings, menu);
            }
            else {
                getMenuInflater().inflate(R.menu.drawer, menu);
            }
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Settings shows no city, so the selection is cleared before the fragment changes.
            setSelectedCity(null);
            final Fragment settings = getSupportFragmentManager().findFragmentByTag("settings");
            // If settings is already visible, nothing is pushed, so repeated taps do not stack
            // duplicate entries.
            if (null == settings || !settings.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                transaction.replace(R.id.nav_content_fragment_container, new SettingsFragment(), "settings");
                transaction.addToBackStack(null);
                transaction.commit();
            }
            return true;
        }
        else if (id == R.id.action_home) {
            setSelectedCity(null);
            final Fragment quick = getSupportFragmentManager().findFragmentByTag("quick");
            // Same guard as settings, so quick-connect is pushed again only when it is not already
            // the visible fragment.
            if (null == quick || !quick.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                transaction.replace(R.id.nav_content_fragment_container, new QuickConnectFragment(), "quick");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }

        // The home branch falls through to here, whereas the settings branch returns true itself.
        return super.onOptionsItemSelected(item);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.nav_menu_btn_list) {
            setShowingFavourites(false);
        }
        else if (v.getId() == R.id.nav_menu_btn_fave) {
            setShowingFavourites(true);
        }
        else if(v.getId() == R.id.nav_search_clear_button) {
            // Clearing the text fires afterTextChanged with an empty string, which leaves search
            // mode through updateSearch.
            mSearchBar.setText("");
        }
    }

    public void setShowingFavourites (boolean showingFavourites) {
        // Does nothing when the mode is unchanged, so a repeated tap on the active button neither
        // swaps adapters nor resets the list.
        if (showingFavourites != mShowingFavourites) {
            mShowingFavourites = showingFavourites;
            mListButton.setImageResource(mShowingFavourites ? R.drawable.menu_list_off: R.drawable.menu_list_on);
            mFaveButton.setImageResource(mShowingFavourites ? R.drawable.menu_fave_on: R.drawable.menu_fave_off);
            // While a search is active the search adapter stays attached; the new mode applies
            // once updateSearch sees an empty search.
            if (mCurrentSearch.length() == 0) {
                mRecyclerView.swapAdapter(mShowingFavourites ? mFavouritesAdapter : mAdapter, true);
                updateEmptyText();
            }
        }
    }

    private void updateEmptyText () {
        // A search for "xyz" with no matches formats no_results_str_param with "xyz". Without a
        // search, the message depends on the favourites mode.
        if (null == mCurrentSearch || mCurrentSearch.length() <= 0) {
            if (mShowingFavourites) {
                mEmptyText.setText(R.string.empty_favourite_list);
            } else {
                mEmptyText.setText(R.string.server_list_empty);
            }
        }
        else {
            mEmptyText.setText(String.format(getString(R.string.no_results_str_param), mCurrentSearch));
        }
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override public void afterTextChanged(Editable s) {
        // Every edit runs the search again with the whole current text, not just the change.
        updateSearch(s.toString());
    }

    private void updateSearch (String searchTerm) {
        String previousSearch = mCurrentSearch;
        mCurrentSearch = searchTerm;

        // An empty search restores whichever list the favourites mode selects and hides the clear
        // button.
        if (searchTerm.length() == 0) {
            // no search
            mSearchClearButton.setVisibility(View.GONE);
            if (mRecyclerView.getAdapter() != mSearchAdapter) {
                mRecyclerView.swapAdapter(mShowingFavourites ? mFavouritesAdapter : mAdapter, true);
            }
            else {
                mRecyclerView.setAdapter(mShowingFavourites ? mFavouritesAdapter : mAdapter);
            }
            updateEmptyText();
        }
        else {
            mSearchClearButton.setVisibility(View.VISIBLE);
            final String lowerSearch = mCurrentSearch.toLowerCase();

            Iterable<City> results;
            // Example: going from "par" to "pari" with earlier results filters only those results,
            // because any match for "pari" also matches "par". Going from "pari" back to "par",
            // typing the first character, or having no earlier results all start from the full
            // list. The full list is mAdapter's servers even in favourites mode, so search always
            // covers all servers.
            if (mCurrentSearch.length() > 1 && mCurrentSearch.length() > previousSearch.length() && mCurrentSearch.startsWith(previousSearch) && mSearchAdapter.getCities().size() > 0) {
                // Search string is longer and starts with the previous search - search results will be
                // a subset of the previous search
                results = new ArrayList<>(mSearchAdapter.getCities());
            }
            else {
                // Otherwise use the full list
                results = new ArrayList<>(mAdapter.getServers());
            }
            // Iterables.filter gives a lazy view, which is why the source was copied first and is
            // turned into a list before mSearchAdapter.update replaces its cities.
            results = Iterables.filter(results, new Predicate<City>() {
                @Override public boolean apply(City input) {
                    // A case-insensitive substring match on city, country name or region, skipping
                    // empty fields; for example "fr" matches a city whose country name contains
                    // "France".
                    return (!TextUtils.isEmpty(input.city) && input.city.toLowerCase().contains(lowerSearch)) ||
                           (!TextUtils.isEmpty(input.getCountryName()) && input.getCountryName().toLowerCase().contains(lowerSearch)) ||
                           (!TextUtils.isEmpty(input.region) && input.region.toLowerCase().contains(lowerSearch));
                }
            });
            mSearchAdapter.update(Lists.newArrayList(results), lowerSearch);
            if (mRecyclerView.getAdapter() != mSearchAdapter) {
                mRecyclerView.setAdapter(mSearchAdapter);
            }
            updateEmptyText();
        }
    }

    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, such as the keyboard's done key, only drops focus and hides the
        // keyboard, since the search already runs on each keystroke. Returning true consumes the
        // action.
        v.clearFocus();
        final InputMethodManager imm = (InputMethodManager)   getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        return true;
    }

    public void setSelectedCity (final City selectedServer) {
        mSelectedCity = selectedServer;
    }

    @Override public void citySelected (City s) {
        // Only create a new connect fragment if the selected city is different to that currently selected
        if (!VPNManager.getShared().isCitySelected(s)) {
            setSelectedCity(s);

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
            // The fragment is tagged with the city name, and onBackStackChanged later passes that
            // tag to VPNManager as the selected city name.
            transaction.replace(R.id.nav_content_fragment_container, ConnectFragment.newInstance(s), s.city);
            transaction.addToBackStack(null);
            transaction.commit();

            if (null != mDrawerLayout) {
                // Closing the drawer reveals the new connect screen; it is skipped when the layout
                // has no drawer.
                mDrawerLayout.closeDrawer(GravityCompat.START);
            }
        }
    }

    @Override public void onBackStackChanged() {
        // Invalidating makes onCreateOptionsMenu choose the menu again for the fragment now shown.
        invalidateOptionsMenu();
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_content_fragment_container);
        try {
            // The tag is "quick", "settings" or a city name, depending on which fragment is now in
            // the container.
            VPNManager.getShared().setCurrentlySelectedCityName(fragment.getTag());
        }
        catch (NumberFormatException e) {
            VPNManager.getShared().setCurrentlySelectedCityName(null);
        }
    }

    @Override public void vpnStateChanged (final VPNManager.VPNState newState, final VpnStatus.ConnectionStatus internalState, final int internalMessage) {
        // The redraw is posted with runOnUiThread, so it runs on the UI thread whichever thread
        // reports the change. Only the Connected and Disconnected states trigger it, and states in
        // between are ignored.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (newState == VPNManager.VPNState.Connected || newState == VPNManager.VPNState.Disconnected) {
                    if (null != mRecyclerView.getAdapter()) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override public void selectedServerChanged (final String selection) {
        // Redraws whichever of the three adapters is attached, so its rows reflect the new
        // selection.
        if (null != mRecyclerView.getAdapter()) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
