/*
 * Static helpers for the morph screens: null-safe emptiness checks for point arrays and lists, and
 * a short blink animation.
 */
package com.morphlib.core.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.util.List;

/**
 * Small checks shared by the morph screens.
 */
public class CommonUtils {

    /** True when the array holds at least one value other than 0 (fresh point arrays are all 0). */
    public static boolean hasValues(int[] values) {
        // A null array counts as having no values.
        if (values == null) {
            return false;
        }
        for (int value : values) {
            if (value != 0) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItems(List<?> items) {
        return items != null && !items.isEmpty();
    }

    /** Blinks the view three times to point the user at it. */
    public static void highlight(View view) {
        Animation blink = new AlphaAnimation(0.2f, 1f);
        blink.setDuration(250);
        // Two repeats after the first run make three fades of 250 ms each, 750 ms in all.
        blink.setRepeatCount(2);
        view.startAnimation(blink);
    }
}
