package ru.velrerix.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Test helper: drives MainActivity's page side as the web page would. */
final class Page {
    static final String ASSETS = "https://appassets.androidplatform.net";

    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a TetraNative bridge method by name, as the page does. */
    static void call(MainActivity activity, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("TetraNative");
        for (Method method : bridge.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) { method.setAccessible(true); method.invoke(bridge, args); }
        idle();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static String js(MainActivity activity) { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }

    /** Waits up to 10 s for the last script handed to the page to contain text, and returns it. */
    static String await(MainActivity activity, String text) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            String js = js(activity);
            if (js != null && js.contains(text)) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("page never got " + text + ", last: " + js(activity));
    }

    /** A request of the page, answered by MainActivity's WebViewClient. */
    static WebResourceResponse get(MainActivity activity, String url) {
        WebView web = web(activity);
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }
}
