package com.km.morph.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    /** True when an app with this package name is installed on the device. */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
