/*
 * Receives push messages and turns them into system notifications. Messages are dropped while no
 * login token is stored. A "help" or "storage" type gets a fixed notification that opens
 * MainActivity with a matching extra; anything else is treated as a chat message and shown through
 * showNotification, unless that chat is open in the foreground. showNotification is static so
 * other code can repost a chat notification, optionally with the sent reply as history, and attach
 * an inline reply action aimed at ReplyReceiver.
 */
package ru.velrerix.messenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.UUID;

public class TetraMessagingService extends FirebaseMessagingService {
    /**
     * A fresh device token is sent to the server at once; uploadToken skips it when no one is
     * logged in.
     */
    @Override public void onNewToken(String token) { TetraApp.uploadToken(this, token); }

    @Override public void onMessageReceived(RemoteMessage m) {
        if (TetraApp.prefs(this).getString("token", "").isEmpty()) return;
        if ("help".equals(m.getData().get("type"))) {
            // The fixed request code and notification id -18 make a new help notice replace the
            // previous one instead of stacking.
            PendingIntent pi = PendingIntent.getActivity(this, -18, new Intent(this, MainActivity.class).putExtra("help", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new Notification.Builder(this, TetraApp.CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("Тетра — помощь со входом").setContentText("Новое сообщение в обращениях без аккаунта").setContentIntent(pi).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
            try { getSystemService(NotificationManager.class).notify(-18, n); } catch (SecurityException ignored) {}
            return;
        }
        if ("storage".equals(m.getData().get("type"))) {
            PendingIntent pi = PendingIntent.getActivity(this, -17, new Intent(this, MainActivity.class).putExtra("storage", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An absent or empty keepDays gives the generic text; otherwise the number is inserted
            // into the sentence.
            Notification n = new Notification.Builder(this, TetraApp.CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle("Тетра — место на сервере").setContentText(m.getData().getOrDefault("keepDays","").isEmpty()?"Недостаточно места. Откройте расчёт в админке.":"Предварительно достаточно оставить "+m.getData().get("keepDays")+" дней. Откройте расчёт.").setContentIntent(pi).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE).build();
            try { getSystemService(NotificationManager.class).notify(-17, n); } catch (SecurityException ignored) {}
            return;
        }
        // A missing chatId becomes 0, while a non-numeric one drops the whole message.
        long chat; try { chat = Long.parseLong(m.getData().getOrDefault("chatId", "0")); } catch (Exception e) { return; }
        // No notification while the app is visible and showing this exact chat.
        if (TetraApp.foreground && TetraApp.activeChat == chat) return;
        showNotification(this, chat, m.getData().getOrDefault("title", "Тетра"), m.getData().getOrDefault("body", "Новое сообщение"), null, true);
    }

    /**
     * draftForReply shows the sent text as reply history and stops a replaced notification from
     * alerting again. replyAction adds the inline reply action.
     */
    public static void showNotification(Context c, long chatId, String title, String body, String draftForReply, boolean replyAction) {
        Intent i = new Intent(c, MainActivity.class).putExtra("chatId", chatId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code, like the notification id below, is the chat id cast to int, so posts
        // for one chat reuse and refresh a single intent and notification.
        PendingIntent open = PendingIntent.getActivity(c, (int)chatId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, TetraApp.CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setAutoCancel(true).setContentIntent(open).setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_MESSAGE).setStyle(new Notification.BigTextStyle().bigText(body));
        if (draftForReply != null) b.setRemoteInputHistory(new CharSequence[]{draftForReply}).setOnlyAlertOnce(true);
        if (replyAction) {
            SharedPreferences p = TetraApp.prefs(c);
            // The intent is mutable on API 31+ so the system can add the typed reply; each post
            // gets a new clientId and the fingerprint of the current login token.
            PendingIntent rpi = PendingIntent.getBroadcast(c, (int) chatId, new Intent(c,ReplyReceiver.class).setAction("ru.velrerix.messenger.REPLY").putExtra("chatId",chatId).putExtra("title",title).putExtra("clientId",UUID.randomUUID().toString()).putExtra("session",TetraApp.sessionFingerprint(p.getString("token",""))), (Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_MUTABLE:0)|PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteInput ri = new RemoteInput.Builder("tetra_reply").setLabel("Ответить…").build();
            Notification.Action.Builder act = new Notification.Action.Builder(Icon.createWithResource(c, R.drawable.ic_notification), "Ответить", rpi).addRemoteInput(ri).setAllowGeneratedReplies(false);
            // The reply semantic action exists only from API 28.
            if (Build.VERSION.SDK_INT>=28) act.setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY);
            b.addAction(act.build());
        }
        // A SecurityException from notify is swallowed, so the notification is silently lost
        // rather than crashing the caller.
        try { c.getSystemService(NotificationManager.class).notify((int)chatId, b.build()); } catch (SecurityException ignored) {}
    }
}
