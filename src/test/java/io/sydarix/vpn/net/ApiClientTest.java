package io.sydarix.vpn.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonSyntaxException;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import io.sydarix.vpn.TestSupport;
import io.sydarix.vpn.net.request.AuthRequest;
import io.sydarix.vpn.net.request.FavouriteRequest;
import io.sydarix.vpn.util.Session;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.Response;

/** Job 13: NetworkUtil.getService() signing, Gson converters, 401 log-out and error logging. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Tests assert the exact size of this list, so one failing exchange must produce exactly one
     * record on these loggers.
     */
    private final List<String> logged = new ArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
        @Override public void flush() { }
        @Override public void close() { }
    };
    // Held so the logger (and its handler) is not collected while the test runs.
    private final Logger[] loggers = {Logger.getLogger("NetworkUtil"), Logger.getLogger("Network")};

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 18089);
        for (Logger logger : loggers) {
            logger.addHandler(handler);
        }
    }

    @After
    public void tearDown() throws Exception {
        // The loggers are process-wide, so a handler left attached would keep collecting records
        // from later tests.
        for (Logger logger : loggers) {
            logger.removeHandler(handler);
        }
        server.shutdown();
        TestSupport.reset();
    }

    private void reply(int code, String body) {
        server.enqueue(new MockResponse().setResponseCode(code).setBody(body));
    }

    @Test
    public void loggedInCallCarriesSignedHeadersLoggedOutCallDoesNot() throws Exception {
        Session session = Session.getShared();
        reply(200, "{\"data\":{\"response\":{}}}");
        // This call is made before login, so it carries the platform and client id but not the
        // signing headers.
        NetworkUtil.getService().version().execute();
        RecordedRequest out = server.takeRequest();
        assertEquals("android", out.getHeader("X-Platform"));
        assertEquals(session.getUDID(), out.getHeader("X-ClientId"));
        assertNull(out.getHeader("X-Token"));
        assertNull(out.getHeader("X-Time"));

        session.login(null, TestSupport.EMAIL, null, TestSupport.PASSWORD, "tok-1");
        reply(200, "{\"data\":{\"response\":{\"result\":\"success\"}}}");
        assertTrue(NetworkUtil.getService().addFavourite(new FavouriteRequest("London")).execute().body().getData().isSuccess());
        RecordedRequest in = server.takeRequest();
        // readUtf8 drains the recorded body, so it is read once and then reused for the signature
        // check.
        String body = in.getBody().readUtf8();
        assertEquals("{\"name\":\"London\"}", body);
        assertEquals("application/json; charset=UTF-8", in.getHeader("Content-Type"));
        assertEquals(session.getUDID(), in.getHeader("X-ClientId"));
        assertEquals(TestSupport.EMAIL, in.getHeader("X-Email"));
        // X-Time is in seconds since the epoch and must be within 60 seconds of the test clock.
        long time = Long.parseLong(in.getHeader("X-Time"));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - time) < 60);
        // The token depends on the session token, the path without the host, the exact body text
        // and X-Time, so changing how the body is serialised changes it.
        assertEquals(Network.buildHeaderToken("tok-1", "/v1/favourite", body, time), in.getHeader("X-Token"));
    }

    @Test
    public void gsonParsesDatesAndLogsMalformedReplies() throws Exception {
        reply(200, "{\"data\":{\"response\":{\"planCode\":\"pro\",\"expiry\":\"2030-01-02 03:04:05\"}}}");
        // Month 0 is January, and the calendar uses the default time zone, so the string is read
        // as local time.
        assertEquals(new GregorianCalendar(2030, 0, 2, 3, 4, 5).getTime(),
                NetworkUtil.getService().plan().execute().body().getData().expiry);
        assertTrue(logged.isEmpty());

        reply(200, "{\"data\":{\"response\":{\"planCode\":\"pro\",\"expiry\":\"31/12/2030\"}}}");
        try {
            // A date in the "31/12/2030" layout does not parse, so execute must throw rather than
            // return, after logging one record that quotes the raw value.
            NetworkUtil.getService().plan().execute();
            fail("malformed date parsed");
        } catch (JsonSyntaxException expected) {
            assertEquals(1, logged.size());
            assertTrue(logged.get(0), logged.get(0).startsWith("JSON error: ") && logged.get(0).contains("31/12/2030"));
        }
    }

    @Test
    public void unauthorizedReplyLogsOutWithServerMessage() throws Exception {
        Session.getShared().login(null, TestSupport.EMAIL, null, TestSupport.PASSWORD, "tok-1");
        final List<String> logouts = new ArrayList<>();
        // The expected "false 401 Session expired" means a logout not made by the user, with code
        // 401 and the statusMessage from the reply's meta.
        Session.getShared().setListener((userAction, code, message) -> logouts.add(userAction + " " + code + " " + message));
        reply(401, "{\"meta\":{\"statusCode\":401,\"statusMessage\":\"Session expired\"}}");

        // A 401 does not make execute throw; the response comes back with its code.
        Response<?> response = NetworkUtil.getService().account().execute();

        assertEquals(401, response.code());
        assertEquals("[false 401 Session expired]", logouts.toString());
        assertFalse(Session.getShared().isLoggedIn());
    }

    @Test
    public void errorReplyIsLoggedRedactedAndStaysReadable() throws Exception {
        // A successful login reply also holds a token but must not be logged.
        reply(200, "{\"data\":{\"response\":{\"token\":\"tok-ok-9\"}}}");
        NetworkUtil.getService().login(TestSupport.EMAIL, new AuthRequest("pw-secret-2")).execute();
        assertTrue(logged.toString(), logged.isEmpty());

        // The reply carries both meta and a data token, so redaction of response fields is checked
        // along with the request password.
        reply(500, "{\"meta\":{\"statusCode\":500,\"statusMessage\":\"Server broke\"},\"data\":{\"response\":{\"token\":\"tok-secret-1\"}}}");
        Response<?> response = NetworkUtil.getService().login(TestSupport.EMAIL, new AuthRequest("pw-secret-2")).execute();

        assertEquals(1, logged.size());
        String log = logged.get(0);
        assertTrue(log, log.contains("--> POST http://127.0.0.1:18089/v1/auth") && log.contains("<-- 500"));
        assertTrue(log, log.contains("\"password\":\"<REDACTED>\"") && log.contains("\"token\":\"<REDACTED>\""));
        assertTrue(log, log.contains("Server broke") && log.contains("X-Email: " + TestSupport.EMAIL));
        assertFalse(log, log.contains("pw-secret-2") || log.contains("tok-secret-1"));
        // parseError reads the body after it was logged, so logging must leave the body readable.
        assertEquals("Server broke", Network.parseError(response).meta.statusMessage);
    }
}
