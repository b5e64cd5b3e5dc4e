/*
 * Takes text and files shared into the app from other apps, copies the files into private cache
 * storage, and hands the result to the web page as JSON once the page has named a signed-in
 * account. accept validates the Intent, marks the share with a fresh pendingId, and copies streams
 * on a single worker thread; the result is stored as pending and pushed by deliver, which ready
 * also calls when the page reports its account. intercept then serves the cached copies back to
 * the page by their ids until finish, logout or close releases them. shortcuts, used and
 * removeShortcuts maintain per-account sharing shortcuts whose ids feed back into accept and
 * deliver to preselect a chat.
 */
package ru.velrerix.messenger;

import android.app.Activity;
import android.app.Person;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeShare {
    private final Activity activity;
    private final WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps each copied file's random id to its cache file; the worker adds entries while intercept
     * reads them on other threads, and release is the only path that both removes and deletes.
     */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    /**
     * Account last reported by the page through ready; empty means no account is known yet and
     * deliver waits.
     */
    private volatile String owner = "";
    /**
     * Id of the share currently being copied or delivered; the worker and UI callbacks compare
     * against it to tell whether their share has been superseded or cleared.
     */
    private volatile String pendingId = "";
    /**
     * Account the share was made for, taken when the share arrives; deliver drops the share if the
     * page reports a different account.
     */
    private volatile String expectedOwner = "";
    private JSONObject pending;
    /**
     * delivered is set only after the page's handler returns true, so later ready calls do not
     * push the same share twice.
     */
    private boolean delivered, closed;

    NativeShare(Activity activity, WebView web) {
        this.activity = activity; this.web = web;
        // Drop leftover share copies older than a day.
        File[] old = activity.getCacheDir().listFiles((d, n) -> n.startsWith("tetra-share-"));
        // 86400000 ms is 24 × 60 × 60 × 1000, so only copies modified more than 24 hours ago are
        // removed.
        if (old != null) for (File f : old) if (f.lastModified() < System.currentTimeMillis() - 86400000L) f.delete();
    }

    void accept(Intent intent) {
        // Shares reopened from the recents list are ignored so an old share is not replayed when
        // the user returns to the app.
        if (intent == null || !(Intent.ACTION_SEND.equals(intent.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) || (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        String id = UUID.randomUUID().toString(), text, shortcut; ArrayList<Uri> uris = new ArrayList<>();
        try {
            CharSequence t = intent.getCharSequenceExtra(Intent.EXTRA_TEXT); text = t == null ? "" : t.toString();
            if (text.isEmpty()) { String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT); if (subject != null) text = subject; }
            // Any non-Uri stream entry aborts the whole share through the catch below instead of
            // being skipped.
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) { ArrayList<?> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM); if (list != null) for (Object o : list) { if (!(o instanceof Uri)) throw new IOException(); if (!uris.contains(o)) uris.add((Uri) o); } }
            else { Parcelable one = intent.getParcelableExtra(Intent.EXTRA_STREAM); if (one != null) { if (!(one instanceof Uri)) throw new IOException(); uris.add((Uri) one); } }
            // Clip items are merged after the stream extras, skipping duplicates, so a Uri present
            // in both places is copied only once.
            ClipData clip = intent.getClipData(); if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) { Uri uri = clip.getItemAt(i).getUri(); if (uri != null && !uris.contains(uri)) uris.add(uri); }
            // The id comes either from the system share sheet or from the shareShortcut extra that
            // shortcuts puts on its own launch intents.
            String shortcutExtra = intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID); shortcut = shortcutExtra == null ? intent.getStringExtra("shareShortcut") : shortcutExtra;
            // Counts code points, not chars, so a text of 4000 characters built from surrogate
            // pairs still passes; 11 files or 4001 code points are rejected.
            if (uris.size() > 10 || text.codePointCount(0, text.length()) > 4000) throw new IOException();
        } catch (Exception e) { notifyError("Можно передать до 10 файлов и текст до 4000 символов."); intent.setAction(null); return; }
        // Clearing first drops the previous share and deletes every cached copy; an earlier copy
        // still running stops at its next read because pendingId no longer matches.
        clearPending(); pendingId = id; expectedOwner = owner.isEmpty() ? TetraApp.prefs(activity).getString("share_owner", "") : owner;
        // Clearing the action makes the first check reject this same Intent if it is passed in
        // again.
        String mime = intent.getType(); intent.setAction(null); String sharedText = text;
        // Copy the shared streams into private cache files off the UI thread.
        worker.execute(() -> {
            boolean finished = false; ArrayList<String> localIds = new ArrayList<>();
            try {
                JSONArray metadata = new JSONArray(); long total = 0;
                for (Uri uri : uris) {
                    // Only content: Uris from another app's provider are read; file: Uris and Uris
                    // from this app's own authority fail the whole share.
                    if (!"content".equals(uri.getScheme()) || activity.getPackageName().equals(uri.getAuthority())) throw new IOException();
                    ContentResolver resolver = activity.getContentResolver(); String type = resolver.getType(uri);
                    if (type == null || type.equals("*/*")) type = mime; if (type == null || type.contains("*") || !type.matches("[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_-]+")) type = "application/octet-stream";
                    // Limits are 20 × 1024 × 1024 = 20,971,520 bytes for images and 104,857,600
                    // bytes otherwise; the same 104,857,600 caps the total across all files.
                    long limit = 100L * 1024 * 1024; if (type.startsWith("image/")) limit = 20L * 1024 * 1024;
                    String localId, name = "Файл";
                    try (Cursor c = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                        // The provider's reported size gives an early rejection, but it may be
                        // missing, so the copy loop enforces the limit again.
                        if (c != null && c.moveToFirst()) { if (c.getString(0) != null) name = c.getString(0); if (!c.isNull(1) && c.getLong(1) > limit) throw new IOException(); }
                    }
                    // Backslashes, slashes and control characters become underscores, and the name
                    // is cut to 180 chars.
                    name = name.replaceAll("[\\\\/\\p{Cntrl}]", "_"); if (name.length() > 180) name = name.substring(0, 180);
                    localId = UUID.randomUUID().toString(); File target = File.createTempFile("tetra-share-", ".bin", activity.getCacheDir());
                    // The file is registered before copying so the finally block or clearPending
                    // can delete a partly written copy.
                    files.put(localId, target); localIds.add(localId);
                    long copied = 0; try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
                        if (in == null) throw new IOException(); byte[] buf = new byte[65536]; int read;
                        // Each 64 KiB chunk rechecks close, supersession and interruption, so
                        // close's shutdownNow or a newer share ends the copy quickly.
                        while ((read = in.read(buf)) != -1) { if (closed || !pendingId.equals(id) || Thread.currentThread().isInterrupted()) throw new IOException(); copied += read; total += read; if (copied > limit || total > 100L * 1024 * 1024) throw new IOException(); out.write(buf, 0, read); }
                    }
                    // An empty stream fails the entire share, not only that file.
                    if (copied == 0) throw new IOException();
                    metadata.put(new JSONObject().put("id", localId).put("name", name).put("mime", type).put("size", copied).put("url", "https://appassets.androidplatform.net/native-share/file/" + localId).put("photoUrl", "https://appassets.androidplatform.net/native-share/photo/" + localId));
                }
                if (sharedText.isEmpty() && metadata.length() == 0) throw new IOException();
                JSONObject result = new JSONObject().put("id", id).put("text", sharedText).put("files", metadata).put("shortcut", shortcut == null ? "" : shortcut);
                // finished is set before posting so the finally block leaves the files alone; the
                // UI callback then either keeps them as pending or releases them if the share was
                // cleared or replaced meanwhile.
                finished = true; ui.post(() -> { if (closed || !pendingId.equals(id)) release(localIds); else { pending = result; deliver(); } });
            } catch (Exception e) { ui.post(() -> { if (pendingId.equals(id)) { pendingId = ""; notifyError("Не удалось прочитать переданные данные. Фото — до 20 МБ, всего — до 100 МБ. Повторите «Поделиться»."); } }); }
            finally { if (!finished) release(localIds); }
        });
    }
    private void notifyError(String message) { ui.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show()); }

    /**
     * A different non-empty account discards the pending share; the first report after an empty
     * owner keeps it, and deliver then checks expectedOwner.
     */
    void ready(String account) { ui.post(() -> { if (closed) return; if (!owner.equals(account) && !owner.isEmpty()) clearPending(); owner = account; deliver(); }); }
    private void deliver() {
        if (pending == null || owner.isEmpty() || delivered || closed) return;
        // An empty expectedOwner, meaning no account was known when the share arrived, accepts
        // whichever account the page reports.
        if (!expectedOwner.isEmpty() && !expectedOwner.equals(owner)) { clearPending(); notifyError("Аккаунт изменился. Повторите «Поделиться» для нужного аккаунта."); return; }
        try {
            String shortcutId = pending.optString("shortcut"); long selectedChat = 0; if (!shortcutId.isEmpty() && Build.VERSION.SDK_INT >= 29)
                for (ShortcutInfo info : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts()) if (info.getId().equals(shortcutId) && owner.equals(info.getIntent().getStringExtra("shareOwner"))) { selectedChat = info.getIntent().getLongExtra("chatId", 0); break; }
            pending.put("owner", owner).put("chatId", selectedChat); String id = pendingId;
            // The page's return value decides delivery: anything but true leaves delivered false
            // so the next ready retries, and the id check stops a late callback from marking a
            // newer share.
            web.evaluateJavascript("window.tetraIncomingShare&&window.tetraIncomingShare(" + pending + ")", value -> { if (pendingId.equals(id) && "true".equals(value)) delivered = true; });
        } catch (Exception ignored) {}
    }
    void finish(String id) { ui.post(() -> { if (pendingId.equals(id)) clearPending(); }); }
    private void release(Collection<String> ids) { for (String id : ids) { File file = files.remove(id); if (file != null) file.delete(); } }
    /**
     * Releases every cached file in the map, including those of a copy still in flight, whose
     * worker then aborts because pendingId was reset.
     */
    private void clearPending() { pendingId = ""; pending = null; delivered = false; release(new ArrayList<>(files.keySet())); }

    // Serves copied files to the page under /native-share/{file|photo}/<id>.
    WebResourceResponse intercept(Uri uri) {
        // For /native-share/file/abc the split gives ["", "native-share", "file", "abc"], so
        // exactly four parts means a kind and an id with nothing after them.
        String path = uri.getPath(); if (path == null || !path.startsWith("/native-share/")) return null; String[] parts = path.split("/");
        File file = parts.length == 4 ? files.get(parts[3]) : null;
        try { if (file != null && file.isFile()) {
                if ("photo".equals(parts[2])) return PhotoPreparation.read(activity, Uri.fromFile(file));
                // Files are always served as application/octet-stream with nosniff, regardless of
                // the mime reported in the metadata, and are not cached.
                if ("file".equals(parts[2])) { Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff"); return new WebResourceResponse("application/octet-stream", null, 200, "OK", headers, new FileInputStream(file)); }
            } } catch (Exception ignored) {}
        // Unknown ids, released files, other kinds and read errors under /native-share/ all end in
        // an empty 404; null is returned only for paths outside that prefix.
        return new WebResourceResponse("text/plain", null, 404, "Not Found", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    void shortcuts(String account, String payload) {
        ui.post(() -> {
            if (closed || account == null || account.isEmpty() || payload == null || payload.length() > 500_000) return;
            try {
                ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
                // When the account changes, all shortcuts of the previous account are removed and
                // the new account is stored, which accept later uses as the expected owner.
                if (!TetraApp.prefs(activity).getString("share_owner", "").equals(account)) { removeShortcuts(); TetraApp.prefs(activity).edit().putString("share_owner", account).apply(); }
                JSONArray chats = new JSONArray(payload); ArrayList<ShortcutInfo> next = new ArrayList<>(); Set<String> ids = new HashSet<>(); int max = Math.min(4, manager.getMaxShortcutCountPerActivity());
                // Invalid chats still use up a slot: with five chats whose second has an empty
                // title and a max of 4, only three shortcuts are built, with ranks 0, 2 and 3.
                for (int i = 0; i < Math.min(chats.length(), max); i++) {
                    JSONObject chat = chats.getJSONObject(i); long chatId = chat.getLong("id"); String title = chat.getString("title"); if (title.isEmpty() || title.length() > 200 || chatId < 1) continue;
                    // A name-based UUID of "account|chatId" gives the same id on every call, which
                    // lets used rebuild it and deliver match it.
                    String id = "tetra-" + UUID.nameUUIDFromBytes((account + "|" + chatId).getBytes(StandardCharsets.UTF_8)); ids.add(id);
                    Intent launch = new Intent(activity, MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra("chatId", chatId).putExtra("shareOwner", account).putExtra("shareShortcut", id);
                    // Draws the first one or two code points of the title in white on a 96×96
                    // circle; offsetByCodePoints keeps a surrogate pair from being split.
                    Bitmap icon = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(icon); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setColor(Color.rgb(104, 132, 212)); canvas.drawCircle(48, 48, 48, paint); paint.setColor(Color.WHITE); paint.setTextSize(38); paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(title.substring(0, title.offsetByCodePoints(0, Math.min(2, title.codePointCount(0, title.length())))), 48, 61, paint);
                    // A decodable photo is scaled over the whole 96×96 bitmap, hiding the
                    // initials; a bad or oversized string leaves the initials in place.
                    String encoded = chat.optString("icon"); if (encoded.length() > 0 && encoded.length() < 100_000) try { byte[] data = Base64.decode(encoded, Base64.DEFAULT); Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length); if (photo != null) { canvas.drawBitmap(photo, null, new Rect(0, 0, 96, 96), paint); photo.recycle(); } } catch (Exception ignored) {}
                    ShortcutInfo.Builder shortcut = new ShortcutInfo.Builder(activity, id).setShortLabel(title).setLongLabel(title).setRank(i).setIcon(Icon.createWithBitmap(icon)).setIntent(launch).setActivity(new ComponentName(activity, MainActivity.class)).setCategories(Collections.singleton("ru.velrerix.messenger.SHARE"));
                    if (Build.VERSION.SDK_INT >= 29) shortcut.setLongLived(true).setPersons(new Person[] { new Person.Builder().setName(title).setKey(id).build() }); next.add(shortcut.build());
                }
                ArrayList<String> stale = new ArrayList<>(); for (ShortcutInfo info : manager.getDynamicShortcuts()) if (!ids.contains(info.getId())) stale.add(info.getId());
                // Stale shortcuts are removed even when rate limiting later prevents publishing
                // the new list.
                manager.disableShortcuts(stale); manager.removeDynamicShortcuts(stale); if (Build.VERSION.SDK_INT >= 30) manager.removeLongLivedShortcuts(stale);
                if (!manager.isRateLimitingActive()) manager.setDynamicShortcuts(next);
            } catch (Exception ignored) {}
        });
    }
    /**
     * The id is rebuilt from the current owner, so with no owner it matches none of the published
     * shortcuts.
     */
    void used(long chatId) { ui.post(() -> { try { activity.getSystemService(ShortcutManager.class).reportShortcutUsed("tetra-" + UUID.nameUUIDFromBytes((owner + "|" + chatId).getBytes(StandardCharsets.UTF_8))); } catch (Exception ignored) {} }); }
    private void removeShortcuts() {
        try { ShortcutManager manager = activity.getSystemService(ShortcutManager.class); ArrayList<String> ids = new ArrayList<>(); for (ShortcutInfo info : manager.getDynamicShortcuts()) ids.add(info.getId()); manager.disableShortcuts(ids); manager.removeAllDynamicShortcuts(); if (Build.VERSION.SDK_INT >= 30) manager.removeLongLivedShortcuts(ids); } catch (Exception ignored) {}
    }
    void logout() { ui.post(() -> { owner = ""; clearPending(); removeShortcuts(); TetraApp.prefs(activity).edit().remove("share_owner").apply(); }); }
    /**
     * Unlike the other entry points this runs on the calling thread, and setting closed first
     * makes pending UI callbacks and the copy loop stop.
     */
    void close() { closed = true; clearPending(); worker.shutdownNow(); }
}
