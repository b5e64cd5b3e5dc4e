/*
 * Bridges a WebView page to Android media features: voice recording, gallery listing, folder and
 * document picking, clipboard paste, downloads and saving server files to the gallery. Each result
 * goes to the page by evaluating a window callback with a JSON payload, posted to the main thread.
 * Every file found or created is registered under a random UUID in a bounded map. The page then
 * fetches its bytes, thumbnail or prepared photo through URLs that intercept answers. Permission
 * requests and recorder state go through the main Handler, while I/O runs on one single-thread
 * executor, so background jobs run one at a time in the order they were submitted. The host must
 * forward permission and activity results to permissions and result, and must call close to stop
 * recording and the worker.
 */
package ru.velrerix.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Size;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMedia {
    /**
     * Request codes. permissions and result compare incoming codes against these to decide which
     * results this class claims.
     */
    static final int AUDIO = 210, GALLERY = 211, FOLDER = 212, DOCUMENT = 213;
    private static final int SAVE_MEDIA = 214;
    /**
     * Prefix of every URL handed to the page. intercept matches only the "/native-media/" path
     * prefix, not the host.
     */
    private static final String ORIGIN = "https://appassets.androidplatform.net/native-media/";
    private final Activity activity;
    private final WebView web;
    /**
     * Server file ids whose gallery save is in progress. A failed add in saveMedia drops duplicate
     * requests, and the id is removed when the save ends or its permission is denied.
     */
    private final Set<String> saving = ConcurrentHashMap.newKeySet();
    /**
     * Saves waiting for the storage permission below API 29, each stored as {id, name, type}. This
     * list is only touched from posted main-thread code and permission callbacks.
     */
    private final List<String[]> pendingSaves = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Insertion order lets remember evict the oldest id. The map is synchronized because worker
     * jobs, WebView request threads and the main thread all read or write it.
     */
    private final Map<String, Item> items = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Scheduled by beginVoice at the five-minute cap. It finishes and keeps the recording rather
     * than cancelling it.
     */
    private final Runnable voiceLimit = () -> stopVoice(false);
    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * awaitingAudio is true while a microphone permission request is outstanding and blocks a
     * second startVoice. closed is set by close and checked before anything is sent to the page.
     */
    private boolean awaitingAudio, closed;
    /**
     * Volatile because it is written from the page bridge and read from other threads.
     * receivePastedUri copies it into a local before queuing work.
     */
    private volatile String clipboardTarget = "";
    /**
     * Ids whose files are temporary copies made by this class. Only these are deleted by
     * releasePastedFile.
     */
    private final Set<String> pastedItems = ConcurrentHashMap.newKeySet();

    NativeMedia(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // Sweeps temp files left in the cache by earlier runs. Files older than 24 hours
        // (86,400,000 ms) are deleted, and newer ones are kept.
        File[] leftovers = activity.getCacheDir().listFiles((dir, name) ->
                name.startsWith("tetra-voice-") && name.endsWith(".m4a")
                        || name.startsWith("tetra-paste-") || name.startsWith("tetra-photo-"));
        if (leftovers != null) for (File file : leftovers)
            if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
    }

    /**
     * Pairs the arguments as alternating key and value, so object("state", "ready") gives
     * {"state":"ready"}. JSONException is swallowed, so the object built so far is returned.
     */
    private JSONObject object(Object... values) {
        JSONObject object = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) object.put((String) values[i], values[i + 1]); }
        catch (JSONException ignored) {}
        return object;
    }

    /**
     * Calls the page function only if it exists. For example, emit("tetraNativeVoice",
     * {"state":"recording"}) runs
     * window.tetraNativeVoice&&window.tetraNativeVoice({"state":"recording"}). Posting lets worker
     * threads call this, and checking closed at run time means nothing reaches the page after
     * close.
     */
    private void emit(String callback, JSONObject payload) {
        ui.post(() -> {
            if (!closed) web.evaluateJavascript("window." + callback + "&&window." + callback + "("
                    + payload.toString() + ")", null);
        });
    }

    private void error(String callback, String message) {
        emit(callback, object("error", message));
    }

    private String remember(Item item) {
        String id = UUID.randomUUID().toString();
        // Past 2000 ids the oldest one is dropped, so only the URLs handed to the page longest ago
        // return 404. A pasted file is released with its id, as the page could no longer do it.
        synchronized (items) {
            // The size is checked before the put, so the map peaks at 2001 entries: at 2001 one
            // entry is evicted and the new one brings it back to 2001.
            if (items.size() > 2000) {
                String eldest = items.keySet().iterator().next();
                releasePastedFile(eldest);
                items.remove(eldest);
            }
            items.put(id, item);
        }
        return id;
    }

    /**
     * The three URLs differ only in their second path segment, which intercept reads to choose raw
     * bytes, a thumbnail or a prepared photo.
     */
    private JSONObject describe(String id, Item item) {
        return object("id", id, "name", item.name, "mime", item.mime, "size", item.size, "folder", item.folder,
                "url", ORIGIN + "file/" + id, "thumbnail", ORIGIN + "thumb/" + id,
                "photoUrl", ORIGIN + "photo/" + id);
    }

    void setClipboardTarget(String target) {
        // A null target, or one of 512 characters or more, clears it, which disables pasting.
        clipboardTarget = target != null && target.length() < 512 ? target : "";
    }

    boolean hasClipboardTarget() {
        // A paste is accepted only while the page has registered a target and the app's foreground
        // flag is set.
        return !clipboardTarget.isEmpty() && TetraApp.foreground;
    }

    boolean clipboardHasMedia() {
        try {
            ClipDescription description = activity.getSystemService(ClipboardManager.class)
                    .getPrimaryClipDescription();
            // Only image or video clips count. Any exception, such as the clipboard service being
            // unavailable, is treated as no media.
            return description != null && (description.hasMimeType("image/*") || description.hasMimeType("video/*"));
        } catch (Exception error) { return false; }
    }

    /**
     * Stops at the first item that receivePastedUri accepts. The description's first MIME type is
     * used as the hint for every item.
     */
    boolean pasteClipboard() {
        if (!hasClipboardTarget()) return false;
        try {
            ClipData clip = activity.getSystemService(ClipboardManager.class).getPrimaryClip();
            if (clip == null) return false;
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                String mime = clip.getDescription().getMimeTypeCount() > 0
                        ? clip.getDescription().getMimeType(0) : "";
                if (uri != null && receivePastedUri(uri, mime, () -> {})) return true;
            }
        } catch (Exception error) {
            emit("tetraNativePaste", object("target", clipboardTarget,
                    "error", "Не удалось прочитать буфер обмена."));
        }
        return false;
    }

    /**
     * Returning true means a copy job was queued, not that it finished. release runs when that job
     * ends, whatever the outcome. On every false return it is never run, so the caller still owns
     * whatever it guards.
     */
    boolean receivePastedUri(Uri uri, String hint, Runnable release) {
        if (!hasClipboardTarget() || uri == null || !"content".equals(uri.getScheme())) return false;
        String type;
        try {
            type = activity.getContentResolver().getType(uri);
        } catch (Exception error) { return false; }
        // The provider's type wins, and the hint is used only when the provider reports none.
        String mime = type != null ? type : hint;
        if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) return false;
        // Captured now, so the result goes to the target that was active when the paste began,
        // even if the page changes it during the copy.
        String target = clipboardTarget;
        try {
            worker.execute(() -> {
            File file = null;
            try {
                // The limit is 20 × 1024 × 1024 = 20,971,520 bytes for images and 104,857,600
                // bytes for videos.
                long limit = (mime.startsWith("image/") ? 20L : 100L) * 1024 * 1024;
                // This is the fallback name. Any image type gets ".jpg", "video/webm" gets ".webm"
                // and any other video gets ".mp4". It is replaced by the provider's display name
                // when one is given.
                String name = (mime.startsWith("image/") ? "Фото_" : "Видео_") + System.currentTimeMillis()
                        + (mime.startsWith("image/") ? ".jpg" : mime.equals("video/webm") ? ".webm" : ".mp4");
                try (Cursor cursor = activity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                        null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        if (cursor.getString(0) != null) name = cursor.getString(0);
                        // The reported size only lets the copy fail early. The copy loop counts
                        // bytes again, so the limit holds even when this column is 0 or wrong.
                        if (cursor.getLong(1) > limit) throw new IOException("Файл слишком большой");
                    }
                }
                file = File.createTempFile("tetra-paste-", ".bin", activity.getCacheDir());
                long total = 0;
                try (InputStream in = activity.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    if (in == null) throw new IOException("Нет доступа к файлу");
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // shutdownNow in close interrupts the worker, so a long copy stops between
                        // 64 KB chunks.
                        if (Thread.currentThread().isInterrupted()) throw new IOException("Отменено");
                        total += read;
                        if (total > limit) throw new IOException("Файл слишком большой");
                        out.write(buffer, 0, read);
                    }
                }
                if (total == 0) throw new IOException("Пустой файл");
                // Checked after the copy, so a file that finishes after close is deleted instead
                // of registered.
                if (closed) {
                    file.delete();
                    return;
                }
                Item item = new Item(Uri.fromFile(file), name, mime, total);
                String id = remember(item);
                // Marks the copy as owned, so releasePastedFile or eviction deletes the temp file.
                pastedItems.add(id);
                emit("tetraNativePaste", object("target", target, "file", describe(id, item)));
            } catch (Exception error) {
                if (file != null) file.delete();
                emit("tetraNativePaste", object("target", target,
                        "error", "Не удалось вставить файл. Фото — до 20 МБ, видео — до 100 МБ. Повторите вставку."));
            } finally {
                release.run();
            }
            });
            return true;
        } catch (RejectedExecutionException error) {
            return false;
        }
    }

    /**
     * Only ids in pastedItems are acted on, so gallery, document and voice items never lead to a
     * delete here. The remove also makes a second call with the same id do nothing.
     */
    void releasePastedFile(String id) {
        if (id == null || !pastedItems.remove(id)) return;
        Item item = items.remove(id);
        if (item != null && "file".equals(item.uri.getScheme()))
            new File(item.uri.getPath()).delete();
    }

    private boolean permission(String value) {
        return activity.checkSelfPermission(value) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any one grant is enough: images, video, or on API 34+ the user-selected grant. Below API 33
     * only the legacy read permission is checked.
     */
    private boolean mediaAllowed() {
        if (Build.VERSION.SDK_INT >= 33)
            return permission(Manifest.permission.READ_MEDIA_IMAGES)
                    || permission(Manifest.permission.READ_MEDIA_VIDEO)
                    || Build.VERSION.SDK_INT >= 34
                    && permission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        return permission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    // Voice capture.
    void startVoice() {
        // Runs on the main thread so these checks and the recorder setup are ordered with
        // stopVoice, which also posts.
        ui.post(() -> {
            // A start is ignored while recording is under way or a permission request is pending.
            if (recorder != null || awaitingAudio) return;
            if (!permission(Manifest.permission.RECORD_AUDIO)) {
                awaitingAudio = true;
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO);
                return;
            }
            beginVoice();
        });
    }

    private void beginVoice() {
        // Recording is refused unless the app's foreground flag is set.
        if (!TetraApp.foreground) {
            error("tetraNativeVoice", "Откройте чат, чтобы записать голосовое.");
            return;
        }
        try {
            voiceFile = File.createTempFile("tetra-voice-", ".m4a", activity.getCacheDir());
            // Uses the context-taking constructor on API 31+ and the no-argument one below that.
            recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(activity) : new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // AAC at 96 kbit/s and 44.1 kHz in an MPEG-4 container, which matches the .m4a file
            // name.
            recorder.setAudioEncodingBitRate(96_000);
            recorder.setAudioSamplingRate(44_100);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            // A recorder error stops with cancel set, which deletes the partial file before the
            // error is reported.
            recorder.setOnErrorListener((mediaRecorder, what, extra) -> {
                stopVoice(true);
                error("tetraNativeVoice", "Не удалось записать звук. Проверьте, не занят ли микрофон другим приложением.");
            });
            recorder.prepare();
            recorder.start();
            // 5 × 60,000 = 300,000 ms cap. After it, voiceLimit stops the recording and keeps it.
            ui.postDelayed(voiceLimit, 5 * 60_000L);
            emit("tetraNativeVoice", object("state", "recording"));
        } catch (Exception error) {
            // Tears down whatever was set up. recorder ends up null, so a later stopVoice returns
            // early.
            releaseRecorder();
            if (voiceFile != null) voiceFile.delete();
            error("tetraNativeVoice", "Не удалось включить микрофон. Проверьте разрешение и доступ к микрофону в настройках Android.");
        }
    }

    void stopVoice(boolean cancel) {
        ui.post(() -> {
            // Cancels the pending cap so it cannot fire against a later recording.
            ui.removeCallbacks(voiceLimit);
            boolean stopped = false;
            // A stop while the permission dialog is open cancels the request. The permission
            // result later does nothing because awaitingAudio is then false.
            if (awaitingAudio) {
                awaitingAudio = false;
                emit("tetraNativeVoice", object("state", "cancelled"));
            }
            if (recorder == null) return;
            File file = voiceFile;
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was captured,
                // for example right after start. stopped then stays false and the file is
                // discarded below.
                recorder.stop();
                stopped = true;
            } catch (RuntimeException ignored) {
            } finally {
                releaseRecorder();
            }
            // Files under 100 bytes count as too short. A cancel sends an empty error string,
            // while the other cases send the too-short message.
            if (cancel || !stopped || file == null || file.length() < 100) {
                if (file != null) file.delete();
                emit("tetraNativeVoice", object("state", "cancelled",
                        "error", cancel ? "" : "Запись слишком короткая. Попробуйте ещё раз."));
                return;
            }
            // The recording stays in its cache file and is registered like any other item, so its
            // file URL serves it.
            Item item = new Item(Uri.fromFile(file), "Голосовое_" + System.currentTimeMillis() + ".m4a",
                    "audio/mp4", file.length());
            emit("tetraNativeVoice", object("state", "ready", "file", describe(remember(item), item)));
        });
    }

    /**
     * Resets before releasing and swallows failures, so recorder is always cleared. It also
     * cancels the cap.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            try { recorder.reset(); recorder.release(); } catch (Exception ignored) {}
            recorder = null;
        }
        ui.removeCallbacks(voiceLimit);
    }

    /**
     * Opens this app's system details page. It pairs with the "settings": true flag in the denial
     * payloads.
     */
    void microphoneSettings() {
        ui.post(() -> activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()))));
    }

    // Gallery and document picker.
    void gallery(int offset, boolean force) {
        // With force the permissions are requested even when access already exists. The answer
        // arrives in permissions(GALLERY), which loads from offset 0.
        ui.post(() -> {
            boolean granted = mediaAllowed();
            if (force || !granted) {
                String[] needed = Build.VERSION.SDK_INT >= 34 ? new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
                } : Build.VERSION.SDK_INT >= 33 ? new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO
                } : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
                activity.requestPermissions(needed, GALLERY);
            }
            else loadGallery(Math.max(0, Math.min(10_000, offset)));
        });
    }

    /**
     * Rows come newest first, by date added and then by id. The first requestedOffset rows are
     * skipped by stepping the cursor, and up to 90 are taken. With offset 90, rows 0–89 are
     * skipped and rows 90–179 are returned.
     */
    private void loadGallery(int requestedOffset) {
        worker.execute(() -> {
            JSONArray values = new JSONArray();
            try {
                Uri collection = MediaStore.Files.getContentUri("external");
                String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                        OpenableColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE,
                        OpenableColumns.SIZE};
                boolean more = false;
                try (Cursor cursor = activity.getContentResolver().query(collection, projection,
                        MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)",
                        new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)},
                        MediaStore.Files.FileColumns.DATE_ADDED + " DESC, "
                                + MediaStore.Files.FileColumns._ID + " DESC")) {
                    int seen = 0;
                    while (cursor != null && cursor.moveToNext()) {
                        if (seen++ < requestedOffset) continue;
                        // Reaching a 91st row proves another page exists without counting the
                        // rest, and sets more.
                        if (values.length() >= 90) { more = true; break; }
                        long id = cursor.getLong(0);
                        int type = cursor.getInt(1);
                        // Video rows get a URI in the video collection, and every other row in the
                        // image collection.
                        Uri uri = ContentUris.withAppendedId(type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        Item item = new Item(uri, cursor.getString(2), cursor.getString(3), cursor.getLong(4));
                        // mediaId is kept for the thumbnail lookup that intercept uses below API
                        // 29.
                        item.mediaId = id;
                        values.put(describe(remember(item), item));
                    }
                }
                // partial is true on API 34+ when the user-selected grant is held but at least one
                // of the full image or video grants is missing.
                boolean partial = Build.VERSION.SDK_INT >= 34
                        && permission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                        && (!permission(Manifest.permission.READ_MEDIA_IMAGES)
                        || !permission(Manifest.permission.READ_MEDIA_VIDEO));
                emit("tetraNativeLibrary", object("kind", "media", "items", values,
                        "offset", requestedOffset, "more", more, "partial", partial));
            } catch (Exception error) {
                error("tetraNativeLibrary", "Не удалось открыть галерею. Разрешите доступ к фото и видео.");
            }
        });
    }

    void chooseFolder() {
        ui.post(() -> {
            try {
                // The persistable flag allows result(FOLDER) to keep access across restarts.
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), FOLDER);
            } catch (Exception error) {
                error("tetraNativeLibrary", "Выбор папки недоступен на этом устройстве.");
            }
        });
    }

    void chooseDocument() {
        ui.post(() -> {
            try {
                activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), DOCUMENT);
            } catch (Exception error) {
                error("tetraNativeLibrary", "Выбор файла недоступен.");
            }
        });
    }

    /**
     * An empty id lists the root of the saved tree. Otherwise the id must name a folder item
     * registered earlier. At most 500 children are listed, sorted folders first and then by name
     * ignoring case, and each gets a fresh id. Any failure reports needsFolder so the page can ask
     * for a folder again.
     */
    void folder(String itemId) {
        worker.execute(() -> {
            try {
                Uri tree;
                String name;
                if (itemId == null || itemId.isEmpty()) {
                    String saved = TetraApp.prefs(activity).getString("document_tree", "");
                    if (saved.isEmpty()) {
                        emit("tetraNativeLibrary", object("kind", "files", "items", new JSONArray(), "needsFolder", true));
                        return;
                    }
                    tree = Uri.parse(saved);
                    // Converts the saved tree URI into the document URI of its root, because the
                    // child listing below needs a document id.
                    tree = DocumentsContract.buildDocumentUriUsingTree(tree,
                            DocumentsContract.getTreeDocumentId(tree));
                    name = "Файлы";
                } else {
                    Item parent = items.get(itemId);
                    // An unknown id or a non-folder id goes to the catch, which reports
                    // needsFolder.
                    if (parent == null || !parent.folder) throw new IOException();
                    tree = parent.uri;
                    name = parent.name;
                }
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                        DocumentsContract.getDocumentId(tree));
                ArrayList<Item> listed = new ArrayList<>();
                try (Cursor cursor = activity.getContentResolver().query(children, new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE,
                        DocumentsContract.Document.COLUMN_SIZE
                }, null, null, null)) {
                    // The size is checked before each row is read, which caps the listing at 500
                    // entries.
                    while (cursor != null && cursor.moveToNext() && listed.size() < 500) {
                        Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0));
                        Item item = new Item(uri, cursor.getString(1), cursor.getString(2), cursor.getLong(3));
                        item.folder = DocumentsContract.Document.MIME_TYPE_DIR.equals(item.mime);
                        listed.add(item);
                    }
                }
                listed.sort((first, second) -> first.folder != second.folder
                        ? (first.folder ? -1 : 1)
                        : first.name.compareToIgnoreCase(second.name));
                JSONArray values = new JSONArray();
                for (Item item : listed) values.put(describe(remember(item), item));
                emit("tetraNativeLibrary", object("kind", "files", "items", values, "title", name));
            } catch (Exception error) {
                emit("tetraNativeLibrary", object("kind", "files", "items", new JSONArray(),
                        "needsFolder", true, "error", "Доступ к папке недоступен. Выберите её снова."));
            }
        });
    }

    /**
     * Returns false for request codes it does not own so the host can route them elsewhere.
     * Cancelled or empty picks are consumed with true and send nothing.
     */
    boolean result(int request, int result, Intent data) {
        if (request != FOLDER && request != DOCUMENT) return false;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        if (request == FOLDER) {
            try {
                // The persisted read grant is what lets the stored URI be reopened in later runs.
                // folder("") then lists it at once.
                activity.getContentResolver().takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                TetraApp.prefs(activity).edit().putString("document_tree", uri.toString()).apply();
                folder("");
            } catch (Exception error) {
                error("tetraNativeLibrary", "Не удалось сохранить доступ к папке.");
            }
        } else worker.execute(() -> {
            try {
                String type = activity.getContentResolver().getType(uri);
                String name = "Файл";
                long size = 0;
                try (Cursor cursor = activity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) { name = cursor.getString(0); size = cursor.getLong(1); }
                }
                Item item = new Item(uri, name, type == null ? "application/octet-stream" : type, size);
                emit("tetraNativeLibrary", object("kind", "selected", "file", describe(remember(item), item)));
            } catch (Exception error) {
                error("tetraNativeLibrary", "Не удалось прочитать файл.");
            }
        });
        return true;
    }

    /**
     * Handles forwarded permission results. For SAVE_MEDIA, each queued save continues if write
     * access was granted. Otherwise it gets an error and leaves saving, so the page can retry it.
     */
    boolean permissions(int request) {
        if (request == SAVE_MEDIA) {
            for (String[] pending : pendingSaves) {
                if (permission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    saveMediaFile(pending[0], pending[1], pending[2]);
                else {
                    saving.remove(pending[0]);
                    emit("tetraNativeSaved", object("id", pending[0],
                            "error", "Разрешите сохранение фото и видео в настройках Android и повторите."));
                }
            }
            // Clearing the queue means the next saveMedia sees a size of 1 and requests the
            // permission again.
            pendingSaves.clear();
        }
        else if (request == AUDIO) {
            if (awaitingAudio) {
                awaitingAudio = false;
                if (permission(Manifest.permission.RECORD_AUDIO)) beginVoice();
                else emit("tetraNativeVoice", object("state", "denied",
                        "error", "Разрешите Тетре доступ к микрофону.", "settings", true));
            }
        } else if (request == GALLERY) {
            // A grant loads the first page. A denial sends an empty list with "settings": true.
            if (mediaAllowed()) loadGallery(0);
            else emit("tetraNativeLibrary", object("kind", "media", "items", new JSONArray(),
                    "error", "Разрешите доступ к фото и видео в настройках Android.", "settings", true));
        } else return false;
        return true;
    }

    /**
     * A path such as /native-media/file/<id> splits into ["", "native-media", "file", "<id>"], so
     * exactly four segments are required. Unknown ids, folders and other shapes under the prefix
     * get an empty 404. Paths outside the prefix return null, so the WebView loads them normally.
     */
    WebResourceResponse intercept(Uri uri) {
        if (uri.getPath() == null || !uri.getPath().startsWith("/native-media/")) return null;
        String[] segments = uri.getPath().split("/");
        Item item = segments.length == 4 ? items.get(segments[3]) : null;
        if (item == null || item.folder)
            return response(404, "text/plain", new ByteArrayInputStream(new byte[0]));
        // Photo requests are answered entirely by PhotoPreparation.read.
        if (segments[2].equals("photo")) return PhotoPreparation.read(activity, item.uri);
        try {
            if (segments[2].equals("thumb")) {
                // On API 29+ the resolver builds a thumbnail of up to 640×640 from the item URI.
                // Below that, the MediaStore lookup uses mediaId, which only gallery items set,
                // and leaves other items at 0.
                Bitmap bitmap = Build.VERSION.SDK_INT >= 29
                        ? activity.getContentResolver().loadThumbnail(item.uri, new Size(640, 640), null)
                        : item.mime != null && item.mime.startsWith("video/")
                        ? MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), item.mediaId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null)
                        : MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), item.mediaId,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                if (bitmap == null) throw new IOException();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Encodes as JPEG at quality 95. The bitmap is recycled once its bytes are in the
                // buffer.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
                bitmap.recycle();
                return response(200, "image/jpeg", new ByteArrayInputStream(output.toByteArray()));
            }
            // Any kind other than "file" ends here as a 404. So does an item whose recorded size
            // is over 100 MB.
            if (!segments[2].equals("file") || item.size > 100L * 1024 * 1024) throw new IOException();
            InputStream source = activity.getContentResolver().openInputStream(item.uri);
            if (source == null) throw new IOException();
            // Counts bytes as the WebView reads them and throws once the total passes 104,857,600.
            // This covers items whose recorded size was 0 or too small. account ignores -1, so end
            // of stream is not counted.
            InputStream bounded = new FilterInputStream(source) {
                long total;
                private void account(int read) throws IOException {
                    if (read > 0 && (total += read) > 100L * 1024 * 1024)
                        throw new IOException("File too large");
                }
                @Override public int read() throws IOException {
                    int value = in.read();
                    if (value >= 0) account(1);
                    return value;
                }
                @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                    int read = in.read(buffer, offset, length);
                    account(read);
                    return read;
                }
            };
            return response(200, item.mime == null ? "application/octet-stream" : item.mime, bounded);
        } catch (Exception error) {
            return response(404, "text/plain", new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Every response carries no-store, nosniff and a sandbox CSP with default-src 'none', so a
     * served file opened as a page gets no scripts or subresources. The reason phrase is "OK" for
     * 200 and "Not Found" otherwise.
     */
    private WebResourceResponse response(int status, String type, InputStream data) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Content-Security-Policy", "sandbox; default-src 'none'");
        return new WebResourceResponse(type, null, status, status == 200 ? "OK" : "Not Found",
                headers, data);
    }

    /**
     * The id must be 36 characters of lowercase hex and hyphens, the base URL must be https and
     * the token non-empty; otherwise it returns without any callback. In the name, backslash,
     * slash and control characters become "_", so "a/b.txt" becomes "a_b.txt". The name is then
     * cut to its first 160 characters. A null name throws into the catch and reports an error.
     */
    void download(String id, String suggestedName) {
        ui.post(() -> {
            try {
                if (!id.matches("[a-f0-9-]{36}")) return;
                SharedPreferences prefs = TetraApp.prefs(activity);
                String url = prefs.getString("base", "");
                String token = prefs.getString("token", "");
                if (!url.startsWith("https://") || token.isEmpty()) return;
                String safeName = suggestedName.replaceAll("[\\\\/\\p{Cntrl}]", "_");
                if (safeName.isEmpty()) safeName = "Файл";
                if (safeName.length() > 160) safeName = safeName.substring(0, 160);
                // DownloadManager sends the bearer header itself. The timestamp prefix keeps
                // repeated downloads of one name from colliding in the app's external Downloads
                // folder.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url + "/api/files/" + id))
                        .addRequestHeader("Authorization", "Bearer " + token)
                        .setTitle(safeName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                                System.currentTimeMillis() + "_" + safeName);
                activity.getSystemService(DownloadManager.class).enqueue(request);
                emit("tetraNativeDownload", object("ok", true));
            } catch (Exception error) {
                error("tetraNativeDownload", "Не удалось начать загрузку файла.");
            }
        });
    }

    /**
     * Checks run on the main thread. A request for an id that is already saving is dropped with no
     * callback, and an accepted one first sends "pending": true. API 29+ needs no write
     * permission. Below that, requests queue, and only the first queued entry opens the dialog, so
     * one answer covers all of them.
     */
    void saveMedia(String id, String suggestedName, String contentType) {
        ui.post(() -> {
            if (closed) return;
            if (id == null || !id.matches("[a-f0-9-]{36}") || contentType == null
                    || !(contentType.startsWith("image/") || contentType.startsWith("video/"))) {
                error("tetraNativeSaved", "Неверный файл для галереи.");
                return;
            }
            if (!saving.add(id)) return;
            emit("tetraNativeSaved", object("id", id, "pending", true));
            if (Build.VERSION.SDK_INT >= 29 || permission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                saveMediaFile(id, suggestedName, contentType);
            else {
                pendingSaves.add(new String[]{id, suggestedName, contentType});
                if (pendingSaves.size() == 1) activity.requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SAVE_MEDIA);
            }
        });
    }

    /**
     * The base URL and token are read on the calling thread before the job starts. The job
     * downloads the file, checks it, inserts a media row, copies the bytes in, and publishes the
     * row only after the byte count checks out.
     */
    private void saveMediaFile(String id, String suggestedName, String contentType) {
        SharedPreferences prefs = TetraApp.prefs(activity);
        String url = prefs.getString("base", "");
        String token = prefs.getString("token", "");
        worker.execute(() -> {
            ContentResolver resolver = activity.getContentResolver();
            HttpURLConnection connection = null;
            Uri media = null;
            // Set only below API 29, where the file is reserved at its public path.
            File legacyFile = null;
            try {
                if (!url.startsWith("https://") || token.isEmpty()) throw new IOException();
                connection = (HttpURLConnection) new URL(url + "/api/files/" + id).openConnection();
                // A 3xx reply is not followed, so it fails the 200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(30_000);
                connection.setRequestProperty("Authorization", "Bearer " + token);
                // Ask for the raw bytes so the length check against Content-Length holds.
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (connection.getResponseCode() != 200) throw new IOException();
                boolean video = contentType.startsWith("video/");
                String responseType = connection.getContentType();
                if (responseType == null || !responseType.startsWith(video ? "video/" : "image/")) throw new IOException();
                long size = connection.getContentLengthLong();
                // getContentLengthLong gives -1 when the length is unknown, which passes here. The
                // copy loop still enforces the 100 MB limit.
                if (size > 100L * 1024 * 1024 || size == 0) throw new IOException();
                String name = suggestedName == null ? "" : suggestedName;
                name = name.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
                if (name.isEmpty() || name.equals(".") || name.equals("..")) name = video ? "Видео.mp4" : "Фото.jpg";
                // Keeps the last 160 characters so the extension survives; a 200-character name
                // loses its first 40. download instead keeps the first 160.
                if (name.length() > 160) name = name.substring(name.length() - 160);
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // Drops parameters after ';', so "image/jpeg; q=1" is stored as "image/jpeg".
                values.put(MediaStore.MediaColumns.MIME_TYPE, responseType.split(";")[0]);
                String directory = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    // IS_PENDING=1 keeps the row hidden from other apps until the final update
                    // clears it.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                } else {
                    File base = Environment.getExternalStoragePublicDirectory(directory);
                    if (!base.isDirectory() && !base.mkdirs()) throw new IOException();
                    // A timestamp plus the first 8 characters of a UUID keeps the name unique.
                    // createNewFile fails if the path already exists.
                    legacyFile = new File(base, System.currentTimeMillis() + "_"
                            + UUID.randomUUID().toString().substring(0, 8) + "_" + name);
                    if (!legacyFile.createNewFile()) throw new IOException();
                    values.put(MediaStore.MediaColumns.DATA, legacyFile.getAbsolutePath());
                }
                media = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (media == null) throw new IOException();
                long written = 0;
                // An overall five-minute deadline on top of the 30-second read timeout, checked
                // after each 32 KB chunk.
                long deadline = SystemClock.elapsedRealtime() + 5 * 60_000L;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = resolver.openOutputStream(media, "w")) {
                    if (output == null) throw new IOException();
                    byte[] buffer = new byte[32 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() > deadline)
                            throw new IOException();
                        written += read;
                        if (written > 100L * 1024 * 1024) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                }
                // When the length was declared, the written bytes must match it exactly. When it
                // was -1, only a zero-byte result is rejected.
                if (written == 0 || (size >= 0 && written != size)) throw new IOException();
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.SIZE, written);
                if (Build.VERSION.SDK_INT >= 29) done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // Exactly one row must be updated. On API 29+ the same update clears pending and
                // publishes the file.
                if (resolver.update(media, done, null, null) != 1) throw new IOException();
                // Below API 29 the media scanner is told about the new public file.
                if (legacyFile != null) MediaScannerConnection.scanFile(activity,
                        new String[]{legacyFile.getAbsolutePath()}, new String[]{contentType}, null);
                emit("tetraNativeSaved", object("id", id, "ok", true));
            } catch (Exception error) {
                // Any failure deletes the inserted row and the reserved file, so no partial entry
                // stays in the gallery.
                if (media != null) try { resolver.delete(media, null, null); } catch (Exception ignored) {}
                if (legacyFile != null) legacyFile.delete();
                emit("tetraNativeSaved", object("id", id,
                        "error", "Не удалось сохранить в галерею. Проверьте соединение и свободное место, затем повторите."));
            } finally {
                if (connection != null) connection.disconnect();
                // The id is freed whether the save succeeded or failed, so the page can request it
                // again.
                saving.remove(id);
            }
        });
    }

    /**
     * Leaving the foreground finishes an active recording and keeps it.
     */
    void pause() {
        if (recorder != null) stopVoice(false);
    }

    /**
     * closed is set first so queued callbacks and worker jobs see it. stopVoice(true) discards any
     * recording. shutdownNow interrupts the running job and drops queued ones, and later
     * submissions throw RejectedExecutionException.
     */
    void close() {
        closed = true;
        stopVoice(true);
        worker.shutdownNow();
    }

    /**
     * One mutable record per registered id. Gallery and folder listing set mediaId and folder
     * after construction.
     */
    private static class Item {
        Uri uri; String name; String mime; long size; long mediaId; boolean folder;
        Item(Uri uri, String name, String mime, long size) {
            this.uri = uri; this.name = name; this.mime = mime; this.size = size;
        }
    }
}
