/*
 * Stand-in for the maker's cropper library: where the cropper leaves its result.
 */
package com.km.cropperlibrary;

import android.graphics.Bitmap;

public class CropperState {

    /** The last crop made by CropperLibMainActivity; the caller recycles it. */
    public static Bitmap croppedBitmap;
}
