/*
 * Feeds data pushes to a started TetraMessagingService and inspects the notifications it posts,
 * through Robolectric's notification shadow. setUp stores a login token and clears the foreground
 * flag, and the tests then vary both. A chat push must post under its chat id, with a reply action
 * and an intent that opens MainActivity for that chat. Nothing may be posted for the chat already
 * on screen, for a non-numeric id, or without a token. Help and storage pushes post under ids -18
 * and -17.
 */
package ru.velrerix.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TetraMessagingServiceTest {
    private TetraMessagingService service;
    private ShadowNotificationManager notifications;

    @Before public void setUp() {
        TetraApp.prefs(RuntimeEnvironment.getApplication()).edit().putString("token", "secret").apply();
        TetraApp.foreground = false;
        service = Robolectric.setupService(TetraMessagingService.class);
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    /**
     * Data arrives as alternating key and value strings; ReplyReceiverTest also builds its pushes
     * with this.
     */
    static RemoteMessage push(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("x@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) builder.addData(data[i], data[i + 1]);
        return builder.build();
    }

    @Test public void chatPushBecomesNotificationWithReply() {
        // The notification is posted under the numeric chat id, 7.
        service.onMessageReceived(push("chatId", "7", "title", "Анна", "body", "Привет"));
        Notification n = notifications.getNotification(7);
        assertEquals("Привет", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("tetra_reply", n.actions[0].getRemoteInputs()[0].getResultKey());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // getLongExtra returns 0 unless the chat id was put as a long.
        assertEquals(7, open.getLongExtra("chatId", 0));
    }

    @Test public void noChatNotificationOnScreenLoggedOutOrBadId() {
        // Foreground with activeChat 7 means chat 7 is open, so its push is suppressed.
        TetraApp.foreground = true;
        TetraApp.activeChat = 7;
        service.onMessageReceived(push("chatId", "7"));
        TetraApp.foreground = false;
        // x8 is not a number, so no notification id can be derived from it.
        service.onMessageReceived(push("chatId", "x8"));
        TetraApp.prefs(service).edit().remove("token").apply();
        service.onMessageReceived(push("chatId", "9"));
        // None of the three pushes posted anything.
        assertEquals(0, notifications.size());
    }

    @Test public void helpAndStorageNotices() {
        service.onMessageReceived(push("type", "help"));
        assertEquals(true, shadowOf(notifications.getNotification(-18).contentIntent).getSavedIntent().getBooleanExtra("help", false));
        // With keepDays the text quotes that number of days; without it a fixed fallback text
        // replaces it under the same id -17.
        service.onMessageReceived(push("type", "storage", "keepDays", "30"));
        assertEquals("Предварительно достаточно оставить 30 дней. Откройте расчёт.", notifications.getNotification(-17).extras.getString(Notification.EXTRA_TEXT));
        service.onMessageReceived(push("type", "storage"));
        assertEquals("Недостаточно места. Откройте расчёт в админке.", notifications.getNotification(-17).extras.getString(Notification.EXTRA_TEXT));
        // Neither notice was posted under id 0.
        assertNull(notifications.getNotification(0));
    }
}
