package com.km.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.km.facemorphing.FaceMorphNdkClass;
import com.km.morph.storage.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shared static state for one morph: the chosen frames, both bitmaps, and landmark arrays of 89
 * points per face.
 */
public class MorphHelper {

    public static int sourceFrameIndex = -1;
    public static int targetFrameIndex = -1;
    public static Bitmap sourceBitmap;
    public static Bitmap targetBitmap;

    /**
     * Logs both point sets, then passes them to the native morph with saved_images under external
     * storage as the output folder. counter is passed through unchanged.
     */
    public static void morphFaces(Bitmap sourceBitmap, Bitmap targetBitmap, int[] x1, int[] y1, int[] x2, int[] y2,int counter) {
        String path = Environment.getExternalStorageDirectory().toString();
        File f = new File(path + "/saved_images");
        // mkdirs returns false when the folder already exists, so its result is not checked.
        f.mkdirs();
        Log.e("morphdev", "getBitmapForAnimalImage: Morpher.x1" + Arrays.toString(x1));
        Log.e("morphdev", "getBitmapForAnimalImage: Morpher.y1" + Arrays.toString(y1));
        Log.e("morphdev", "getBitmapForAnimalImage: Morpher.x2" + Arrays.toString(x2));
        Log.e("morphdev", "getBitmapForAnimalImage: Morpher.y2" + Arrays.toString(y2));
        FaceMorphNdkClass.nativeFaceMorph(sourceBitmap, targetBitmap, x1, y1, x2, y2, f.getAbsolutePath(),counter);
    }

    private static ArrayList<Bitmap> morphedFaces = new ArrayList<>();
    public static int[] x1Points = new int[89];
    public static int[] y1Points = new int[89];
    public static int[] x2Points = new int[89];
    public static int[] y2Points = new int[89];

    /** What MorphProcessScreen morphs: a face into a face, or a face into a video template. */
    public enum MorphType {PHOTO_TO_PHOTO, PHOTO_TO_VIDEO}

    public enum OutputFormat {GIF, MP4}

    /**
     * MorphProcessScreen's morph: the native morph from the start face to the end face in steps
     * frames (mode 1: there and back), written into StoragePaths' frame folder.
     */
    public static void morph(Context context, int mode, int steps) {
        FaceMorphNdkClass.nativeFaceMorph(sourceBitmap, targetBitmap, x1Points, y1Points, x2Points, y2Points,
                StoragePaths.getInstance(context).frameDir, mode, steps);
    }

}
