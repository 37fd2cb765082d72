/*
 * Rule checks that run in memory under Robolectric. They cover City's choice of server and plan
 * usability, the row order RecentCityAdapter builds from recent and all cities, StyleUtil's match
 * highlighting and log redaction, OpenVPNHelper's certificate splitting and profile building, and
 * how VPNManager maps OpenVPN levels to its own states and notifies listeners. The helpers build
 * Server and City objects directly. The profile and state tests write to the shared Session and
 * VPNManager, which tearDown clears.
 */
package io.sydarix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import io.sydarix.vpn.adapter.RecentCityAdapter;
import io.sydarix.vpn.adapter.ServerViewHolder;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.model.Server;
import io.sydarix.vpn.net.OpenVPNHelper;
import io.sydarix.vpn.net.VPNManager;
import io.sydarix.vpn.net.VPNManager.VPNState;
import io.sydarix.vpn.util.Session;
import io.sydarix.vpn.util.StyleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of jobs 3, 4, 7 and 9: City's server choice, RecentCityAdapter rows, StyleUtil, the
 * OpenVPN profile and VPNManager's state mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Every server gets the same region, so the host names built from region differ only by
     * isSuper.
     */
    private static Server server(String city, String id, boolean usable, boolean isSuper) {
        Server server = new Server();
        server.city = city;
        server.serverid = id;
        server.region = "us-west";
        server.canUseWithPlan = usable;
        server.isSuper = isSuper;
        return server;
    }

    private static City city(Server... servers) {
        // The first server seeds the constructor and is then passed to addServer by the loop like
        // every other server.
        City city = new City(servers[0]);
        for (Server server : servers) {
            city.addServer(server);
        }
        return city;
    }

    @Test
    public void cityPrefersUsableSuperServerAndIsUsableWithAnyUsableServer() {
        Server usable = server("LA", "a", true, false);
        Server lockedSuper = server("LA", "b", false, true);
        Server usableSuper = server("LA", "c", true, true);
        // Only c is both usable and super, so it must win over the usable non-super a. assertSame
        // checks that the very same object is returned.
        assertSame(usableSuper, city(lockedSuper, usable, usableSuper).randomUsableServer());
        // One usable server among locked ones is enough for the whole city to count as usable.
        assertTrue(city(lockedSuper, usable).canUseWithPlan());
        assertFalse(city(lockedSuper).canUseWithPlan());
    }

    @Test
    public void recentCityAdapterPutsHeadersAroundRecents() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        RecentCityAdapter adapter = new RecentCityAdapter(context, null);
        City a = city(server("A", "a", true, false));
        City b = city(server("B", "b", true, false));
        City c = city(server("C", "c", true, false));

        // With no recent cities there are no header rows, so two cities give exactly two rows.
        adapter.update(Arrays.asList(a, b), Collections.<City>emptyList());
        assertEquals(2, adapter.getItemCount());
        assertEquals(Arrays.asList(a, b), bound(adapter, parent));

        adapter.update(Arrays.asList(a, b), Arrays.asList(c));
        // One recent city adds two header rows: the RECENT header, c, the ALL header, a, b, which
        // makes 5.
        assertEquals(5, adapter.getItemCount());
        assertEquals(Arrays.asList(null, c, null, a, b), bound(adapter, parent));
    }

    /** The City each row shows, null for a header row. */
    private static List<City> bound(RecentCityAdapter adapter, RecyclerView parent) {
        List<City> rows = new ArrayList<>();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            // Each position gets a fresh holder of its own view type and is bound directly, so the
            // adapter is checked without a RecyclerView layout pass.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
            adapter.onBindViewHolder(holder, position);
            // Only ServerViewHolder rows carry a City, so any other holder is recorded as a header
            // (null).
            rows.add(holder instanceof ServerViewHolder ? ((ServerViewHolder) holder).getCity() : null);
        }
        return rows;
    }

    @Test
    public void styleUtilHighlightsEveryMatchAndRedactsSecrets() {
        Context context = RuntimeEnvironment.getApplication();
        int style = R.style.server_row_subtitle_text_appearance_Bold;
        // With the last argument true, case is ignored. "NEW" matches "New" at 0-3 and "new" at
        // 10-13.
        assertEquals("[0-3, 10-13]", spans(StyleUtil.createHighlightedString("New York, new jersey", "NEW", style, context, true)));
        // With false, only the exact-case "new" at 10-13 matches, and "New" at 0 is skipped.
        assertEquals("[10-13]", spans(StyleUtil.createHighlightedString("New York, new jersey", "new", style, context, false)));

        // Only the secret values go: the fields after them stay.
        assertEquals("{\"password\":\"<REDACTED>\",\"email\":\"e@x.com\"}",
                StyleUtil.logSafeString("{\"password\":\"pw1\",\"email\":\"e@x.com\"}"));
        assertEquals("{\"token\":\"<REDACTED>\",\"id\":\"7\"}", StyleUtil.logSafeString("{\"token\":\"t1\",\"id\":\"7\"}"));
        // null input comes back as null rather than throwing.
        assertNull(StyleUtil.logSafeString(null));
    }

    private static String spans(SpannableString text) {
        List<String> ranges = new ArrayList<>();
        for (TextAppearanceSpan span : text.getSpans(0, text.length(), TextAppearanceSpan.class)) {
            ranges.add(text.getSpanStart(span) + "-" + text.getSpanEnd(span));
        }
        // getSpans gives no order to rely on, so the ranges are sorted as strings ("0-3" before
        // "10-13") to make the comparison order-free.
        Collections.sort(ranges);
        return ranges.toString();
    }

    @Test
    public void openVpnProfileCarriesCityServerCredentialsAndWrappedCertificate() {
        // 13 copies of ten characters make 130. Splitting at 64 gives pieces 0-64, 64-128 and a
        // last piece of only 2 characters.
        String cert = String.join("", Collections.nCopies(13, "0123456789"));
        assertEquals(Arrays.asList(cert.substring(0, 64), cert.substring(64, 128), cert.substring(128)),
                OpenVPNHelper.splitEqually(cert, 64));
        // An empty string yields no pieces at all, not one empty piece.
        assertTrue(OpenVPNHelper.splitEqually("", 64).isEmpty());

        Session session = Session.getShared();
        session.login("demo-user", TestSupport.EMAIL, null, TestSupport.PASSWORD, "tok");
        session.setCertificate(cert);
        // A usable super server is used here. The profile takes the city as its name, a super host
        // built from the region, and the session's username and password.
        VpnProfile profile = OpenVPNHelper.buildProfile(server("Los Angeles", "la", true, true), session);
        assertEquals("Los Angeles", profile.mName);
        assertEquals("super-us-west.relay.example", profile.mConnections[0].mServerName);
        assertEquals("demo-user", profile.mUsername);
        assertEquals(TestSupport.PASSWORD, profile.mPassword);
        // The CA certificate is the 64-character pieces joined by newlines between the PEM BEGIN
        // and END lines, with a closing newline.
        assertEquals("-----BEGIN CERTIFICATE-----\n" + String.join("\n", OpenVPNHelper.splitEqually(cert, 64))
                + "\n-----END CERTIFICATE-----\n", profile.mCaCert);
        // The same region on a non-super server gives a host name without the super form.
        assertEquals("us-west.relay.example",
                OpenVPNHelper.buildProfile(server("LA", "b", true, false), session).mConnections[0].mServerName);
    }

    @Test
    public void vpnManagerMapsEveryLevelAndAnnouncesOnlyChanges() {
        VPNManager manager = VPNManager.getShared();
        // Each row pairs an OpenVPN level with the expected VPNState. Both connecting levels
        // become Connecting, no network becomes Waiting, and every other level shown becomes
        // Disconnected.
        Object[][] mapping = {
            {ConnectionStatus.LEVEL_CONNECTED, VPNState.Connected},
            {ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, VPNState.Connecting},
            {ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, VPNState.Connecting},
            {ConnectionStatus.LEVEL_NONETWORK, VPNState.Waiting},
            {ConnectionStatus.LEVEL_VPNPAUSED, VPNState.Disconnected},
            {ConnectionStatus.LEVEL_NOTCONNECTED, VPNState.Disconnected},
            {ConnectionStatus.LEVEL_AUTH_FAILED, VPNState.Disconnected},
            {ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, VPNState.Disconnected},
            {ConnectionStatus.UNKNOWN_LEVEL, VPNState.Disconnected},
        };
        for (Object[] row : mapping) {
            // Start from another state, so a level that changes nothing shows up.
            manager.updateState("", "", 0, row[1] == VPNState.Connected
                    ? ConnectionStatus.LEVEL_NOTCONNECTED : ConnectionStatus.LEVEL_CONNECTED);
            manager.updateState("", "", 0, (ConnectionStatus) row[0]);
            // The level's name is the failure message, so a wrong row names itself.
            assertEquals(row[0].toString(), row[1], manager.getState());
        }

        final List<String> heard = new ArrayList<>();
        // The listener is added after the loop, so it hears only the four updates below. The loop
        // left the state at Disconnected (UNKNOWN_LEVEL), so the first update is a change.
        manager.addListener(new VPNManager.VPNStateListener() {
            @Override
            public void vpnStateChanged(VPNState state, ConnectionStatus internalState, int message) {
                heard.add(state + " " + internalState);
            }

            @Override
            public void selectedServerChanged(String city) {
            }
        });
        manager.updateState("", "", 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        manager.updateState("", "", 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        manager.updateState("", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        manager.updateState("", "", 0, ConnectionStatus.LEVEL_CONNECTED);
        // Four updates give two notices. The second connecting level maps to the same Connecting
        // state and the repeated LEVEL_CONNECTED changes nothing, so both stay silent. Each notice
        // carries the level that caused the change.
        assertEquals(Arrays.asList("Connecting LEVEL_CONNECTING_NO_SERVER_REPLY_YET", "Connected LEVEL_CONNECTED"), heard);
    }
}
