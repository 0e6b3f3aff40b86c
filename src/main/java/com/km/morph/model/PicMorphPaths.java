/*
 * Fixed paths under external storage for PicMorph output and search files. They are built once
 * when the class loads, and both folder names start with a dot.
 */
package com.km.morph.model;

import android.os.Environment;

import java.io.File;

public class PicMorphPaths {

    public static final String outputDir = Environment.getExternalStorageDirectory() +
            File.separator + "morphstudio"+
            File.separator + "PicMorph" +
            File.separator + ".Output";

    public static final String searchDir = Environment.getExternalStorageDirectory() +
            File.separator + "morphstudio"+
            File.separator + "PicMorph" +
            File.separator + ".search";
}
