/*
 * Hosts the messenger page in a ComposerWebView and sends requests for the appassets host to
 * NativeMedia first, then to NativeShare. It exposes the TetraNative bridge, through which the
 * page drives voice recording, the gallery, folders, paste, downloads, shares and shortcuts. The
 * page's ready call records the signed-in account, stores a changed token and starts push
 * registration on a worker thread; the outcome returns to the page through tetraNativePush. Chat,
 * help or storage requests from incoming intents wait in open until an account is known, then go
 * to tetraNativeOpen. Activity results, permission answers, pause and destroy are passed on to
 * NativeMedia and NativeShare.
 */
package ru.velrerix.messenger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The main screen: shows the messenger page served at "base" in a ComposerWebView and joins it
 * with NativeMedia, NativeShare and the TetraNative bridge.
 */
public class MainActivity extends Activity {
    private ComposerWebView web;
    private NativeMedia media;
    private NativeShare share;
    /** Account last reported through ready; empty while nobody is signed in. */
    private String account = "";
    /** Open request from a notification or shortcut, held until an account is signed in. */
    private String open;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences p = TetraApp.prefs(this);
        // The default base is written only when none is stored. A base saved earlier, such as a
        // test server's, is kept and is the one loaded below.
        if (p.getString("base", "").isEmpty()) p.edit().putString("base", "https://messenger.example").apply();
        web = new ComposerWebView(this);
        setContentView(web);
        // JavaScript must be on for the page and for every TetraNative call. DOM storage lets the
        // page keep its web storage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        media = new NativeMedia(this, web);
        // The view gets the same NativeMedia as the bridge, so the view itself can pass it pasted
        // or keyboard-committed content.
        web.setNativeMedia(media);
        share = new NativeShare(this, web);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Only the appassets host is answered natively. Returning null for any other host
                // lets the WebView load it normally. NativeShare is asked only when NativeMedia
                // returns null.
                if (!"appassets.androidplatform.net".equals(uri.getHost())) return null;
                WebResourceResponse response = media.intercept(uri);
                return response != null ? response : share.intercept(uri);
            }
        });
        web.addJavascriptInterface(new Bridge(), "TetraNative");
        web.loadUrl(p.getString("base", ""));
        // Both calls run after loadUrl. A share or open request in the launching intent is held
        // until the page reports an account through ready.
        share.accept(getIntent());
        takeOpen(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent, not the one the activity
        // was created with.
        setIntent(intent);
        share.accept(intent);
        takeOpen(intent);
    }

    private void takeOpen(Intent intent) {
        // Only the first matching extra is taken, checked in the order chatId, help, storage. An
        // intent with none of them keeps any earlier pending request, which deliverOpen then tries
        // again. Example: a chatId of 42 gives {"chatId":42}.
        if (intent.hasExtra("chatId")) open = "{\"chatId\":" + intent.getLongExtra("chatId", 0) + "}";
        else if (intent.getBooleanExtra("help", false)) open = "{\"help\":true}";
        else if (intent.getBooleanExtra("storage", false)) open = "{\"storage\":true}";
        deliverOpen();
    }

    private void deliverOpen() {
        // Nothing is sent while open is null or the account is empty. Clearing open after sending
        // means each request reaches the page only once, however often ready is called.
        if (open == null || account.isEmpty()) return;
        web.evaluateJavascript("window.tetraNativeOpen&&window.tetraNativeOpen(" + open + ")", null);
        open = null;
    }

    @Override protected void onResume() { super.onResume(); TetraApp.foreground = true; }

    /**
     * Leaving the screen pauses NativeMedia; the tests expect a running voice recording to be
     * finished and kept at that point.
     */
    @Override protected void onPause() { super.onPause(); TetraApp.foreground = false; media.pause(); }

    @Override protected void onDestroy() { media.close(); share.close(); super.onDestroy(); }

    @Override protected void onActivityResult(int request, int result, Intent data) { media.result(request, result, data); }

    /**
     * Only the request code is passed on; the permissions and results arrays are not used here.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { media.permissions(request); }

    /**
     * Fetches the server's Firebase config for the new login, sets Firebase up and uploads the
     * device token; the page gets the result through tetraNativePush.
     */
    private void registerPush(String token) {
        SharedPreferences p = TetraApp.prefs(this);
        // The network call and the wait for the Firebase token block, so they run on a named
        // worker thread. Any exception reports ok false, including a missing config field or a
        // token not ready within 30 seconds.
        new Thread(() -> {
            try {
                JSONObject config = TetraApp.api(p.getString("base", ""), token, "/api/firebase", null);
                p.edit().putString("firebase_app_id", config.getString("appId")).putString("firebase_api_key", config.getString("apiKey")).putString("firebase_sender_id", config.getString("senderId")).putString("firebase_project_id", config.getString("projectId")).apply();
                // initializeFirebase runs after the four values are stored, so they must be
                // written first.
                if (!TetraApp.initializeFirebase(this)) throw new IllegalStateException("Firebase");
                String device = Tasks.await(FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS);
                TetraApp.uploadToken(this, device, this::pushResult);
            } catch (Exception e) { pushResult(false); }
        }, "tetra-firebase").start();
    }

    private void pushResult(boolean ok) {
        // This is called from the push worker thread and from uploadToken's callback.
        // evaluateJavascript must run on the UI thread, so the script is posted there.
        runOnUiThread(() -> web.evaluateJavascript("window.tetraNativePush&&window.tetraNativePush({\"ok\":" + ok + "})", null));
    }

    /** Called by the page on a background thread. */
    private class Bridge {
        /**
         * A non-empty token that differs from the stored one is saved and starts push
         * registration. An empty or unchanged token does neither. The account is updated even when
         * who is empty, so held open and share requests keep waiting.
         */
        @JavascriptInterface public void ready(String who, String token) {
            runOnUiThread(() -> {
                SharedPreferences p = TetraApp.prefs(MainActivity.this);
                if (token != null && !token.isEmpty() && !token.equals(p.getString("token", ""))) {
                    p.edit().putString("token", token).apply();
                    registerPush(token);
                }
                account = who == null ? "" : who;
                share.ready(account);
                deliverOpen();
            });
        }
        @JavascriptInterface public void logout() {
            TetraApp.prefs(MainActivity.this).edit().remove("token").apply();
            // The token is removed at once on the bridge thread. account is cleared on the UI
            // thread, where ready and deliverOpen read it.
            runOnUiThread(() -> account = "");
            share.logout();
        }
        /**
         * Stores the chat the page reports into TetraApp's static activeChat field.
         */
        @JavascriptInterface public void chat(long chatId) { TetraApp.activeChat = chatId; }
        @JavascriptInterface public void startVoice() { media.startVoice(); }
        @JavascriptInterface public void stopVoice(boolean cancel) { media.stopVoice(cancel); }
        @JavascriptInterface public void microphoneSettings() { media.microphoneSettings(); }
        @JavascriptInterface public void gallery(int offset, boolean force) { media.gallery(offset, force); }
        @JavascriptInterface public void chooseFolder() { media.chooseFolder(); }
        @JavascriptInterface public void chooseDocument() { media.chooseDocument(); }
        @JavascriptInterface public void folder(String id) { media.folder(id); }
        @JavascriptInterface public void setClipboardTarget(String target) { media.setClipboardTarget(target); }
        @JavascriptInterface public void releasePastedFile(String id) { media.releasePastedFile(id); }
        @JavascriptInterface public void download(String id, String name) { media.download(id, name); }
        @JavascriptInterface public void saveMedia(String id, String name, String type) { media.saveMedia(id, name, type); }
        @JavascriptInterface public void shortcuts(String owner, String payload) { share.shortcuts(owner, payload); }
        @JavascriptInterface public void used(long chatId) { share.used(chatId); }
        @JavascriptInterface public void shareFinished(String id) { share.finish(id); }
    }
}
