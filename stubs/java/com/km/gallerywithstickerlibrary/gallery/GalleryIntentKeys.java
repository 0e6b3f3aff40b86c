/*
 * Stand-in for the maker's gallery library: the extras GalleryTabActivity reads.
 */
package com.km.gallerywithstickerlibrary.gallery;

public class GalleryIntentKeys {

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ALLOW_MULTIPLE = "allow_multiple";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_CROP = "crop";
}
