/*
 * Stand-in for the provider's API server, which can't be had here. Serves the v1 paths of
 * io.sydarix.vpn.net.ApiService on 127.0.0.1 from stubs/api/data.json (or the file named by the
 * system property apistub.data). Users, issued tokens, passwords and favourites live in memory.
 * Every user is on a trial plan: a data file with any other plan code is refused.
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class ApiStubServer {

    public static final int DEFAULT_PORT = 18089;

    static class Plan {
        String name;
        String planCode;
        String expiry;
        float discountPercentage;
    }

    static class User {
        String id;
        String email;
        String password;
        String name;
        String username;
        String status;
        String throughput;
        Plan plan;
        List<String> favourites = new ArrayList<>();
        transient String token;
    }

    static class Server {
        String serverId;
        String serverName;
        String city;
        String region;
        String country;
        String status;
        boolean isSuper;
        List<String> plans;
    }

    static class Data {
        List<User> users;
        Plan signupPlan;
        List<Server> servers;
        JsonObject config;
        JsonObject versions;
    }

    private static HttpServer sServer;
    private static Data sData;
    private static final Set<String> sChallenges = new HashSet<>();
    private static final Gson sGson = new GsonBuilder().disableHtmlEscaping().create();

    public static synchronized void start(int port) throws IOException {
        String path = System.getProperty("apistub.data", "stubs/api/data.json");
        sData = sGson.fromJson(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), Data.class);
        checkTrial(sData.signupPlan);
        for (User user : sData.users) {
            checkTrial(user.plan);
        }
        sChallenges.clear();

        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    handleExchange(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    public static void main(String[] args) throws IOException {
        start(DEFAULT_PORT);
        System.out.println("API stand-in listening on http://127.0.0.1:" + DEFAULT_PORT + "/");
    }

    // Same test as Session.accountIsTrial.
    private static void checkTrial(Plan plan) {
        String code = plan.planCode.toLowerCase();
        if (!code.contains("trial") && !code.contains("free")) {
            throw new IllegalStateException("Only trial plans are served, not " + plan.planCode);
        }
    }

    private static synchronized void handleExchange(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String body = IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
        String email = ex.getRequestHeaders().getFirst("X-Email");

        // Calls made before login are not signed.
        if (path.equals("/v1/version") && method.equals("GET")) {
            reply(ex, 200, sData.versions, null);
            return;
        }
        if (path.equals("/v1/auth") && method.equals("POST")) {
            User user = findUser(email);
            JsonObject request = sGson.fromJson(body, JsonObject.class);
            String password = request != null && request.has("password") ? request.get("password").getAsString() : null;
            if (user == null || !user.password.equals(password)) {
                error(ex, 401, "Invalid email or password");
                return;
            }
            user.token = newToken();
            Map<String, Object> auth = new LinkedHashMap<>();
            auth.put("token", user.token);
            reply(ex, 200, auth, user);
            return;
        }
        if (path.equals("/v1/account/challenge") && method.equals("GET")) {
            String challenge = newToken();
            sChallenges.add(challenge);
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("challengeToken", challenge);
            reply(ex, 200, response, null);
            return;
        }
        if (path.equals("/v1/account") && method.equals("POST")) {
            signup(ex, email, body);
            return;
        }

        boolean known = (method.equals("GET") && (path.equals("/v1/account") || path.equals("/v1/account/sso")
                || path.equals("/v1/plan") || path.equals("/v1/config") || path.equals("/v1/server")
                || path.equals("/v1/quickconnect") || path.equals("/v1/favourite")))
                || (method.equals("PUT") && path.equals("/v1/account"))
                || (method.equals("POST") && path.equals("/v1/favourite"))
                || (method.equals("DELETE") && path.startsWith("/v1/favourite/"));
        if (!known) {
            error(ex, 404, "Not found");
            return;
        }

        User user = findUser(email);
        String time = ex.getRequestHeaders().getFirst("X-Time");
        String token = ex.getRequestHeaders().getFirst("X-Token");
        if (user == null || user.token == null || time == null
                || !sha256Hex(user.token + ":" + path + ":" + body + ":" + time).equals(token)) {
            error(ex, 401, "Session expired");
            return;
        }

        if (path.equals("/v1/account") && method.equals("GET")) {
            reply(ex, 200, account(user), user);
        } else if (path.equals("/v1/account")) {
            JsonObject request = sGson.fromJson(body, JsonObject.class);
            user.password = request.get("password").getAsString();
            reply(ex, 200, success(), user);
        } else if (path.equals("/v1/account/sso")) {
            Map<String, Object> sso = new LinkedHashMap<>();
            sso.put("token", newToken());
            sso.put("urlQuery", "?loginToken=");
            sso.put("ttl", 300);
            reply(ex, 200, sso, user);
        } else if (path.equals("/v1/plan")) {
            reply(ex, 200, user.plan, user);
        } else if (path.equals("/v1/config")) {
            reply(ex, 200, sData.config, user);
        } else if (path.equals("/v1/server")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Server server : sData.servers) {
                list.add(serverJson(server, user));
            }
            reply(ex, 200, list, user);
        } else if (path.equals("/v1/quickconnect")) {
            // Up to three usable servers, one per city.
            List<Map<String, Object>> list = new ArrayList<>();
            Set<String> cities = new HashSet<>();
            for (Server server : sData.servers) {
                if (list.size() < 3 && server.plans.contains(user.plan.planCode) && cities.add(server.city)) {
                    list.add(serverJson(server, user));
                }
            }
            reply(ex, 200, list, user);
        } else if (path.equals("/v1/favourite") && method.equals("GET")) {
            Map<String, Object> favourites = new LinkedHashMap<>();
            favourites.put("cities", user.favourites);
            reply(ex, 200, favourites, user);
        } else if (path.equals("/v1/favourite")) {
            JsonObject request = sGson.fromJson(body, JsonObject.class);
            String city = request.get("name").getAsString();
            if (!user.favourites.contains(city)) {
                user.favourites.add(city);
            }
            reply(ex, 200, success(), user);
        } else {
            String city = decode(path.substring("/v1/favourite/".length()));
            user.favourites.remove(city);
            reply(ex, 200, success(), user);
        }
    }

    private static void signup(HttpExchange ex, String email, String body) throws IOException {
        JsonObject request = sGson.fromJson(body, JsonObject.class);
        String challenge = request != null && request.has("challengeToken") ? request.get("challengeToken").getAsString() : null;
        if (challenge == null || !sChallenges.remove(challenge)) {
            error(ex, 400, "Invalid challenge token");
            return;
        }
        if (email == null || email.isEmpty() || !request.has("password")) {
            error(ex, 400, "Email and password are required");
            return;
        }
        if (findUser(email) != null) {
            error(ex, 409, "An account with this email already exists");
            return;
        }
        User user = new User();
        user.id = String.valueOf(1001 + sData.users.size());
        user.email = email;
        user.password = request.get("password").getAsString();
        user.name = request.has("name") ? request.get("name").getAsString() : "";
        user.username = "user" + user.id;
        user.status = "active";
        user.throughput = "unlimited";
        user.plan = sData.signupPlan;
        user.token = newToken();
        sData.users.add(user);

        Map<String, Object> response = success();
        response.put("authToken", user.token);
        response.put("username", user.username);
        reply(ex, 200, response, user);
    }

    private static User findUser(String email) {
        if (email == null) {
            return null;
        }
        for (User user : sData.users) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> account(User user) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("id", user.id);
        account.put("username", user.username);
        account.put("name", user.name);
        account.put("email", user.email);
        account.put("status", user.status);
        account.put("throughput", user.throughput);
        return account;
    }

    private static Map<String, Object> serverJson(Server server, User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("serverId", server.serverId);
        json.put("serverName", server.serverName);
        json.put("city", server.city);
        json.put("region", server.region);
        json.put("country", server.country);
        json.put("status", server.status);
        json.put("canUseWithPlan", server.plans.contains(user.plan.planCode));
        json.put("isSuper", server.isSuper);
        return json;
    }

    private static Map<String, Object> success() {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("result", "success");
        return response;
    }

    /**
     * BaseResponse envelope. With a user, data also carries plan and account, which the app caches.
     */
    private static void reply(HttpExchange ex, int code, Object response, User user) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("response", response);
        if (user != null) {
            data.put("plan", user.plan);
            data.put("account", account(user));
        }
        Map<String, Object> meta = meta(code, "OK");
        if (response instanceof List) {
            meta.put("count", ((List<?>) response).size());
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("data", data);
        envelope.put("meta", meta);
        send(ex, code, envelope);
    }

    /**
     * ErrorResponse: meta only.
     */
    private static void error(HttpExchange ex, int code, String message) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("meta", meta(code, message));
        send(ex, code, envelope);
    }

    private static Map<String, Object> meta(int code, String message) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("statusCode", code);
        meta.put("statusMessage", message);
        return meta;
    }

    private static void send(HttpExchange ex, int code, Object json) throws IOException {
        byte[] bytes = sGson.toJson(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        // URLDecoder would turn '+' into a space; in a path '+' is literal.
        return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
