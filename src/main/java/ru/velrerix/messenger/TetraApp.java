/*
 * Holds process-wide setup and helpers for the messenger: on start it corrects a stored server
 * address, creates the high-importance notification channel and brings up Firebase from
 * credentials kept in private preferences. Those same preferences hold the login token, server
 * base and last device token, which the static helpers read. Requests go through api, which sends
 * JSON with a bearer token and parses a JSON reply. uploadToken uses api on a background thread to
 * register a device token. The messaging service reads the volatile foreground flags to decide
 * whether to notify.
 */
package ru.velrerix.messenger;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.function.Consumer;

import org.json.JSONObject;

public class TetraApp extends Application {
    public static final String CHANNEL = "tetra_messages";
    /**
     * Written and read from different threads, so volatile makes each update visible to the
     * messaging service without locking.
     */
    public static volatile boolean foreground = false;
    public static volatile long activeChat = 0;

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("tetra_private", MODE_PRIVATE);
    }

    @Override public void onCreate() {
        super.onCreate();
        SharedPreferences p = prefs(this);
        // Replace the former server address with the current one
        if ("https://legacy.messenger.example:8443".equals(p.getString("base", ""))) p.edit().putString("base", "https://messenger.example").apply();
        // The channel must exist before any notification posts on it; recreating one with the same
        // id does not duplicate it.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Сообщения Тетры", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Новые сообщения в ваших чатах");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
        initializeFirebase(this);
    }

    /**
     * Returns false when no app id is stored or setup throws; synchronized so two callers cannot
     * both delete and reinitialize at once.
     */
    public static synchronized boolean initializeFirebase(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getString("firebase_app_id", "").isEmpty()) return false;
        try {
            // If a default app exists but was built with a different app id than the stored one,
            // it is deleted so the next line rebuilds it from the current preferences.
            if (!FirebaseApp.getApps(c).isEmpty() && !FirebaseApp.getInstance().getOptions().getApplicationId().equals(p.getString("firebase_app_id", ""))) FirebaseApp.getInstance().delete();
            if (FirebaseApp.getApps(c).isEmpty()) FirebaseApp.initializeApp(c, new FirebaseOptions.Builder().setApplicationId(p.getString("firebase_app_id","")).setApiKey(p.getString("firebase_api_key","")).setGcmSenderId(p.getString("firebase_sender_id","")).setProjectId(p.getString("firebase_project_id","")).build());
            return true;
        } catch (Exception e) { return false; }
    }

    public static JSONObject api(String base, String token, String path, JSONObject body) throws Exception {
        return api(base, token, path, body, 15000);
    }

    /**
     * Yields the Base64 SHA-256 digest of the token, a fixed 44-character string that identifies
     * the session without carrying the token itself.
     */
    public static String sessionFingerprint(String token) {
        try { return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    public static JSONObject api(String base, String token, String path, JSONObject body, int timeout) throws Exception {
        URL u = new URL(base + path);
        if (!u.getProtocol().equals("https") && !u.getHost().equals("localhost") && !u.getHost().equals("127.0.0.1") && !u.getHost().equals("10.0.2.2")) throw new SecurityException("HTTPS required");
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        // Redirects are not followed, so any 3xx answer fails the status check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
        c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            // A null body sends a bodyless request with the connection's default method; any body
            // turns it into a JSON POST.
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // Anything outside 200–299 throws, e.g. a 401 becomes IOException("HTTP 401") and no
            // body is read.
            if (c.getResponseCode() < 200 || c.getResponseCode() >= 300) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream b = new ByteArrayOutputStream()) {
                byte[] data = new byte[8192];
                for (int n; (n = in.read(data)) != -1; ) b.write(data, 0, n);
                return new JSONObject(new String(b.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { c.disconnect(); }
    }

    public static void uploadToken(Context c, String token) { uploadToken(c, token, null); }
    /**
     * The callback runs on the worker thread and gets false when not logged in, because the early
     * return still passes through finally.
     */
    public static void uploadToken(Context c, String token, Consumer<Boolean> result) {
        new Thread(() -> {
            boolean ok = false;
            try {
                SharedPreferences p = prefs(c);
                String auth = p.getString("token", ""), base = p.getString("base", "");
                if (auth.isEmpty()) return;
                api(base, auth, "/api/devices", new JSONObject().put("token", token));
                // The device token is stored only after the server accepted it.
                p.edit().putString("fcm_token", token).apply();
                ok = true;
            } catch (Exception e) {
            } finally {
                if (result != null) result.accept(ok);
            }
        }, "tetra-register").start();
    }
}
