/*
 * Robolectric tests of NativeMedia as the page sees it. Bridge calls go in through Page.call,
 * answers come back as scripts read by Page.await, and returned urls are fetched through the
 * WebView's request interceptor. TestProvider supplies the rows and bytes for the media store and
 * document queries, and for the files the tests pick or paste. The tests cover voice recording
 * limits, gallery paging, a chosen folder tree, picked documents, photo preparation, clipboard and
 * keyboard paste, and downloads and saves to the media store.
 */
package ru.velrerix.messenger;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputContentInfo;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class NativeMediaTest {
    /**
     * IMAGES is the uri the gallery rows are put under, and TREE is the document tree the folder
     * test fills.
     */
    static final String IMAGES = "content://media/external/images/media", TREE = "content://docs/tree/root/document";
    @Rule public final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private ShadowApplication app;

    @Before public void setUp() {
        // The provider is registered before the activity starts, so every query the media code
        // makes reaches it.
        TestProvider.register();
        activity = Page.start(null);
        app = shadowOf(activity.getApplication());
    }

    @Test public void voiceRecordsAndIsKeptOnPause() throws Exception {
        // With the permission already granted, startVoice records straight away instead of asking
        // for it.
        app.grantPermissions(RECORD_AUDIO);
        Page.call(activity, "startVoice");
        assertEquals("recording", Page.await(activity, "tetraNativeVoice").getString("state"));
        // What the microphone recorded.
        Files.write(activity.getCacheDir().listFiles((d, n) -> n.startsWith("tetra-voice-"))[0].toPath(), new byte[300]);
        // onPause must end the recording and keep it. A ready file comes back, and its url must
        // serve exactly the 300 bytes written.
        activity.onPause();
        JSONObject file = Page.await(activity, "\"ready\"").getJSONObject("file");
        assertEquals(300, Page.body(Page.get(activity, file.getString("url"))).length);
    }

    @Test public void voiceLimitShortRecordingAndDenial() throws Exception {
        app.grantPermissions(RECORD_AUDIO);
        Page.call(activity, "startVoice");
        // Stopping at once is too short, so the recording is cancelled with an error text.
        Page.call(activity, "stopVoice", false);
        assertEquals("Запись слишком короткая. Попробуйте ещё раз.", Page.await(activity, "cancelled").getString("error"));
        Page.call(activity, "startVoice");
        Page.await(activity, "recording");
        // Idling the main looper for five minutes passes the recording limit, and the recording is
        // cancelled without any stop call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Page.await(activity, "cancelled");
        app.denyPermissions(RECORD_AUDIO);
        Page.call(activity, "startVoice");
        // With the permission denied, startVoice asks for it with request code AUDIO. A denied
        // answer then produces a denied event with settings set to true.
        assertEquals(NativeMedia.AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(NativeMedia.AUDIO, new String[]{RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Page.await(activity, "denied").getBoolean("settings"));
    }

    @Test public void galleryPagesNewestFirstAndServesItems() throws Exception {
        app.grantPermissions(READ_MEDIA_IMAGES);
        // 90 old images with date_added values 0 to 89. The audio, video and new image rows below
        // make 93 rows in all.
        for (int i = 0; i < 90; i++) TestProvider.put(IMAGES, null, "media_type", 1, "_display_name", "old" + i, "mime_type", "image/jpeg", "date_added", i);
        // An audio row with the newest date must not be listed; only the image and video rows
        // count, so 92 items are expected.
        TestProvider.put(IMAGES, null, "media_type", 2, "_display_name", "song.mp3", "mime_type", "audio/mpeg", "date_added", 2000);
        TestProvider.put(IMAGES, new byte[]{1, 2, 3}, "media_type", 3, "_display_name", "clip.mp4", "mime_type", "video/mp4", "date_added", 500);
        TestProvider.put(IMAGES, Page.jpeg(40, 30, 1), "media_type", 1, "_display_name", "new.jpg", "mime_type", "image/jpeg", "date_added", 1000);
        Page.call(activity, "gallery", 0, false);
        JSONObject page = Page.await(activity, "tetraNativeLibrary");
        JSONArray items = page.getJSONArray("items");
        assertEquals(90, items.length());
        assertTrue(page.getBoolean("more"));
        // Items are sorted newest first: new.jpg (1000), then clip.mp4 (500), whose url serves its
        // raw bytes.
        assertEquals("new.jpg", items.getJSONObject(0).getString("name"));
        assertArrayEquals(new byte[]{1, 2, 3}, Page.body(Page.get(activity, items.getJSONObject(1).getString("url"))));
        // Thumbnails need ImageDecoder, which Robolectric's legacy graphics lack.
        for (String kind : new String[]{"url", "photoUrl"})
            assertTrue(Page.body(Page.get(activity, items.getJSONObject(0).getString(kind))).length > 0);
        // The first page took new.jpg, clip.mp4 and old89 down to old2. Offset 90 leaves old1 and
        // old0, and more turns false.
        Page.call(activity, "gallery", 90, false);
        page = Page.await(activity, "\"offset\":90");
        assertEquals(2, page.getJSONArray("items").length());
        assertFalse(page.getBoolean("more"));
    }

    @Test public void folderIsKeptAndListed() throws Exception {
        // With no tree stored, a folder request answers needsFolder instead of listing anything.
        Page.call(activity, "folder", "");
        assertTrue(Page.await(activity, "needsFolder").getBoolean("needsFolder"));
        // b.txt and the folder Zeta sit under the root; a.txt is inside Zeta.
        TestProvider.put(TREE, new byte[]{1}, "document_id", "b", "parent", "root", "_display_name", "b.txt", "mime_type", "text/plain");
        TestProvider.put(TREE, null, "document_id", "z", "parent", "root", "_display_name", "Zeta", "mime_type", "vnd.android.document/directory");
        TestProvider.put(TREE, new byte[]{2}, "document_id", "a", "parent", "z", "_display_name", "a.txt", "mime_type", "text/plain");
        Page.call(activity, "chooseFolder");
        // The picker result is fed back through the shadow activity, so onActivityResult passes
        // the tree uri to NativeMedia, which stores it as document_tree.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tree/root")));
        assertEquals("content://docs/tree/root", TetraApp.prefs(activity).getString("document_tree", ""));
        JSONArray items = Page.await(activity, "\"Файлы\"").getJSONArray("items");
        // The folder Zeta is listed before the file b.txt.
        assertEquals("Zeta", items.getJSONObject(0).getString("name"));
        assertEquals("b.txt", items.getJSONObject(1).getString("name"));
        // Opening an item's id lists that folder, titled with its name.
        Page.call(activity, "folder", items.getJSONObject(0).getString("id"));
        assertEquals("a.txt", Page.await(activity, "\"title\":\"Zeta\"").getJSONArray("items").getJSONObject(0).getString("name"));
        // The fourth listing of 500 passes 2000 ids, and what it hands out must still serve.
        for (int i = 0; i < 498; i++) TestProvider.put(TREE, null, "document_id", "n" + i, "parent", "root", "_display_name", "n" + i);
        for (int i = 0; i < 4; i++) {
            // The empty script replaces the previous listing as the last script, so the next await
            // matches only the new listing.
            Page.web(activity).evaluateJavascript("", null);
            Page.call(activity, "folder", "");
            items = Page.await(activity, "\"Файлы\"").getJSONArray("items");
        }
        // An id from the last of the four listings must still serve: item 1 returns b.txt's single
        // byte.
        assertArrayEquals(new byte[]{1}, Page.body(Page.get(activity, items.getJSONObject(1).getString("url"))));
    }

    @Test public void documentIsDescribedAndServed() throws Exception {
        // Page.pick hands the uri over as a chosen document. The name, the size of 4 and the bytes
        // come from the provider row.
        JSONObject file = Page.pick(activity, TestProvider.put("content://other.app", "%PDF".getBytes(), "document_id", "doc", "_display_name", "report.pdf", "mime_type", "application/pdf"));
        assertEquals("report.pdf", file.getString("name"));
        assertEquals(4, file.getLong("size"));
        assertEquals("%PDF", new String(Page.body(Page.get(activity, file.getString("url")))));
        // A PDF is not an image, so its photoUrl gets the empty 404.
        assertEquals(404, Page.get(activity, file.getString("photoUrl")).getStatusCode());
    }

    @Test public void photoUrlServesUprightDownscaledJpeg() throws Exception {
        // A 3000 by 1000 JPEG with EXIF orientation 6 is rotated by 90 degrees and scaled by 2560
        // / 3000. The 3000 side becomes a height of 2560, and 1000 × 0.853 gives a width of 853.
        JSONObject file = Page.pick(activity, TestProvider.put("content://other.app", Page.jpeg(3000, 1000, 6), "document_id", "photo", "mime_type", "image/jpeg"));
        byte[] jpeg = Page.body(Page.get(activity, file.getString("photoUrl")));
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(853, photo.getWidth());
        assertEquals(2560, photo.getHeight());
    }

    @Test public void pasteFromClipboardAndKeyboard() throws Exception {
        Uri image = TestProvider.put("content://other.app", Page.jpeg(10, 10, 1), "document_id", "shot", "_display_name", "shot.jpg", "mime_type", "image/jpeg");
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "shot", image));
        Rect selection = new Rect();
        Page.web(activity).startActionMode(new ActionMode.Callback2() {
            @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
            @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode mode) {}
            @Override public void onGetContentRect(ActionMode mode, View view, Rect rect) { selection.set(0, 0, 1, 1); }
        }, ActionMode.TYPE_FLOATING);
        // ComposerWebView must call onGetContentRect when the floating mode starts; otherwise
        // selection stays empty.
        assertFalse(selection.isEmpty());
        KeyEvent ctrlV = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V, 0, KeyEvent.META_CTRL_ON);
        // With no clipboard target set, Ctrl+V is not handled. Once the page names a target it is
        // handled, and the clipboard image arrives tagged composer.
        assertFalse(Page.web(activity).onKeyShortcut(KeyEvent.KEYCODE_V, ctrlV));
        Page.call(activity, "setClipboardTarget", "composer");
        assertTrue(Page.web(activity).onKeyShortcut(KeyEvent.KEYCODE_V, ctrlV));
        JSONObject file = Page.await(activity, "\"composer\"").getJSONObject("file");
        assertEquals("shot.jpg", file.getString("name"));
        // releasePastedFile drops the pasted copy, so its url answers 404 afterwards.
        Page.call(activity, "releasePastedFile", file.getString("id"));
        assertEquals(404, Page.get(activity, file.getString("url")).getStatusCode());
        Page.call(activity, "setClipboardTarget", "caption");
        // A keyboard commitContent of the same image takes the same path, tagged with the current
        // target, caption.
        assertTrue(Page.web(activity).onCreateInputConnection(new EditorInfo()).commitContent(new InputContentInfo(image, new ClipDescription("shot", new String[]{"image/jpeg"})), 0, null));
        file = Page.await(activity, "\"caption\"").getJSONObject("file");
        assertTrue(Page.body(Page.get(activity, file.getString("url"))).length > 0);
    }

    @Test public void downloadGoesToDownloadManagerWithToken() throws Exception {
        TetraApp.prefs(activity).edit().putString("token", "secret").apply();
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        // An id that is not a UUID, such as a relative path, must not queue any download.
        Page.call(activity, "download", "../api/admin", "x");
        assertEquals(0, downloads.getRequestCount());
        String id = UUID.randomUUID().toString();
        Page.call(activity, "download", id, "отчёт.pdf");
        DownloadManager.Request request = downloads.getRequest(0);
        // A UUID id becomes base plus /api/files/ plus the id, and the stored token is attached as
        // a Bearer header.
        assertEquals("https://messenger.example/api/files/" + id, shadowOf(request).getUri().toString());
        assertEquals("Bearer secret", shadowOf(request).getRequestHeaders().get(0).second);
        assertTrue(Page.await(activity, "tetraNativeDownload").getBoolean("ok"));
    }

    @Test public void saveMediaWritesIntoMediaStore() throws Exception {
        // saveMedia fetches over HTTPS. The server is given a held certificate, and the default
        // socket factory is set to trust it.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/jpeg").setBody(new Buffer().write(new byte[]{7, 8, 9})));
        TetraApp.prefs(activity).edit().putString("base", server.url("").toString().replaceAll("/$", "")).putString("token", "secret").apply();
        Page.call(activity, "saveMedia", UUID.randomUUID().toString(), "cat.jpg", "image/jpeg");
        assertTrue(Page.await(activity, "\"ok\"").getBoolean("ok"));
        assertEquals("Bearer secret", server.takeRequest().getHeader("Authorization"));
        ContentValues saved = TestProvider.instance.rows.get(0);
        // The saved row must land in Pictures with is_pending set to 0 and _size 3, the number of
        // bytes served.
        assertEquals("cat.jpg Pictures 0 3", saved.get("_display_name") + " " + saved.get("relative_path") + " " + saved.get("is_pending") + " " + saved.get("_size"));
        Page.call(activity, "saveMedia", UUID.randomUUID().toString(), "page.html", "text/html");
        // A text/html type is refused with an error event.
        assertEquals("Неверный файл для галереи.", Page.await(activity, "error").getString("error"));
    }
}
