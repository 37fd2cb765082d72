/*
 * Drives DrawerActivity against ApiStubServer. setUp logs in through TestSupport, builds the
 * activity and waits until the drawer list shows all five cities. The helpers lay the RecyclerView
 * out at a fixed size so its children follow the current adapter, then read row titles, the
 * empty-list text, the server's favourites, the shown fragment and the toolbar menu. The tests
 * cover account caching, recent headers, listener detachment while stopped, the empty state after
 * a failed load, search filtering and highlighting, favourites with rollback, and fragment
 * navigation. tearDown resets static state, so each test starts with its own session.
 */
package io.sydarix.vpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import apistub.ApiStubServer;

import de.blinkt.openvpn.core.VpnStatus;

import io.sydarix.vpn.R;
import io.sydarix.vpn.TestSupport;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.adapter.RecentCityAdapter;
import io.sydarix.vpn.fragment.ConnectFragment;
import io.sydarix.vpn.fragment.QuickConnectFragment;
import io.sydarix.vpn.fragment.SettingsFragment;
import io.sydarix.vpn.net.NetworkUtil;
import io.sydarix.vpn.net.VPNManager;
import io.sydarix.vpn.net.request.FavouriteRequest;
import io.sydarix.vpn.util.Session;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 3, 4, 5 and 12: server list, search, favourites and navigation in DrawerActivity. */
@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {
    /**
     * This is the exact order the drawer must show with no recent cities, and setUp waits for
     * exactly this list.
     */
    private static final List<String> ALL = Arrays.asList("Amsterdam", "Frankfurt", "London", "Los Angeles", "New York");

    /**
     * The controller is kept so a test can later drive the lifecycle through pause, stop, restart
     * and resume.
     */
    private ActivityController<DrawerActivity> controller;
    private DrawerActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.login();
        controller = Robolectric.buildActivity(DrawerActivity.class).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.navigation_drawer_rv);
        // The server list loads asynchronously, and each poll of rows() forces a fresh layout
        // before reading.
        assertTrue(TestSupport.idleUntil(() -> rows().equals(ALL)));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /** Lays out the drawer list and returns the text of its visible rows. */
    private List<String> rows() {
        // Without a forced measure and layout, the RecyclerView would keep the children from its
        // last pass and miss adapter changes made since.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(title(list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static TextView title(View row) {
        View title = row.findViewById(R.id.row_server_title_text);
        // Header rows have no title view. The row itself is then read as the TextView, which
        // yields "RECENT" or "ALL".
        return (TextView) (title != null ? title : row);
    }

    private View row(String city) {
        // rows() runs first so the children searched are current.
        rows();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title(list.getChildAt(i)).getText().toString().equals(city)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the rows that were shown.
        throw new AssertionError(city + " not in " + rows());
    }

    /** The empty-list text, or null while it is hidden. */
    private String emptyText() {
        TextView empty = (TextView) activity.findViewById(R.id.navigation_rv_empty);
        // Only a visible empty view counts, so a hidden one with leftover text gives null.
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    /** The stand-in's favourites for the user, read through the app's own API client. */
    private static List<String> serverFavourites() {
        try {
            return NetworkUtil.getService().favourites().execute().body().getData().cities;
        } catch (Exception e) {
            // Wrapping in AssertionError lets this run inside idleUntil's BooleanSupplier, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private Fragment shown() {
        // Fragment transactions commit asynchronously, so the looper is idled before the container
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_content_fragment_container);
    }

    /** Ids of the toolbar's menu items, once the posted menu rebuild has run. */
    private List<Integer> menu() {
        // idleFor also moves Robolectric's paused clock forward by 100 ms, so work posted with a
        // short delay runs as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    @Test
    public void serverListShowsCitiesRecentHeadersAndCachesAccount() throws Exception {
        assertEquals("Free Trial", Session.getShared().retrievePlanInfo().name);
        assertNotNull(Session.getShared().retrieveAccountInfo());
        // TestSupport.login stores a null username, so this value proves that the account data
        // loaded in setUp filled it in.
        assertEquals("demo1001", Session.getShared().getUserName());
        // After the load the refresh spinner is off and the empty text is hidden.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.nav_swipe_layout)).isRefreshing());
        assertNull(emptyText());

        // Marking London as used adds the RECENT header and London above the ALL header and the
        // full list, so London appears twice. rows() shows this without waiting.
        VPNApplication.getDataProxy().registerUse(VPNApplication.getDataProxy().cityWithName("London"));
        assertEquals(Arrays.asList("RECENT", "London", "ALL", "Amsterdam", "Frankfurt", "London", "Los Angeles",
                "New York"), rows());
    }

    @Test
    public void stoppedDrawerHearsNoVpnChanges() {
        boolean[] redrawn = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() {
                redrawn[0] = true;
            }
        });
        // After pause and stop, a state change must not touch the adapter. After restart and
        // resume it must again, so the listener follows the lifecycle.
        controller.pause().stop();
        // setState sets VPNManager's state directly, without going through the level mapping.
        VPNManager.getShared().setState(VPNManager.VPNState.Connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED, 0);
        assertFalse(redrawn[0]);
        controller.restart().resume();
        VPNManager.getShared().setState(VPNManager.VPNState.Disconnected, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED, 0);
        assertTrue(redrawn[0]);
    }

    @Test
    public void failedLoadWithNothingCachedShowsEmptyText() throws Exception {
        // With the server stopped the refresh fails, and deleteData leaves no cached list to fall
        // back on.
        ApiStubServer.stop();
        VPNApplication.getDataProxy().deleteData();
        activity.refresh(true);
        assertTrue(TestSupport.idleUntil(() -> rows().isEmpty()));
        // The generic empty text shows because the list holds no cities at all.
        assertEquals(activity.getString(R.string.server_list_empty), emptyText());
    }

    @Test
    public void searchFiltersOnCityCountryAndRegion() throws Exception {
        EditText search = (EditText) activity.findViewById(R.id.nav_search_bar_et);
        View clear = activity.findViewById(R.id.nav_search_clear_button);

        // Neither "states" nor "uk" occurs in the names of the cities returned, so these matches
        // come from country or region.
        search.setText("states");
        assertEquals(Arrays.asList("Los Angeles", "New York"), rows());
        search.setText("uk");
        assertEquals(Arrays.asList("London"), rows());
        search.setText("lon");
        assertEquals(Arrays.asList("London"), rows());
        // "lon" matches the capital "Lon" at 0-3 of "London", so matching ignores case and exactly
        // one span is set.
        Spanned title = (Spanned) title(list.getChildAt(0)).getText();
        TextAppearanceSpan[] spans = title.getSpans(0, title.length(), TextAppearanceSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, title.getSpanStart(spans[0]));
        assertEquals(3, title.getSpanEnd(spans[0]));

        search.setText("zzz");
        assertEquals(0, rows().size());
        // No match empties the list and shows the no-results text with the query filled in.
        assertEquals(activity.getString(R.string.no_results_str_param, "zzz"), emptyText());

        assertEquals(View.VISIBLE, clear.getVisibility());
        // Clearing empties the field, hides the clear button and leaves a RecentCityAdapter
        // showing the full list.
        clear.performClick();
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertTrue(list.getAdapter() instanceof RecentCityAdapter);
        assertEquals(ALL, rows());
    }

    @Test
    public void starAddsFavouriteOnServerAndFavouritesListShowsIt() throws Exception {
        row("London").findViewById(R.id.row_server_fave_button).performClick();
        // Session changes at once on the click, while the server catches up asynchronously, hence
        // the wait on serverFavourites.
        assertTrue(Session.getShared().getFavourites().contains("London"));
        assertTrue(TestSupport.idleUntil(() -> serverFavourites().contains("London")));

        // The favourites view lists only starred cities.
        activity.findViewById(R.id.nav_menu_btn_fave).performClick();
        assertEquals(Arrays.asList("London"), rows());
        // Unstarring in this view drops the row, and the list falls back to the favourites empty
        // text.
        row("London").findViewById(R.id.row_server_fave_button).performClick();
        assertTrue(TestSupport.idleUntil(() -> serverFavourites().isEmpty()));
        assertEquals(0, rows().size());
        assertEquals(activity.getString(R.string.empty_favourite_list), emptyText());

        // A favourite added elsewhere arrives with a pull to refresh.
        NetworkUtil.getService().addFavourite(new FavouriteRequest("Amsterdam")).execute();
        // SwipeRefreshLayout keeps its listener in a private field. Calling it directly stands in
        // for the pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.nav_swipe_layout))).onRefresh();
        // The refresh fetches favourites from the server, so Amsterdam, which was added only
        // through the API, appears.
        assertTrue(TestSupport.idleUntil(() -> rows().equals(Arrays.asList("Amsterdam"))));

        activity.findViewById(R.id.nav_menu_btn_list).performClick();
        assertEquals(ALL, rows());

        // A failed request undoes the star.
        ApiStubServer.stop();
        // With the server stopped, the star is applied locally at once and then taken back when
        // the request fails.
        row("London").findViewById(R.id.row_server_fave_button).performClick();
        assertTrue(Session.getShared().getFavourites().contains("London"));
        assertTrue(TestSupport.idleUntil(() -> !Session.getShared().getFavourites().contains("London")));
    }

    @Test
    public void menusFragmentsBackStackAndSelectedCity() throws Exception {
        List<Integer> homeMenu = Arrays.asList(R.id.action_settings);
        assertTrue(shown() instanceof QuickConnectFragment);
        assertEquals(homeMenu, menu());

        // Settings is pushed onto the back stack under the tag "settings", and the menu switches
        // to the single home item.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals("settings", shown().getTag());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(Arrays.asList(R.id.action_home), menu());

        // Back pops that entry and restores the home fragment and its menu.
        activity.onBackPressed();
        assertTrue(shown() instanceof QuickConnectFragment);
        assertEquals(homeMenu, menu());

        // A row click shows ConnectFragment tagged with the city name, offers both home and
        // settings, and colours only that row as selected.
        row("London").performClick();
        assertTrue(shown() instanceof ConnectFragment);
        assertEquals("London", shown().getTag());
        assertEquals(Arrays.asList(R.id.action_home, R.id.action_settings), menu());
        int selected = ContextCompat.getColor(activity, R.color.colorServerListSelected);
        assertEquals(selected, ((ColorDrawable) row("London").getBackground()).getColor());
        assertFalse(selected == ((ColorDrawable) row("Amsterdam").getBackground()).getColor());

        // Going home clears the row selection.
        shadowOf(activity).clickMenuItem(R.id.action_home);
        assertTrue(shown() instanceof QuickConnectFragment);
        assertFalse(selected == ((ColorDrawable) row("London").getBackground()).getColor());
    }
}
