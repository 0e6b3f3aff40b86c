/*
 * Stand-in for the maker's gallery library: whether the storage permissions are granted.
 */
package com.km.gallerywithstickerlibrary.gallery;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class GalleryPermissionHelper {

    public static boolean hasPermissions(Context context) {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
