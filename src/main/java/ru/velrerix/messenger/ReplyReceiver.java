package ru.velrerix.messenger;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Sends the reply typed into a chat notification to the server, for the login the notification
 * was built for, then shows the chat's notification again with the sent text.
 */
public class ReplyReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = results == null ? null : results.getCharSequence("tetra_reply");
        if (reply == null || reply.length() == 0) return;
        long chatId = intent.getLongExtra("chatId", 0);
        SharedPreferences p = TetraApp.prefs(c);
        String token = p.getString("token", ""), base = p.getString("base", "");
        if (token.isEmpty() || !TetraApp.sessionFingerprint(token).equals(intent.getStringExtra("session"))) {
            c.getSystemService(NotificationManager.class).cancel((int) chatId);
            return;
        }
        String text = reply.toString(), title = intent.getStringExtra("title"), clientId = intent.getStringExtra("clientId");
        PendingResult pending = goAsync();
        new Thread(() -> {
            boolean ok = false;
            try {
                // Connect and read get 4 s each, inside the 10 s a receiver may take.
                TetraApp.api(base, token, "/api/chats/" + chatId + "/messages", new JSONObject().put("text", text).put("clientId", clientId), 4000);
                ok = true;
            } catch (Exception ignored) {}
            TetraMessagingService.showNotification(c, chatId, title, ok ? "Ответ отправлен" : "Не удалось отправить ответ. Откройте чат.", text, true);
            pending.finish();
        }, "tetra-reply").start();
    }
}
