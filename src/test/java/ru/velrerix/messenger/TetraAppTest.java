/*
 * Tests TetraApp's startup and static network helpers against a MockWebServer, whose address
 * without the trailing slash serves as the api base. onCreate must rewrite a stored legacy base
 * and create the notification channel. A new push token must be posted to the devices endpoint and
 * stored only after the server accepts it. api must refuse a plain-http base, surface a redirect
 * as a failure without following it, reject a non-JSON body, and return a parsed JSON object.
 */
package ru.velrerix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TetraAppTest {
    @Rule public final MockWebServer server = new MockWebServer();
    private TetraApp app;
    private SharedPreferences prefs;
    private String base;

    @Before public void setUp() {
        app = (TetraApp) RuntimeEnvironment.getApplication();
        prefs = TetraApp.prefs(app);
        base = server.url("").toString().replaceAll("/$", "");
    }

    @Test public void startMakesChannelAndReplacesLegacyAddress() {
        // Seeds an old-style base, with a port, so that onCreate has one to replace.
        prefs.edit().putString("base", "https://legacy.messenger.example:8443").apply();
        // onCreate runs again on the already-created application so that it sees the seeded
        // preference.
        app.onCreate();
        assertEquals("https://messenger.example", prefs.getString("base", ""));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(TetraApp.CHANNEL));
    }

    @Test public void newTokenIsUploadedAndKeptOnlyWhenAccepted() throws Exception {
        prefs.edit().putString("base", base).putString("token", "secret").apply();
        server.enqueue(new MockResponse().setBody("{}"));
        // onNewToken uploads the token using the stored base and login token.
        Robolectric.setupService(TetraMessagingService.class).onNewToken("device-1");
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/devices", request.getPath());
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        assertEquals("{\"token\":\"device-1\"}", request.getBody().readUtf8());
        // The token is stored asynchronously after the response, so this polls for up to 5 s.
        for (int i = 0; i < 500 && !prefs.contains("fcm_token"); i++) Thread.sleep(10);
        assertEquals("device-1", prefs.getString("fcm_token", ""));

        // A 500 makes the upload report false and leaves the stored token unchanged.
        server.enqueue(new MockResponse().setResponseCode(500));
        assertFalse(upload("device-2"));
        assertEquals("device-1", prefs.getString("fcm_token", ""));

        prefs.edit().remove("token").apply();
        assertFalse(upload("device-3"));
        // Two requests in all, the first upload and the 500; without a login token, nothing was
        // sent.
        assertEquals(2, server.getRequestCount());
    }

    /**
     * Turns the callback into a blocking result; if the callback never fires, get throws
     * TimeoutException after 10 s.
     */
    private boolean upload(String token) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        TetraApp.uploadToken(app, token, result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test public void apiRules() throws Exception {
        // A plain-http base is refused before any request is made.
        assertThrows(SecurityException.class, () -> TetraApp.api("http://messenger.example", "t", "/api/x", null));
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", server.url("/elsewhere")));
        // The 302 becomes an IOException, and a request count of one shows that the Location was
        // never fetched.
        assertThrows(java.io.IOException.class, () -> TetraApp.api(base, "t", "/api/x", null));
        assertEquals(1, server.getRequestCount());
        server.enqueue(new MockResponse().setBody("ok"));
        // The body "ok" is not a JSON object, so parsing fails.
        assertThrows(JSONException.class, () -> TetraApp.api(base, "t", "/api/x", null));
        server.enqueue(new MockResponse().setBody("{\"a\":1}"));
        assertEquals(1, TetraApp.api(base, "t", "/api/x", null).getInt("a"));
    }
}
