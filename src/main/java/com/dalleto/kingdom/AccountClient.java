/*
 * Sends JSON requests to the account server's single API endpoint, choosing the operation with an
 * action query parameter, and returns the parsed JSON reply. One instance keeps session cookies
 * and the latest CSRF token between calls, so later POSTs reuse the session that earlier GETs set
 * up. Redirect, unreadable, oversized and error replies all become an Exception carrying a
 * user-facing message.
 */
package com.dalleto.kingdom;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AccountClient {

    /**
     * Can be overridden with the dalleto.accounts.origin system property; it is also sent as the
     * Origin header.
     */
    private static final String ORIGIN =
            System.getProperty("dalleto.accounts.origin", "https://game-accounts.example");
    /**
     * A null store means an in-memory store; cookies are accepted only from the server that set
     * them.
     */
    private final CookieManager cookies =
            new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Updated from every parsed reply that has a csrf field, error replies included.
     */
    private String csrf = "";

    /**
     * A null payload makes a GET and anything else a POST of its JSON; slot is appended only above
     * zero, e.g. load with slot 2 gives ?action=load&slot=2.
     */
    JSONObject request(String action, JSONObject payload, int slot) throws Exception {
        // A POST needs a CSRF token, which the session endpoint hands out.
        if (payload != null && csrf.isEmpty()) request("session", null, 0);
        URI uri = new URI(ORIGIN + "/api/index.php?action=" + action +
                (slot > 0 ? "&slot=" + slot : ""));
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Origin", ORIGIN);
        connection.setRequestProperty("Accept", "application/json");
        // The manager maps a header name such as Cookie to its stored values, which are joined
        // into one header.
        for (Map.Entry<String, List<String>> cookie :
                cookies.get(uri, Collections.emptyMap()).entrySet()) {
            connection.setRequestProperty(cookie.getKey(),
                    TextUtils.join("; ", cookie.getValue()));
        }
        try {
            if (payload != null) {
                byte[] body = payload.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(body); }
            }
            int code = connection.getResponseCode();
            // Stored before any status check, so cookies set on error replies are kept too.
            cookies.put(uri, connection.getHeaderFields());
            if (code >= 300 && code < 400) {
                throw new Exception("The account server redirected this request. Please try again later.");
            }
            InputStream raw = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (raw == null) {
                throw new Exception("Account services did not return a response. Guest Play is still available.");
            }
            String text;
            try (InputStream input = raw; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing: with 245,760 bytes held, one more full 8192-byte
                    // read would reach 253,952 and throw.
                    if (output.size() + count > 250_000) throw new Exception("The account response was too large.");
                    output.write(buffer, 0, count);
                }
                text = new String(output.toByteArray(), "UTF-8");
            }
            JSONObject response;
            try { response = new JSONObject(text); }
            catch (Exception unreadable) {
                throw new Exception("Account services are unavailable. Your device saves are unchanged.");
            }
            if (response.has("csrf")) csrf = response.getString("csrf");
            if (code >= 400) {
                throw new Exception(response.optString("error", "The account request failed."));
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
