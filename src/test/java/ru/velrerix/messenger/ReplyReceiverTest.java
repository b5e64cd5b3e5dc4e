/*
 * Checks the inline reply on a chat notification end to end. setUp points the app at a
 * MockWebServer, stores a login token, clears the foreground flag and feeds a push for chat 5, so
 * that a notification with a reply action exists. reply puts typed text into that action's
 * RemoteInput result and fires its PendingIntent the way the system does. One test expects a POST
 * to chat 5's messages carrying the bearer token and the action's clientId, then the notification
 * updated with the reply in its history. The other changes the token first and expects no request
 * and no notification.
 */
package ru.velrerix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReplyReceiverTest {
    /**
     * As a Rule, the server starts fresh for each test and shuts down after it.
     */
    @Rule public final MockWebServer server = new MockWebServer();
    private Application app;
    private ShadowNotificationManager notifications;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The trailing slash is stripped, so appending paths that start with /api does not double
        // it.
        TetraApp.prefs(app).edit().putString("base", server.url("").toString().replaceAll("/$", "")).putString("token", "secret").apply();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Cleared so the push below is shown rather than treated as arriving while the app is on
        // screen.
        TetraApp.foreground = false;
        Robolectric.setupService(TetraMessagingService.class).onMessageReceived(TetraMessagingServiceTest.push("chatId", "5", "title", "Анна"));
    }

    /** The reply typed into chat 5's notification, broadcast as Android does. */
    private void reply(String text) throws Exception {
        // The push used chat id 5, and the notification is posted under that id.
        Notification.Action action = notifications.getNotification(5).actions[0];
        Intent intent = new Intent();
        Bundle typed = new Bundle();
        // tetra_reply is the result key of the notification's RemoteInput.
        typed.putCharSequence("tetra_reply", text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), intent, typed);
        // send() merges this fill-in intent, with the typed result, into the action's broadcast.
        action.actionIntent.send(app, 0, intent);
        // Runs main-looper work queued by the receiver.
        Page.idle();
    }

    @Test public void replyReachesServerAndNotificationShowsIt() throws Exception {
        // Read before replying, because the reply replaces the notification.
        String clientId = shadowOf(notifications.getNotification(5).actions[0].actionIntent).getSavedIntent().getStringExtra("clientId");
        server.enqueue(new MockResponse().setBody("{}"));
        reply("Скоро буду");
        // Waits up to 10 s; if no request arrives the result is null and the next line throws.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/chats/5/messages", request.getPath());
        assertEquals("Bearer secret", request.getHeader("Authorization"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("Скоро буду", body.getString("text"));
        assertEquals(clientId, body.getString("clientId"));
        // The updated notification arrives asynchronously, so this polls for up to 5 s before
        // asserting.
        for (int i = 0; i < 500 && !"Ответ отправлен".equals(notifications.getNotification(5).extras.getString(Notification.EXTRA_TEXT)); i++) Thread.sleep(10);
        Notification shown = notifications.getNotification(5);
        assertEquals("Ответ отправлен", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Скоро буду", shown.extras.getCharSequenceArray(Notification.EXTRA_REMOTE_INPUT_HISTORY)[0].toString());
        // After the reply the notification keeps a single action.
        assertEquals(1, shown.actions.length);
    }

    @Test public void replyForAnotherLoginIsDropped() throws Exception {
        // The notification was built while the token was "secret"; a reply under a different login
        // must not be sent.
        TetraApp.prefs(app).edit().putString("token", "other").apply();
        reply("Скоро буду");
        assertEquals(0, server.getRequestCount());
        // The receiver removes the notification as well as dropping the reply.
        assertNull(notifications.getNotification(5));
    }
}
