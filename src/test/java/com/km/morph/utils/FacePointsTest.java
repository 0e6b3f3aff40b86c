/*
 * Checks under Robolectric that ImageSelectionOptionActivity, opened for the second image, lists
 * preset faces, and that tapping one stores it in MorphHelper as the target and finishes the
 * screen. It then checks that the FacePoints table for that drawable lands on the drawn face
 * rather than on the background, and that a drawable with no table gives null.
 */
package com.km.morph.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.km.morph.ImageSelectionOptionActivity;
import com.km.morph.MorphHelper;
import com.km.morph.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacePointsTest {

    private static void tap(RecyclerView list, int position) {
        // Without a measure and layout pass the RecyclerView has no bound children, so
        // findViewHolderForAdapterPosition would return null; idling the main looper afterwards
        // runs whatever the click posted.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.imageview_style1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The preset faces are the first category; a tapped face becomes the second photo, with its points. */
    @Test
    public void presetFaceIsPickedWithPointsOnTheDrawnFace() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectionOptionActivity.class)
                .putExtra("isFirstImage", false).putExtra("isSecondImage", true);
        ImageSelectionOptionActivity screen = Robolectric.buildActivity(ImageSelectionOptionActivity.class, intent)
                .setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view_preloaded_image);
        tap(list, 0);
        // The same list is reused: after the category tap it holds that category's six faces, and
        // position 2 is expected to be face_true3.
        assertEquals(6, list.getAdapter().getItemCount());
        tap(list, 2);

        assertTrue(screen.isFinishing());
        assertEquals(R.drawable.face_true3, MorphHelper.targetFrameIndex);
        Bitmap face = MorphHelper.targetBitmap;
        int[][] points = FacePoints.getPoints(MorphHelper.targetFrameIndex);
        assertEquals(89, points[0].length);
        // Pixel (0,0) is taken as the background colour, so each of the first 81 points must hit a
        // pixel of another colour.
        int background = face.getPixel(0, 0);
        for (int i = 0; i < 81; i++) {
            assertNotEquals("point " + i, background, face.getPixel(points[0][i], points[1][i]));
        }
        // Entries from 81 on are not checked against the face; entry 85 is expected at the
        // bitmap's bottom-right pixel.
        assertEquals(face.getWidth() - 1, points[0][85]);
        assertEquals(face.getHeight() - 1, points[1][85]);
        assertNull(FacePoints.getPoints(R.drawable.logo));
    }
}
