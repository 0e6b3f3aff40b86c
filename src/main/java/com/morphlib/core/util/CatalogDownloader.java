/*
 * Streams an HTTP response into a .part file beside the target and renames it into place only once
 * the whole body has arrived, so the target never holds half a file.
 */
package com.morphlib.core.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file (a template, the catalog, a face category). A failed download leaves
 * nothing behind.
 */
public class CatalogDownloader {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    /** Downloads url into file; true when the whole file arrived. */
    public static boolean download(Context context, String url, File file) {
        return download(url, file, null);
    }

    /** The same, telling the listener (when given) the percent done. */
    public static boolean download(String url, File file, ProgressListener listener) {
        // For example, templates/a.zip is first written as templates/a.zip.part.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status other than 200 fails before anything is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // The length is -1 when the server sends none; no progress is reported then.
            long length = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (listener != null && length > 0) {
                        // Long arithmetic keeps large files from overflowing: 4096 of 8192 bytes
                        // gives 50.
                        listener.onProgress((int) (done * 100 / length));
                    }
                }
            }
            return partFile.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // After a successful rename the part file no longer exists; otherwise this removes
            // whatever was written.
            partFile.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
