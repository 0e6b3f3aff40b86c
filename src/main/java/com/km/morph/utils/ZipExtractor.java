/*
 * Reads a zip stream entry by entry and writes each file under the target folder at the path the
 * entry names, creating the folders it needs.
 */
package com.km.morph.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip archive into a folder, keeping the folders stored in it.
 */
public class ZipExtractor {

    public static void extract(File zipFile, File targetDir) throws IOException {
        // unzip closes the file stream, whether it succeeds or fails.
        unzip(new FileInputStream(zipFile), targetDir);
    }

    /** Closes the stream; true once every entry is written. */
    public static boolean unzip(InputStream in, File targetDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    // A folder entry only creates the folder; the files in it arrive as entries of
                    // their own.
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made for every file, because an archive may hold a file with
                // no entry for its folder.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int read;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each file gets only its own bytes.
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        // Failures surface as an IOException, so a normal return is always true.
        return true;
    }
}
