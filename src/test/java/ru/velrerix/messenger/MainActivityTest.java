/*
 * Robolectric tests of MainActivity. They cover startup, holding an open request until an account
 * is signed in, push setup after ready, and logout. Bridge calls go in through Page.call, and the
 * last script the page received is read back with Page.js or Page.await. A MockWebServer answers
 * the Firebase config request.
 */
package ru.velrerix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.firebase.FirebaseApp;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final MockWebServer server = new MockWebServer();

    /** The app's start, as the README runs it. */
    @Test public void start() {
        MainActivity activity = Page.start(null);
        assertTrue(activity.getApplication() instanceof TetraApp);
        assertTrue(TetraApp.foreground);
        assertEquals("https://messenger.example", shadowOf(Page.web(activity)).getLastLoadedUrl());
        assertNotNull(shadowOf(Page.web(activity)).getJavascriptInterface("TetraNative"));
        // An unknown media file id on the asset host must give 404, which shows the interceptor
        // answers that host itself.
        assertEquals(404, Page.get(activity, Page.ASSETS + "/native-media/file/unknown").getStatusCode());
        System.out.println("Tetra started: " + shadowOf(Page.web(activity)).getLastLoadedUrl() + " shown in MainActivity");
    }

    @Test public void chatOpenIsHeldUntilSignedIn() throws Exception {
        MainActivity activity = Page.start(new Intent().putExtra("chatId", 42L));
        // An empty account keeps the chat request held, so no script is run yet.
        Page.call(activity, "ready", "", "");
        assertNull(Page.js(activity));
        Page.call(activity, "ready", "anna", "");
        // The first non-empty account sends the held request as tetraNativeOpen with chatId 42.
        assertEquals("window.tetraNativeOpen&&window.tetraNativeOpen({\"chatId\":42})", Page.js(activity));
        // A marker script is evaluated, then ready is called again for the same account; the last
        // script must still be the marker, proving the open request was sent once only.
        Page.web(activity).evaluateJavascript("other", null);
        Page.call(activity, "ready", "anna", "");
        assertEquals("other", Page.js(activity));
    }

    @Test public void readyStoresTokenAndSetsUpFirebase() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"appId\":\"1:2:android:3\",\"apiKey\":\"key\",\"senderId\":\"2\",\"projectId\":\"tetra\"}"));
        // The trailing slash is stripped so that base plus /api/firebase forms a single path.
        TetraApp.prefs(RuntimeEnvironment.getApplication()).edit().putString("base", server.url("").toString().replaceAll("/$", "")).apply();
        MainActivity activity = Page.start(null);
        Page.call(activity, "ready", "anna", "secret");
        assertEquals("secret", TetraApp.prefs(activity).getString("token", ""));
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/firebase", request.getPath());
        // The token from ready must be sent to the server as a Bearer header.
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        // FirebaseMessaging is not present under Robolectric, so the token step fails after setup.
        Page.await(activity, "tetraNativePush({\"ok\":false})");
        // Firebase must already be set up from the served appId, even though the token step failed
        // afterwards.
        assertEquals("1:2:android:3", FirebaseApp.getInstance().getOptions().getApplicationId());
    }

    @Test public void logoutDropsToken() throws Exception {
        TetraApp.prefs(RuntimeEnvironment.getApplication()).edit().putString("token", "secret").apply();
        MainActivity activity = Page.start(null);
        Page.call(activity, "logout");
        // Logout must remove the token key entirely, not just empty it.
        assertFalse(TetraApp.prefs(activity).contains("token"));
    }
}
