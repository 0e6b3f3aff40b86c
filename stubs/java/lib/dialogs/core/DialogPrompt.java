/*
 * Stand-in for the ad library's prompt dialog (rating and cross-promotion). Not rebuilt: it shows
 * nothing.
 */
package lib.dialogs.core;

import android.app.Activity;

public class DialogPrompt {

    public static void show(Activity activity, int themeResId) {
    }
}
