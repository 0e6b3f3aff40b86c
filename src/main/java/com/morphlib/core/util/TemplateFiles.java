/*
 * Chains CatalogDownloader and ZipExtractor for one template, removing the zip and the folder when
 * either step fails.
 */
package com.morphlib.core.util;

import android.content.Context;

import com.km.morph.storage.StoragePaths;
import com.km.morph.utils.ZipExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Downloads a template archive into StoragePaths' template folder and unzips it there.
 */
public class TemplateFiles {

    /**
     * Downloads url as a zip into the template folder and unzips it into folderName there
     * (deleting the zip afterwards when deleteArchive); true when it all worked. A failure leaves
     * neither the zip nor the folder behind.
     */
    public static boolean download(Context context, String url, String folderName, boolean deleteArchive,
                                   CatalogDownloader.ProgressListener listener) {
        File templatesDir = new File(StoragePaths.getInstance(context).templatesDir);
        // The zip is named after the URL's last path part, so ".../x/a.zip" is saved as a.zip.
        File archive = new File(templatesDir, url.substring(url.lastIndexOf('/') + 1));
        File folder = new File(templatesDir, folderName);
        boolean done = false;
        try {
            // && skips the unzip when the download failed; unzip closes the stream it is given.
            done = CatalogDownloader.download(url, archive, listener)
                    && ZipExtractor.unzip(new FileInputStream(archive), folder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!done) {
            // Removes any half-extracted folder.
            com.km.morph.FileUtils.deleteDirectory(folder);
        }
        // On success the zip is kept unless deleteArchive is set; on failure it is always removed.
        if (!done || deleteArchive) {
            archive.delete();
        }
        return done;
    }
}
