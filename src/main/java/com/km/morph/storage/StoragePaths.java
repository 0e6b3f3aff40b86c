package com.km.morph.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The app's folders: imported images, morph frames, temporary videos, downloaded video templates
 * and their catalog, under the app's private files folder; and in the public DCIM folder, which the
 * media store accepts, the camera's shots and the saved morphs.
 */
public class StoragePaths {

    public final String imageDir;
    public final String cameraDir;
    public final String frameDir;
    public final String tempDir;
    public final String templatesDir;
    public final String catalogDir;

    private StoragePaths(Context context) {
        File root = context.getApplicationContext().getFilesDir();
        imageDir = folder(root, "images");
        cameraDir = new File(getRootDir(), "Camera").getAbsolutePath();
        frameDir = folder(root, "frames");
        tempDir = folder(root, "temp");
        templatesDir = folder(root, "templates");
        catalogDir = folder(root, "catalog");
    }

    private static String folder(File root, String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** Read afresh each time, so the folders always follow the context's files folder. */
    public static StoragePaths getInstance(Context context) {
        return new StoragePaths(context);
    }

    /** The folder a video template with this folder name is unzipped into. */
    public static File getTemplateDir(Context context, String folderName) {
        return new File(getInstance(context).templatesDir, folderName);
    }

    /** The public folder that saved morphs go to, each app in a folder of its name: DCIM. */
    public static File getRootDir() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
    }
}
