/*
 * Drives PhotoToPhotoScreen through picking a start face and an end face and launching
 * MorphProcessScreen. Picks are answered by running a real ImageGalleryScreen on the screen's
 * request and choosing a preset face. Imported images go through the cropper: the test sets
 * CropperState.croppedBitmap and answers the crop request, and the screen then runs face
 * detection. The tests check the static MorphHelper fields the screen fills, the requests it
 * starts next, its toasts and its dialog.
 */
package com.km.morph.photomorph.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.km.morph.ScreenSteps.clickRow;
import static com.km.morph.ScreenSteps.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.cropperlibrary.CropperState;
import com.km.morph.MorphHelper;
import com.km.morph.MorphProcessScreen;
import com.km.morph.R;
import com.km.morph.gallery.ImageGalleryScreen;
import com.km.morph.utils.FacePoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoToPhotoScreenTest {

    /** Runs the gallery the screen asked for, picks preset face number index, returns its result. */
    static Intent pickPreset(Intent request, int index) {
        // Built from the screen's own request, so the gallery keeps its first- or second-image
        // extra; row 0 opens the built-in faces, and the second tap picks face number index.
        ImageGalleryScreen gallery = Robolectric.buildActivity(ImageGalleryScreen.class, request).setup().get();
        clickRow(gallery, R.id.recycler_view_preloaded_image, 0, R.id.imageview_style1);
        clickRow(gallery, R.id.recycler_view_preloaded_image, index, R.id.imageview_style1);
        return shadowOf(gallery).getResultIntent();
    }

    @Test
    public void picksBothFacesAndStartsTheMorph() {
        // Cleared so the screen starts with neither face chosen.
        MorphHelper.sourceBitmap = MorphHelper.targetBitmap = null;
        PhotoToPhotoScreen screen = Robolectric.buildActivity(PhotoToPhotoScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // Right after creation the screen asks the gallery for the start face.
        Intent first = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImageGalleryScreen.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra("isFirstImage", false));
        // Start checks the start face, then the end face: a toast and the card blinks.
        screen.findViewById(R.id.btn_start_morph).performClick();
        // With no start face chosen, Start shows the step-one toast and animates the start card.
        assertEquals(screen.getString(R.string.msg_step1_photo), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.startCard.getAnimation());

        // Preset 0 sets the source to face_true1, and its x points come from FacePoints for that
        // drawable.
        shadow.receiveResult(first, Activity.RESULT_OK, pickPreset(first, 0));
        assertEquals(R.drawable.face_true1, MorphHelper.sourceFrameIndex);
        assertArrayEquals(FacePoints.getPoints(R.drawable.face_true1)[0], MorphHelper.x1Points);
        // With the start face chosen, Start asks for the end face and starts the gallery again
        // with "isSecondImage".
        screen.findViewById(R.id.btn_start_morph).performClick();
        assertEquals(screen.getString(R.string.msg_step2_photo), ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.endCard.getAnimation());

        Intent second = shadow.getNextStartedActivityForResult().intent;
        assertTrue(second.getBooleanExtra("isSecondImage", false));
        shadow.receiveResult(second, Activity.RESULT_OK, pickPreset(second, 1));
        assertEquals(R.drawable.face_true2, MorphHelper.targetFrameIndex);
        // Picking the end face starts nothing further.
        assertNull(shadow.getNextStartedActivityForResult());

        // A card tap replaces just that face: no pick of the other one follows.
        screen.findViewById(R.id.card_photo_start).performClick();
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertTrue(again.getBooleanExtra("isFirstImage", false));
        shadow.receiveResult(again, Activity.RESULT_OK, pickPreset(again, 2));
        // Preset 2 replaces only the start face; the end face stays face_true2.
        assertEquals(R.drawable.face_true3, MorphHelper.sourceFrameIndex);
        assertEquals(R.drawable.face_true2, MorphHelper.targetFrameIndex);
        assertNull(shadow.getNextStartedActivityForResult());

        // Video output plus boomerang become the MP4 format and the boomerang flag on the morph
        // intent.
        screen.findViewById(R.id.rb_video).performClick();
        screen.findViewById(R.id.rb_boomerang).performClick();
        screen.findViewById(R.id.btn_start_morph).performClick();
        Intent morph = shadow.getNextStartedActivity();
        assertEquals(MorphProcessScreen.class.getName(), morph.getComponent().getClassName());
        assertEquals(MorphHelper.MorphType.PHOTO_TO_PHOTO, morph.getSerializableExtra("type"));
        assertEquals(MorphHelper.OutputFormat.MP4, morph.getSerializableExtra("outputFormat"));
        assertTrue(morph.getBooleanExtra("isBoomerang", false));
    }

    /** An imported image is cropped, then its face looked for: found, the end face is asked for. */
    @Test
    public void importedImageIsCroppedAndChecked() throws InterruptedException {
        PhotoToPhotoScreen screen = Robolectric.buildActivity(PhotoToPhotoScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        Intent first = shadow.getNextStartedActivityForResult().intent;
        // A content URI; it is passed to the cropper unchanged and is never opened here.
        Uri image = Uri.parse("content://com.km.morph.FileProvider/files/images/a.jpg");
        shadow.receiveResult(first, Activity.RESULT_OK, new Intent().setData(image));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropperLibMainActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(image, crop.getData());

        // A 480 by 480 bitmap with one red pixel at its centre. Placed in CropperState as the
        // cropper's output, it is treated as a face.
        Bitmap face = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        face.setPixel(240, 240, 0xffff0000);
        CropperState.croppedBitmap = face;
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        // Detection finishes asynchronously; the next gallery request is the sign it found a face.
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        assertTrue(shadow.getNextStartedActivityForResult().intent.getBooleanExtra("isSecondImage", false));
        // Point 40 is above zero only after detection has filled the start face's points.
        assertTrue(MorphHelper.x1Points[40] > 0);

        // A crop that is already 480 x 480 and immutable is kept as it is, and its face found.
        screen.findViewById(R.id.card_photo_start).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        crop = shadow.getNextStartedActivityForResult().intent;
        // An immutable copy at the target size: the screen keeps it as the source bitmap, so it
        // must not be recycled.
        CropperState.croppedBitmap = face.copy(Bitmap.Config.ARGB_8888, false);
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        idleUntil(() -> MorphHelper.x1Points[40] > 0);
        assertFalse(MorphHelper.sourceBitmap.isRecycled());

        // A flat image holds no face: the no-face dialog shows and no other pick follows.
        screen.findViewById(R.id.card_photo_end).performClick();
        Intent end = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(end, Activity.RESULT_OK, new Intent().setData(image));
        crop = shadow.getNextStartedActivityForResult().intent;
        // A blank bitmap holds no face, so the no-face dialog shows and no further pick is
        // requested.
        CropperState.croppedBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadow.getNextStartedActivityForResult());
    }
}
