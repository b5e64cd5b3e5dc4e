package ru.velrerix.messenger;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the photo behind every photoUrl made ready to send: at most 2560 px on its longer side,
 * upright by its EXIF orientation, as a JPEG cached per source uri.
 */
final class PhotoPreparation {
    private static final int MAX_SIDE = 2560;

    private PhotoPreparation() {}

    /** Never throws: what does not decode as an image gets an empty 404. */
    static WebResourceResponse read(Context context, Uri uri) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        try {
            File prepared = new File(context.getCacheDir(), "tetra-photo-" + UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)) + ".jpg");
            if (!prepared.isFile()) prepare(context.getContentResolver(), uri, prepared);
            return new WebResourceResponse("image/jpeg", null, 200, "OK", headers, new FileInputStream(prepared));
        } catch (Exception error) {
            return new WebResourceResponse("text/plain", null, 404, "Not Found", headers, new ByteArrayInputStream(new byte[0]));
        }
    }

    private static void prepare(ContentResolver resolver, Uri uri, File prepared) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) { BitmapFactory.decodeStream(in, null, options); }
        if (options.outMimeType == null || options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Not an image");
        // Decodes at the largest power-of-two reduction that still leaves the longer side at
        // least MAX_SIDE; the matrix below scales the rest of the way.
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) options.inSampleSize *= 2;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) { bitmap = BitmapFactory.decodeStream(in, null, options); }
        if (bitmap == null) throw new IOException("Not an image");
        int orientation;
        try (InputStream in = resolver.openInputStream(uri)) { orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); }
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Orientations 1 to 8: the rotation, then a mirror for 2, 4, 5 and 7.
        if (orientation >= 1 && orientation <= 8) {
            matrix.postRotate(new int[]{0, 0, 180, 180, 90, 90, 270, 270}[orientation - 1]);
            if (orientation == 2 || orientation == 4 || orientation == 5 || orientation == 7) matrix.postScale(-1, 1);
        }
        Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Written under another name first, so a half-written file is never served.
        File temp = File.createTempFile("tetra-photo-", ".tmp", prepared.getParentFile());
        try (OutputStream out = new FileOutputStream(temp)) {
            if (!upright.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("JPEG");
        } finally {
            if (upright != bitmap) upright.recycle();
            bitmap.recycle();
        }
        if (!temp.renameTo(prepared)) { temp.delete(); throw new IOException("Cache"); }
    }
}
