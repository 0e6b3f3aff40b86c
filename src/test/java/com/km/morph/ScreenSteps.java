/*
 * Shared static helpers for the screen tests, holding no state of their own. clickRow forces a
 * RecyclerView through measure and layout so its view holders exist before it clicks inside one.
 * idleUntil polls the main looper until a condition holds.
 */
package com.km.morph;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

/** Steps the screen tests share: a tap in a grid, and waiting for the app's background work. */
public class ScreenSteps {

    /** Lays the grid out, then clicks the view viewId of the row at position. */
    public static void clickRow(Activity screen, int gridId, int position, int viewId) {
        RecyclerView grid = screen.findViewById(gridId);
        // RecyclerView only creates row views during layout, and findViewHolderForAdapterPosition
        // returns null for a row not laid out, so the 480x1600 layout must come first.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
    }

    /** Runs the main looper until done holds (at most a minute): background tasks post to it. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 3000 rounds of 20 ms is about a minute; on timeout it returns quietly, so the caller's
        // own assertion reports the failure.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
