/*
 * Picks the media-store collection for a saved file by its name alone: a name ending in .mp4, in
 * any letter case, gives the video collection, and every other name, a .gif too, gives the images
 * one.
 */
package com.km.morph.utils;

import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Where a saved morph stands in the device's media store.
 */
public class CustomProvider {

    /** The media store collection that holds the file: video for .mp4, else images. */
    public static Uri getUri(File file) {
        return file.getName().toLowerCase().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
