/*
 * One ContentProvider registered under three authorities answers every uri from a single in-memory
 * list of ContentValues rows. Each row's bytes live in a cache-dir file named after its _id.
 * register must run before put, since put goes through the static instance. query selects rows by
 * the shape of the uri, either children of a parent document, rows of the asked media types, or
 * the one row the last segment names, and sorts them newest first by date_added. getType,
 * openFile, update and delete all find their row through the same last-segment lookup.
 */
package ru.velrerix.messenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

/**
 * Test stand-in for the host's providers: MediaStore ("media"), a document tree ("docs") and
 * another app's files ("other.app"), one list of rows and a folder of files behind all three.
 */
public class TestProvider extends ContentProvider {
    /**
     * Set by register; static so that tests can reach the provider without a resolver.
     */
    static TestProvider instance;
    /**
     * Rows are kept in insertion order, and a row's _id is its position plus one.
     */
    final List<ContentValues> rows = new ArrayList<>();

    static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media;docs;other.app";
        // The semicolon-separated authority list lets this one instance answer all three.
        instance = Robolectric.buildContentProvider(TestProvider.class).create(info).get();
    }

    @Override public boolean onCreate() { return true; }

    /** Adds an item of these columns (name, value, ...) and bytes; answers its uri under base. */
    static Uri put(String base, byte[] data, Object... columns) throws Exception {
        ContentValues values = new ContentValues();
        // Columns alternate name and value, and each value is stored as a string: put(base, bytes,
        // "date_added", 5) stores "5". An odd count runs past the array end and throws.
        for (int i = 0; i < columns.length; i += 2) values.put((String) columns[i], String.valueOf(columns[i + 1]));
        if (data != null) values.put("_size", data.length);
        Uri uri = instance.insert(Uri.parse(base), values);
        // The file is written after insert because insert assigns the _id that names it.
        if (data != null) Files.write(instance.file(values).toPath(), data);
        // A row with document_id is addressed by it; otherwise the numeric uri from insert is
        // returned, for example base/3 for the third row.
        return values.containsKey("document_id") ? Uri.parse(base + "/" + values.getAsString("document_id")) : uri;
    }

    /**
     * For example, row _id 3 is stored in provider-3.
     */
    private File file(ContentValues row) { return new File(getContext().getCacheDir(), "provider-" + row.getAsString("_id")); }

    private ContentValues item(Uri uri) {
        String id = uri.getLastPathSegment();
        // The last segment is matched against _id or document_id, and the first matching row wins.
        for (ContentValues row : rows) if (id.equals(row.getAsString("_id")) || id.equals(row.getAsString("document_id"))) return row;
        return null;
    }

    /** Children of a document, or MediaStore's rows of the asked media types, newest first. */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        // For …/X/children, X is the second-to-last segment and must equal the row's parent. A uri
        // ending in file keeps rows whose media_type is among the selection args. Any other uri
        // gives its one row. The selection string itself is ignored.
        Predicate<ContentValues> match = uri.getLastPathSegment().equals("children") ? row -> path.get(path.size() - 2).equals(row.getAsString("parent"))
                : uri.getLastPathSegment().equals("file") ? row -> Arrays.asList(args).contains(row.getAsString("media_type"))
                : row -> row == item(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        // Rows without date_added sort after the dated ones. Cells follow the projection order,
        // and a column the row lacks gives null.
        rows.stream().filter(match).sorted(Comparator.comparing((ContentValues row) -> row.getAsLong("date_added"), Comparator.nullsLast(Comparator.reverseOrder())))
                .forEach(row -> cursor.addRow(Arrays.stream(projection).map(row::get).toArray()));
        return cursor;
    }

    /**
     * An unknown uri has no type.
     */
    @Override public String getType(Uri uri) { return item(uri) == null ? null : item(uri).getAsString("mime_type"); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An unknown uri throws rather than returning null.
        if (item(uri) == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(item(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        // The default is 3 for a path containing video, otherwise 1. It is stored as an Integer,
        // and query's getAsString still compares it as "3" or "1".
        if (!values.containsKey("media_type")) values.put("media_type", uri.getPath().contains("video") ? 3 : 1);
        values.put("_id", rows.size() + 1);
        rows.add(values);
        // The returned id equals the _id just assigned.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (item(uri) == null) return 0;
        // putAll overwrites existing keys and adds new ones.
        item(uri).putAll(values);
        return 1;
    }

    /**
     * For an unknown uri item is null, remove finds nothing, and 0 is returned.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return rows.remove(item(uri)) ? 1 : 0; }
}
