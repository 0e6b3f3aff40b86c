package com.km.morph.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images for display.
 */
public class BitmapUtil {

    /**
     * The image at uri (a content or file Uri, or a plain path; of a GIF its first frame), sampled
     * down by powers of two to fit within width x height, or scaled to exactly that size when exact.
     * options may be null. Null when the image cannot be read.
     */
    public static Bitmap getBitmap(Context context, int width, int height, boolean exact, Uri uri,
                                   BitmapFactory.Options options) {
        BitmapFactory.Options opts = options != null ? options : new BitmapFactory.Options();
        try {
            opts.inJustDecodeBounds = true;
            try (InputStream in = open(context, uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            opts.inSampleSize = 1;
            while (opts.outWidth / (opts.inSampleSize * 2) >= Math.max(1, width)
                    && opts.outHeight / (opts.inSampleSize * 2) >= Math.max(1, height)) {
                opts.inSampleSize *= 2;
            }
            opts.inJustDecodeBounds = false;
            Bitmap bitmap;
            try (InputStream in = open(context, uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
            return exact && bitmap != null ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        return scheme == null || scheme.equals("file") ? new FileInputStream(uri.getPath())
                : context.getContentResolver().openInputStream(uri);
    }
}
