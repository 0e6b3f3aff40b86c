/*
 * End-to-end Robolectric tests of MorphingActivity. The @Before method prepares device storage and
 * loads two bundled faces into MorphHelper's statics. create() then picks the type and option
 * radio buttons, taps the create button and polls until the share screen starts. The tests then
 * inspect the written GIF or MP4, check that it was added to the media store and check the
 * completion toast. LogoCanvas, installed through @Config, shadows Canvas and records where the
 * logo bitmap is drawn, so the watermark can be counted and placed. intAfter reads raw MP4 box
 * fields from the file's bytes.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.km.inapppurchase.BillingUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MorphingActivityTest.LogoCanvas.class)
public class MorphingActivityTest {

    /** Records where the logo is drawn (Robolectric's default graphics keep no scaled pixels). */
    @Implements(Canvas.class)
    public static class LogoCanvas extends ShadowLegacyCanvas {
        static final List<RectF> logos = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            // The logo is recognised by the resource id its bitmap was decoded from, so other
            // bitmaps drawn with the same call are not recorded.
            if (shadowOf(bitmap).getCreatedFromResId() == R.drawable.logo) {
                logos.add(new RectF(dst));
            }
            // Still delegates so Robolectric's usual canvas bookkeeping is kept.
            super.drawBitmap(bitmap, src, dst, paint);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void twoPresetFaces() throws Exception {
        GifSharingActivityTest.deviceStorage();
        LogoCanvas.logos.clear();
        // Each face is set as both a resource id and a decoded bitmap; MorphingActivity shows them
        // in image1 and image2, which create() checks.
        MorphHelper.sourceFrameIndex = R.drawable.face_true1;
        MorphHelper.sourceBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.face_true1);
        MorphHelper.targetFrameIndex = R.drawable.face_true2;
        MorphHelper.targetBitmap = BitmapFactory.decodeResource(app.getResources(), R.drawable.face_true2);
    }

    /** Creates with the given options and returns the share screen's intent once it opens. */
    private Intent create(int typeId, int optionId) throws InterruptedException {
        MorphingActivity activity = Robolectric.buildActivity(MorphingActivity.class).setup().get();
        assertNotNull(((ImageView) activity.findViewById(R.id.image1)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.image2)).getDrawable());
        ((RadioButton) activity.findViewById(typeId)).setChecked(true);
        ((RadioButton) activity.findViewById(optionId)).setChecked(true);
        // The click starts creation in the background, and the progress view must already be
        // visible when the click returns.
        activity.findViewById(R.id.fab_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        Intent next = null;
        // At most 6000 rounds of 50 ms, about five minutes, each sleeping, running the main
        // looper's posted work, then checking for a started activity.
        for (int i = 0; i < 6000 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        return next;
    }

    @Test
    public void longGifRepeatsFrame20IsWatermarkedSavedAndShared() throws Exception {
        Intent share = create(R.id.radioGif, R.id.radioOption2);

        assertEquals(GifSharingActivity.class.getName(), share.getComponent().getClassName());
        File gif = new File(share.getStringExtra("videopath"));
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            // 42 GIF frames at 480x480; index 41 is the last frame.
            assertEquals(42, reader.getNumImages(true));
            assertEquals(480, reader.getWidth(0));
            assertEquals(480, reader.getHeight(41));
        }
        // Only 40 logo draws are recorded for the 42 frames.
        assertEquals(40, LogoCanvas.logos.size());
        // The first logo box spans 240x72 px, ending 5 px from the right edge and 8 px from the
        // bottom of the 480x480 frame.
        assertEquals(new RectF(235, 400, 475, 472), LogoCanvas.logos.get(0));
        assertTrue(GifSharingActivityTest.inMediaStore(gif));
        assertEquals(app.getString(R.string.gif_creation_completed), ShadowToast.getTextOfLatestToast());
        MorphingActivity again = Robolectric.buildActivity(MorphingActivity.class).setup().get();
        // A new activity shows option 2 still checked, so the choice outlives the activity.
        assertTrue(((RadioButton) again.findViewById(R.id.radioOption2)).isChecked());
    }

    @Test
    public void shortVideoForAdFreeUserIsSavedWithoutWatermark() throws Exception {
        // A purchased user, who gets no watermark; the check at the end of this test expects zero
        // logo draws.
        BillingUtils.setPurchased(app, true);
        Intent share = create(R.id.radioVideo, R.id.radioOption1);

        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        File video = new File(share.getStringExtra("videopath"));
        byte[] mp4 = Files.readAllBytes(video.toPath());
        // Bytes 4 to 7 of an MP4 are the first box's type, which must be "ftyp".
        assertEquals("ftyp", new String(mp4, 4, 4, StandardCharsets.US_ASCII));
        // In the stsz box, offset 12 past the type name is the sample count: 4 bytes version and
        // flags, 4 bytes sample size, then the count, here 20 frames.
        assertEquals(20, intAfter(mp4, "stsz", 12));
        // In a version-0 tkhd box, width and height sit 80 and 84 bytes past the type name as
        // 16.16 fixed point, so shifting right by 16 leaves 480.
        assertEquals(480, intAfter(mp4, "tkhd", 80) >> 16);
        assertEquals(480, intAfter(mp4, "tkhd", 84) >> 16);
        // In a version-0 mdhd box, the timescale sits 16 bytes past the type name, after version
        // and flags and two 4-byte times, giving 5 units a second.
        assertEquals(5, intAfter(mp4, "mdhd", 16));
        assertEquals(0, LogoCanvas.logos.size());
        assertTrue(GifSharingActivityTest.inMediaStore(video));
        assertEquals(app.getString(R.string.video_creation_completed), ShadowToast.getTextOfLatestToast());
        MorphingActivity again = Robolectric.buildActivity(MorphingActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.radioVideo)).isChecked());
    }

    @Test
    public void aGifOrVideoThatCannotBeWrittenIsReportedAndNotShared() throws Exception {
        // A camera folder where no file can be made, whoever runs the test.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // Removes any real camera folder so the link below can take its place.
        FileUtils.deleteDirectory(camera);
        Files.createSymbolicLink(camera.toPath(), new File("/proc/self").toPath());
        for (int type : new int[] {R.id.radioGif, R.id.radioVideo}) {
            // Cleared each round so the wait and the check see only this round's toast.
            ShadowToast.reset();
            MorphingActivity activity = Robolectric.buildActivity(MorphingActivity.class).setup().get();
            ((RadioButton) activity.findViewById(type)).setChecked(true);
            activity.findViewById(R.id.fab_button).performClick();
            // The save fails in the background, so the looper is run until the failure toast
            // appears.
            ScreenSteps.idleUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.msg_result_not_saved), ShadowToast.getTextOfLatestToast());
            // A failed save must not open any share screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    /** The 32-bit value at offset bytes after the box type's name. */
    private static int intAfter(byte[] data, String box, int offset) {
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset;
        // indexOf finds the first box with that name.
        int at = new String(data, StandardCharsets.ISO_8859_1).indexOf(box) + offset;
        // Big-endian assembly, with each byte masked by 0xff so negative bytes don't sign-extend
        // into the higher bits.
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | (data[at + 3] & 0xff);
    }
}
