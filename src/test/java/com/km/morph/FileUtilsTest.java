/*
 * Checks which folder FileUtils.findCameraDirectory picks as folders are added under DCIM in
 * Robolectric's external storage. The single test builds folders up step by step, so its
 * assertions depend on their order: each step adds folders that the next expectation needs.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /**
     * Creates the named folder inside a public directory and fills it with the given number of
     * empty .jpg files; mkdirs does no harm if the folder exists.
     */
    private static File folder(String type, String name, int files) throws IOException {
        File dir = new File(Environment.getExternalStoragePublicDirectory(type), name);
        dir.mkdirs();
        for (int i = 0; i < files; i++) {
            new File(dir, "f" + i + ".jpg").createNewFile();
        }
        return dir;
    }

    @Test
    public void findCameraDirectoryPrefersCameraThenFullestFolderThenPictures() throws IOException {
        // With nothing under DCIM yet, the Pictures directory is the fallback.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                FileUtils.findCameraDirectory());

        // The two fullest folders, with 9 and 8 files, must be passed over: Full, with 3, is
        // expected to win over them and over Small, with 1.
        folder(Environment.DIRECTORY_DCIM, ".thumbnails", 9);
        folder(Environment.DIRECTORY_DCIM, "Facebook", 8);
        File small = folder(Environment.DIRECTORY_DCIM, "Small", 1);
        File full = folder(Environment.DIRECTORY_DCIM, "Full", 3);
        assertEquals(full.getAbsolutePath(), FileUtils.findCameraDirectory().getAbsolutePath());

        // A Camera folder wins even with 0 files, ahead of the fuller Full.
        File camera = folder(Environment.DIRECTORY_DCIM, "Camera", 0);
        assertEquals(camera.getAbsolutePath(), FileUtils.findCameraDirectory().getAbsolutePath());
    }
}
