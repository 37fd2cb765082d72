/*
 * Tests DataProxy against a MockWebServer on a fixed local port, which answers strictly in the
 * order replies are enqueued, so each test queues JSON matching the sequence of requests DataProxy
 * makes. reply wraps a response in the data envelope with plan and account objects, server builds
 * one server entry, and load queues the server list then the favourites before calling loadCities
 * and waiting for its callback. Results are read through proxy lookups, DBFlow queries of the
 * Server table, the Session's favourites and FavouriteEvents posted on the default EventBus.
 * tearDown shuts the server down and resets shared state.
 */
package io.sydarix.vpn.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raizlabs.android.dbflow.sql.language.Select;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import de.greenrobot.event.EventBus;

import io.sydarix.vpn.TestSupport;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.util.Session;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of jobs 3, 5, 6 and 11: DataProxy's server, quick-connect and favourite data in the DB. */
@RunWith(RobolectricTestRunner.class)
public class DataProxyTest {
    /**
     * One server per test, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private DataProxy proxy;

    /** EventBus calls public onEvent methods of public classes only. */
    public static class Recorder {
        /**
         * Holds every FavouriteEvent posted while the recorder is registered, in arrival order.
         */
        public final List<DataProxy.FavouriteEvent> events = new ArrayList<>();

        public void onEvent(DataProxy.FavouriteEvent event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 18089);
        proxy = VPNApplication.getDataProxy();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        TestSupport.reset();
    }

    /**
     * Only id, name and city vary; every server gets region eu, country GB and canUseWithPlan
     * true, and the arguments fill serverName before city.
     */
    private static String server(String id, String city, String name) {
        return String.format("{\"serverId\":\"%s\",\"serverName\":\"%s\",\"city\":\"%s\",\"region\":\"eu\","
                + "\"country\":\"GB\",\"canUseWithPlan\":true}", id, name, city);
    }

    private void reply(String response) {
        // For example reply("[]") sends
        // {"data":{"response":[],"plan":{"planCode":"pro"},"account":{"status":"active"}},"meta":{"statusCode":200}}.
        server.enqueue(new MockResponse().setBody("{\"data\":{\"response\":" + response
                + ",\"plan\":{\"planCode\":\"pro\"},\"account\":{\"status\":\"active\"}},\"meta\":{\"statusCode\":200}}"));
    }

    /** Answers v1/server with the servers and v1/favourite with the favourites, and loads them. */
    private List<City> load(String favourites, String... servers) throws Exception {
        // The server list goes first because loadCities is expected to request servers before
        // favourites.
        reply("[" + String.join(",", servers) + "]");
        reply("{\"cities\":[" + favourites + "]}");
        final List<List<City>> result = new ArrayList<>();
        // The callback's error is ignored; only the first list delivered is returned.
        proxy.loadCities(true, (cities, error) -> result.add(cities));
        assertTrue(TestSupport.idleUntil(() -> !result.isEmpty()));
        return result.get(0);
    }

    @Test
    public void serverListIsSavedUpdatedAndFlaggedWhenGone() throws Exception {
        List<City> cities = load("", server("lon1", "London", "a"), server("ny1", "New York", "b"),
                server("ny2", "New York", "c"));
        // Three servers in two cities: the two New York servers share one City, giving a size of
        // 2.
        assertEquals(2, cities.size());
        assertEquals(2, proxy.cityWithName("New York").getServers().size());
        assertEquals("a", proxy.cityWithName("London").getServers().get(0).servername);

        // The second load renames lon1 and omits ny2: lon1 is updated in place by id, and ny2
        // stays in the table with deletedOnRemote set, so 3 rows remain.
        load("", server("lon1", "London", "a2"), server("ny1", "New York", "b"));
        assertEquals("a2", proxy.serverWithId("lon1").servername);
        assertEquals(3, new Select().from(Server.class).queryList().size());
        assertTrue(proxy.serverWithId("ny2").deletedOnRemote);
        assertFalse(proxy.serverWithId("ny1").deletedOnRemote);

        // Listing ny2 again clears its flag.
        load("", server("lon1", "London", "a2"), server("ny1", "New York", "b"), server("ny2", "New York", "c"));
        assertFalse(proxy.serverWithId("ny2").deletedOnRemote);
    }

    @Test
    public void quickConnectRowsLoadTheirServersAndLogOutDeletesAll() throws Exception {
        final List<List<City>> result = new ArrayList<>();
        // The first loadQuickConnect consumes three replies in order: server list, favourites,
        // then the quick connect rows, which name only server ids.
        reply("[" + server("lon1", "London", "a") + "," + server("ny1", "New York", "b") + ","
                + server("ams1", "Amsterdam", "c") + "]");
        reply("{\"cities\":[]}");
        reply("[{\"serverId\":\"ny1\"}]");
        proxy.loadQuickConnect(true, (cities, error) -> result.add(cities));
        assertTrue(TestSupport.idleUntil(() -> result.size() == 1));
        // Only ny1 is listed, so one City comes back, holding server b.
        assertEquals(1, result.get(0).size());
        assertEquals("b", result.get(0).get(0).getServers().get(0).servername);

        // Only the quick connect reply is queued for this call, so it must reuse the server list
        // already loaded.
        reply("[{\"serverId\":\"lon1\"},{\"serverId\":\"ams1\"}]");
        proxy.loadQuickConnect(true, (cities, error) -> result.add(cities));
        assertTrue(TestSupport.idleUntil(() -> result.size() == 2));
        List<City> quick = proxy.getCachedQuickConnect();
        assertEquals(2, quick.size());
        // The cached cities come back as Amsterdam, London, the reverse of the order lon1, ams1 in
        // the reply.
        assertEquals(Arrays.asList("Amsterdam", "London"), Arrays.asList(quick.get(0).city, quick.get(1).city));
        assertEquals("a", quick.get(1).getServers().get(0).servername);

        // deleteData empties both the quick connect and the city caches.
        proxy.deleteData();
        assertTrue(proxy.getCachedQuickConnect().isEmpty());
        assertTrue(proxy.getCachedCities().isEmpty());
    }

    @Test
    public void favouritesSyncOnLoadAndUndoFailedAdd() throws Exception {
        String[] servers = {server("lon1", "London", "a"), server("ams1", "Amsterdam", "c")};
        load("\"London\"", servers);
        // Two loads make four requests, which the loop below skips before reading the removal.
        load("\"London\"", servers);
        City london = proxy.cityWithName("London");
        assertTrue(london.isFavourite());

        server.enqueue(new MockResponse().setBody("{\"data\":{\"response\":{\"result\":\"success\"}}}"));
        proxy.toggleFavourite(london);
        // toggleFavourite flips the flag locally at once, before the server answers.
        assertFalse(london.isFavourite());
        for (int i = 0; i < 4; i++) {
            server.takeRequest();
        }
        // The fifth recorded request is the removal, a DELETE with the city name in the path.
        RecordedRequest removal = server.takeRequest();
        assertEquals("DELETE /v1/favourite/London", removal.getMethod() + " " + removal.getPath());

        Recorder recorder = new Recorder();
        EventBus.getDefault().register(recorder);
        City amsterdam = proxy.cityWithName("Amsterdam");
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"meta\":{\"statusCode\":500}}"));
        proxy.toggleFavourite(amsterdam);
        // The add is shown at once; after the 500 reply a second FavouriteEvent lists Amsterdam in
        // removed with an empty actual list, and the flag is cleared.
        assertTrue(amsterdam.isFavourite());
        assertTrue(TestSupport.idleUntil(() -> recorder.events.size() == 2));
        assertFalse(amsterdam.isFavourite());
        assertEquals(Arrays.asList(amsterdam), recorder.events.get(1).removed);
        assertTrue(recorder.events.get(1).actual.isEmpty());
        // With the removal already taken, the next recorded request is the failed add, sent as
        // POST.
        assertEquals("POST", server.takeRequest().getMethod());
        // Favourites end empty: London was removed and the failed Amsterdam add was undone.
        assertTrue(Session.getShared().getFavourites().isEmpty());
    }
}
