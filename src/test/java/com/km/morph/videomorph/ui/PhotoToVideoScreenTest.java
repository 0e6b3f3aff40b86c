/*
 * Drives PhotoToVideoScreen through its chain of activities for result under Robolectric: gallery
 * for the photo, cropper for the crop, VideoGalleryActivity for a template, then
 * MorphProcessScreen. Each step is played by taking the next intent the screen started from its
 * ShadowActivity and answering it with receiveResult, so intents must be taken in the order the
 * screen starts them, and a stale request must be consumed before the one under test. Results are
 * read from MorphHelper's static fields and the screen's own fields, and late steps are awaited
 * with VideoGalleryActivityTest's idleUntil.
 */
package com.km.morph.videomorph.ui;

import static com.km.morph.videomorph.ui.VideoGalleryActivityTest.click;
import static com.km.morph.videomorph.ui.VideoGalleryActivityTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.google.gson.Gson;
import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.cropperlibrary.CropperState;
import com.km.morph.MorphHelper;
import com.km.morph.MorphProcessScreen;
import com.km.morph.R;
import com.km.morph.gallery.ImageGalleryScreen;
import com.km.morph.storage.StoragePaths;
import com.morphlib.core.model.VideoTemplate;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PhotoToVideoScreenTest {

    /** A cropped photo that is not one flat colour, so the detector finds a face in it. */
    static Bitmap photo() {
        // Only the 40x40 square below is drawn on the 600x600 bitmap, giving the detector one
        // detail to find.
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        int[] patch = new int[40 * 40];
        java.util.Arrays.fill(patch, Color.RED);
        // setPixels copies the patch with stride 40, its own width, to x and y 280 through 319, a
        // square centred on pixel 300 of the 600-pixel frame.
        photo.setPixels(patch, 0, 40, 280, 280, 40, 40);
        return photo;
    }

    /** Runs the video gallery the screen asked for and picks the template at position. */
    static Intent pickTemplate(int position) throws Exception {
        VideoGalleryActivity gallery = VideoGalleryActivityTest.open();
        click(gallery, position);
        idleUntil(gallery::isFinishing);
        // The gallery finishes with the pick in its result intent, and that intent is handed to
        // the screen unchanged, as if the system had delivered it.
        return shadowOf(gallery).getResultIntent();
    }

    @Test
    public void facePhotoThenTemplateThenMorph() throws Exception {
        PhotoToVideoScreen screen = Robolectric.buildActivity(PhotoToVideoScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImageGalleryScreen.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("isFirstImage", false));

        Uri photo = Uri.parse("file:///sdcard/face.jpg");
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropperLibMainActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(photo, crop.getData());

        // The cropper's result intent is null here: the screen is expected to read the crop from
        // CropperState.croppedBitmap, so the field must be set before the result is delivered.
        CropperState.croppedBitmap = photo();
        shadow.receiveResult(crop, Activity.RESULT_OK, null);
        // Processing of the crop finishes later, so the test polls with peek until the next
        // request appears, leaving it in the queue for the get below.
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        // The 600-pixel crop is expected at 480 wide, with face points already found (x1Points[40]
        // above zero).
        assertEquals(480, MorphHelper.sourceBitmap.getWidth());
        assertTrue(MorphHelper.x1Points[40] > 0);
        Intent videos = shadow.getNextStartedActivityForResult().intent;
        assertEquals(VideoGalleryActivity.class.getName(), videos.getComponent().getClassName());

        shadow.receiveResult(videos, Activity.RESULT_OK, pickTemplate(0));
        // The template is applied some time after its result arrives, so the test waits for
        // selectedTemplate; its landmarks give the 89 target points and a 480-wide target bitmap.
        idleUntil(() -> screen.selectedTemplate != null);
        assertEquals("smile", screen.selectedTemplate.getFolderName());
        assertEquals(89, MorphHelper.x2Points.length);
        assertEquals(480, MorphHelper.targetBitmap.getWidth());
        assertEquals(View.VISIBLE, screen.videoView.getVisibility());
        assertEquals(View.GONE, screen.endImage.getVisibility());
        assertTrue(shadowOf(screen.videoView).getVideoPath().endsWith("smile/video.mp4"));
        assertTrue(shadowOf(screen.videoView).getOnCompletionListener() != null);

        // rb_video picks MP4 output, which the launch intent must carry as outputFormat beside the
        // template in data and the PHOTO_TO_VIDEO type.
        screen.findViewById(R.id.rb_video).performClick();
        screen.findViewById(R.id.btn_start_morph).performClick();
        // MorphProcessScreen is started with a plain startActivity, so it is read with
        // getNextStartedActivity rather than from the for-result queue.
        Intent morph = shadow.getNextStartedActivity();
        assertEquals(MorphProcessScreen.class.getName(), morph.getComponent().getClassName());
        assertEquals("smile", ((VideoTemplate) morph.getSerializableExtra("data")).getFolderName());
        assertEquals(MorphHelper.MorphType.PHOTO_TO_VIDEO, morph.getSerializableExtra("type"));
        assertEquals(MorphHelper.OutputFormat.MP4, morph.getSerializableExtra("outputFormat"));

        // The end card picks another template.
        screen.findViewById(R.id.card_photo_end).performClick();
        assertEquals(VideoGalleryActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void anImmutableCropAlready480IsKept() throws Exception {
        PhotoToVideoScreen screen = Robolectric.buildActivity(PhotoToVideoScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // The first pending request is the image gallery, answered with a photo Uri; the one taken
        // after it is the cropper.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("file:///sdcard/face.jpg")));
        // Scaled to exactly 480 and copied with isMutable false, the crop is immutable and already
        // at the target width; the screen is expected to keep using this bitmap, so it must not be
        // recycled.
        CropperState.croppedBitmap = Bitmap.createScaledBitmap(photo(), 480, 480, false).copy(Bitmap.Config.ARGB_8888, false);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idleUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        assertFalse(MorphHelper.sourceBitmap.isRecycled());
    }

    @Test
    public void templateWithoutLandmarksIsDroppedAndStartChecksBothSides() throws Exception {
        // Cleared so that the start button sees no photo and shows the step-1 toast.
        MorphHelper.sourceBitmap = null;
        PhotoToVideoScreen screen = Robolectric.buildActivity(PhotoToVideoScreen.class).setup().get();
        screen.findViewById(R.id.btn_start_morph).performClick();
        assertEquals(screen.getString(R.string.msg_step1_photo), ShadowToast.getTextOfLatestToast());

        MorphHelper.sourceBitmap = photo();
        // One-element point arrays on both sides are enough for the photo side to count as ready,
        // so the later start press gets past step 1 to the template check.
        MorphHelper.x1Points = new int[]{1};
        MorphHelper.y1Points = new int[]{1};
        MorphHelper.targetBitmap = photo();
        MorphHelper.x2Points = new int[]{1};
        MorphHelper.y2Points = new int[]{1};
        File dir = StoragePaths.getTemplateDir(screen, "noface");
        dir.mkdirs();
        // A landmarks file with two X values and no Y values, which the screen is expected to
        // reject with face_not_detected_toast.
        Files.write(new File(dir, "landmarks.json").toPath(), "{\"pointsX\":[5,6],\"pointsY\":[]}".getBytes());
        VideoTemplate noFace = new Gson().fromJson(
                "{\"folderName\":\"noface\",\"landmarksFile\":\"landmarks.json\",\"previewFile\":\"smile.jpg\"}", VideoTemplate.class);
        // Drops the gallery request made on creation, so the next one taken is the one
        // card_photo_end starts.
        shadowOf(screen).getNextStartedActivityForResult();
        screen.findViewById(R.id.card_photo_end).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", noFace));
        assertEquals(screen.getString(R.string.face_not_detected_toast), ShadowToast.getTextOfLatestToast());
        assertNull(screen.selectedTemplate);
        assertEquals(View.GONE, screen.videoView.getVisibility());

        // With no template chosen, start shows the step-2 toast and opens the video gallery with a
        // plain startActivity.
        screen.findViewById(R.id.btn_start_morph).performClick();
        assertEquals(screen.getString(R.string.msg_step2_video), ShadowToast.getTextOfLatestToast());
        assertEquals(VideoGalleryActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
