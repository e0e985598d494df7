/*
 * Turns each question into one HTTP request to the website and judges only the status. 200 is yes,
 * and the status the caller names as no is no: 404 for a name lookup, 401 for a password check.
 * Connecting and each whole request are capped at five seconds.
 */
package com.valvarex.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Asks the website, at the configured api-url, whether a name is registered and whether a password
 * is right. Any answer other than yes or no throws.
 */
public class WebsiteApi {

    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final String apiUrl;

    public WebsiteApi(VaeloriaAuthPlugin plugin) {
        // Read once at construction, so an api-url change needs a new instance.
        this.apiUrl = plugin.getConfig().getString("api-url", "https://ornek-sunucu.example/api");
    }

    public boolean isRegistered(String username) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(apiUrl + "/users/" + encode(username))).GET(), 404);
    }

    public boolean verifyPassword(String username, String password) throws Exception {
        // Both values are form-encoded, so an & or = inside a password cannot split the body; for
        // example a&b is sent as a%26b.
        String form = "username=" + encode(username) + "&password=" + encode(password);
        return send(HttpRequest.newBuilder(URI.create(apiUrl + "/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)), 401);
    }

    private boolean send(HttpRequest.Builder request, int noStatus) throws Exception {
        // A timeout or network failure throws from client.send, and the discarded body plays no
        // part in the answer.
        int status = client.send(request.timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.discarding()).statusCode();
        if (status == 200) {
            return true;
        }
        if (status == noStatus) {
            return false;
        }
        throw new IOException("Beklenmeyen yanit: HTTP " + status);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
