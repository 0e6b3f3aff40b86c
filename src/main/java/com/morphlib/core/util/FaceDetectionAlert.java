/*
 * Shows a modal dialog with the no-face title and message on the given activity; the type argument
 * does not change what is shown.
 */
package com.morphlib.core.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.km.morph.MorphHelper;
import com.km.morph.R;

/**
 * Tells the user that no face was found in the picked photo.
 */
public class FaceDetectionAlert {

    public static void show(Activity activity, MorphHelper.MorphType type) {
        // With no listener, OK just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_no_face)
                .setMessage(R.string.msg_no_face_photo)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
