/*
 * Stand-in for the game's account server, which can't be had here. It serves
 * https://localhost:PORT/api/index.php with the actions and shapes that AccountClient uses
 * (../shared/JOBS.md, "The account server"), keeps everything in memory and computes each answer
 * from what it was sent. The tests and the start example run it; the app is pointed at it through
 * the dalleto.accounts.origin system property. Its TLS key is stubs/localhost.p12, which the test
 * JVM also trusts (javax.net.ssl.trustStore).
 */
package accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves account requests from in-memory maps under one lock: handle finds or issues a session
 * cookie, demands the session's CSRF token in X-CSRF-Token on each POST, and passes method plus
 * action, the JSON body and the slot query value to answer. Register and recover sign the session
 * in with a fresh recovery code, login without one. Slot actions need a signed-in session, and a
 * save must name the slot's current revision, zero when empty, to store the next. Refusals become
 * their status and error message, other failures a 400, and every reply carries the CSRF token.
 */
public final class AccountServer {
    private static HttpsServer server;
    private static int port;

    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, Session> sessions = new HashMap<>();
    private static final Map<String, Account> accounts = new HashMap<>();

    private static final class Session { final String csrf = token(); Account user; }

    private static final class Account {
        final long id;
        final String username;
        String password, recoveryCode;
        final Map<Integer, JSONObject> slots = new TreeMap<>();
        Account(long id, String username) { this.id = id; this.username = username; }
    }

    private static final class Refused extends Exception {
        final int status;
        Refused(int status, String error) { super(error); this.status = status; }
    }

    /** Starts this JVM's server unless it runs already, and points the app at it. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/index.php", exchange -> {
            try { handle(exchange); } catch (Exception e) { throw new java.io.IOException(e); }
        });
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("dalleto.accounts.origin", "https://localhost:" + port);
    }

    /** Stops the server; start() brings it back on the same port with the same accounts. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static synchronized void handle(HttpExchange exchange) throws Exception {
        String cookie = null;
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String part : header.split(";\\s*")) {
            if (part.startsWith("session=")) cookie = part.substring(8);
        }
        Session session = cookie == null ? null : sessions.get(cookie);
        if (session == null) {
            cookie = token();
            session = new Session();
            sessions.put(cookie, session);
            exchange.getResponseHeaders().add("Set-Cookie",
                "session=" + cookie + "; Path=/; Secure; HttpOnly; SameSite=Strict");
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) query.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        int status = 200;
        JSONObject response;
        try {
            JSONObject body = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                if (!session.csrf.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))
                    throw new Refused(403, "Your security token expired. Please try again.");
                try (InputStream in = exchange.getRequestBody()) {
                    body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            response = answer(exchange.getRequestMethod() + " " + query.get("action"), body,
                query.containsKey("slot") ? Integer.parseInt(query.get("slot")) : 0, session);
        } catch (Refused refused) {
            status = refused.status;
            response = new JSONObject().put("error", refused.getMessage());
        } catch (Exception unreadable) {
            status = 400;
            response = new JSONObject().put("error", "The account request could not be read.");
        }
        response.put("csrf", session.csrf);
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static Object user(Account account) throws Exception {
        return account == null ? JSONObject.NULL
            : new JSONObject().put("id", account.id).put("username", account.username);
    }

    private static JSONObject signIn(Session session, Account account, boolean newCode) throws Exception {
        session.user = account;
        JSONObject response = new JSONObject().put("user", user(account));
        if (newCode) {
            account.recoveryCode = token().substring(0, 16).toUpperCase();
            response.put("recoveryCode", account.recoveryCode);
        }
        return response;
    }

    private static JSONObject answer(String request, JSONObject body, int slot, Session session)
            throws Exception {
        switch (request) {
            case "GET session":
                return new JSONObject().put("user", user(session.user));
            case "POST register": {
                String username = body.getString("username");
                if (accounts.containsKey(username)) throw new Refused(409, "That username is taken.");
                Account account = new Account(accounts.size() + 1, username);
                account.password = body.getString("password");
                accounts.put(username, account);
                return signIn(session, account, true);
            }
            case "POST login": {
                Account account = accounts.get(body.getString("username"));
                if (account == null || !account.password.equals(body.getString("password")))
                    throw new Refused(403, "Wrong username or password.");
                return signIn(session, account, false);
            }
            case "POST recover": {
                Account account = accounts.get(body.getString("username"));
                if (account == null || !account.recoveryCode.equals(body.getString("recoveryCode")))
                    throw new Refused(403, "Wrong username or recovery code.");
                account.password = body.getString("password");
                return signIn(session, account, true);
            }
            case "POST logout":
                session.user = null;
                return new JSONObject().put("user", JSONObject.NULL);
            default:
        }
        if (!request.matches("GET slots|POST save|GET load"))
            throw new Refused(404, "Unknown account action.");
        Account account = session.user;
        if (account == null) throw new Refused(401, "Please sign in first.");
        if (request.equals("GET slots")) {
            JSONArray slots = new JSONArray();
            for (Map.Entry<Integer, JSONObject> entry : account.slots.entrySet()) {
                JSONObject record = entry.getValue();
                slots.put(new JSONObject().put("slot", entry.getKey())
                    .put("hero_name", record.getJSONObject("save").optString("name"))
                    .put("combat_level", record.getJSONObject("save").optInt("level"))
                    .put("revision", record.getInt("revision"))
                    .put("updated_at", record.getString("updated_at")));
            }
            return new JSONObject().put("slots", slots);
        }
        if (request.equals("GET load")) {
            JSONObject record = account.slots.get(slot);
            if (record == null) throw new Refused(404, "Cloud slot " + slot + " is empty.");
            return new JSONObject().put("save", record.getJSONObject("save"))
                .put("revision", record.getInt("revision"));
        }
        slot = body.getInt("slot");
        JSONObject current = account.slots.get(slot);
        int revision = current == null ? 0 : current.getInt("revision");
        if (body.getInt("expectedRevision") != revision)
            throw new Refused(409, "Cloud slot " + slot + " was changed elsewhere. Refresh slots first.");
        account.slots.put(slot, new JSONObject().put("save", body.getJSONObject("save"))
            .put("revision", revision + 1)
            .put("updated_at", ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
        return new JSONObject().put("slot", slot).put("revision", revision + 1);
    }
}
