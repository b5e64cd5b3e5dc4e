/*
 * Drives a Robolectric-built MainActivity from the web page's side. It finds the activity's
 * WebView, calls its JavaScript bridge methods by reflection, runs the main looper, and reads back
 * the last script the activity evaluated in the page. The usual order is start, then call or pick,
 * then await, which polls that last script until it holds an expected token and then parses the
 * JSON object inside it. get hands a synthetic GET straight to the activity's WebViewClient, and
 * body checks for status 200 before reading the bytes. jpeg builds real image input with a chosen
 * EXIF orientation.
 */
package ru.velrerix.messenger;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Test helper: drives MainActivity's page side as the web page would. */
final class Page {
    static final String ASSETS = "https://appassets.androidplatform.net";

    /**
     * setup() takes the activity through create, start and resume, so the WebView and its bridge
     * exist before the activity is returned.
     */
    static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Assumes the WebView is the first child of the content frame; any other layout makes this
     * cast throw.
     */
    static WebView web(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a TetraNative bridge method by name, as the page does. */
    static void call(MainActivity activity, String name, Object... args) throws Exception {
        // The WebView shadow records objects added with addJavascriptInterface, so this is the
        // same object the page reaches under that name.
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("TetraNative");
        // Every declared method with this name is invoked with the same args, private ones
        // included; a name that matches nothing invokes nothing and only idles.
        for (Method method : bridge.getClass().getDeclaredMethods())
            if (method.getName().equals(name)) { method.setAccessible(true); method.invoke(bridge, args); }
        // Runs work the bridge posted to the main thread, such as evaluateJavascript calls, before
        // the caller inspects the page.
        idle();
    }

    /**
     * Runs every task already queued on the paused main looper.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only the most recent script is kept, so a later evaluation hides the earlier ones.
     */
    static String js(MainActivity activity) { return shadowOf(web(activity)).getLastEvaluatedJavascript(); }

    /** Waits up to 10 s for the last script handed to the page to contain text; answers its JSON. */
    static JSONObject await(MainActivity activity, String text) throws Exception {
        // 1000 rounds with a 10 ms sleep make the ten-second limit; background threads can post
        // results to the main looper between rounds.
        for (int i = 0; i < 1000; i++) {
            idle();
            String js = js(activity);
            // The JSON is cut from the first '{' to the last '}', so for a script like
            // f({"type":"selected","file":{…}}) the whole outer object is parsed, nested braces
            // included.
            if (js != null && js.contains(text)) return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
            Thread.sleep(10);
        }
        // The message carries the last script, so a timeout shows what the page did receive.
        throw new AssertionError("page never got " + text + ", last: " + js(activity));
    }

    /** Picks a document as the user does in the system picker; answers the page's description. */
    static JSONObject pick(MainActivity activity, Uri document) throws Exception {
        // If chooseDocument started no activity for result, the next line gets null and throws.
        call(activity, "chooseDocument");
        // Answers the started intent with RESULT_OK and the document uri as data, the same shape
        // the system picker returns.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
        // The quoted token matches only the JSON string "selected", not the bare word elsewhere in
        // a script.
        return await(activity, "\"selected\"").getJSONObject("file");
    }

    /** A real JPEG of one colour with this EXIF orientation. */
    static byte[] jpeg(int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Every pixel is red, so any decoded crop or rotation can be checked by colour.
        bitmap.eraseColor(Color.RED);
        File file = File.createTempFile("test", ".jpg");
        // The stream is closed before ExifInterface reopens the file.
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file in place, so the bytes read next carry the orientation
        // tag.
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }

    static byte[] body(WebResourceResponse response) throws Exception {
        // A non-200 response fails here; a null response, meaning the request was not intercepted,
        // throws at getStatusCode.
        assertEquals(200, response.getStatusCode());
        return response.getData().readAllBytes();
    }

    /** A request of the page, answered by MainActivity's WebViewClient. */
    static WebResourceResponse get(MainActivity activity, String url) {
        WebView web = web(activity);
        // Calls the client directly without any WebView loading; a null answer means the WebView
        // would fetch the URL itself.
        return web.getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // The request is a plain subresource GET, with no gesture, redirect or headers.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }
}
