/*
 * Runs MorphProcessScreen from end to end on two small solid-colour faces and checks the saved GIF
 * or MP4, the share screen it opens, and its failure paths. It also checks the inner MorphTask's
 * frame ordering and watermark placement in isolation. Setup registers the media provider and
 * fills MorphHelper's static bitmaps and face points, because the screen reads these rather than
 * its intent. The run helper waits on the real background work until the screen queues its next
 * activity.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.km.morph.storage.StoragePaths;
import com.km.morph.utils.FacePoints;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MorphProcessScreenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void twoPresetFaces() {
        // Registers the media provider under the MediaStore authority so that saving the result to
        // the gallery can insert a row and yield a content Uri.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MorphHelper.sourceBitmap = face(0xff2060c0);
        MorphHelper.targetBitmap = face(0xffc06020);
        // getPoints returns the x array at index 0 and the y array at index 1. Both faces share
        // one point set, so they line up point for point.
        MorphHelper.x1Points = MorphHelper.x2Points = FacePoints.getPoints(R.drawable.face_true1)[0];
        MorphHelper.y1Points = MorphHelper.y2Points = FacePoints.getPoints(R.drawable.face_true1)[1];
    }

    private static Bitmap face(int color) {
        Bitmap face = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        face.eraseColor(color);
        return face;
    }

    private Intent morph(MorphHelper.OutputFormat format, boolean boomerang) {
        return new Intent(context, MorphProcessScreen.class).putExtra("type", MorphHelper.MorphType.PHOTO_TO_PHOTO)
                .putExtra("outputFormat", format).putExtra("isBoomerang", boomerang);
    }

    /** Runs the morph screen to its end and returns the share screen it opened. */
    private Intent run(Intent intent) throws InterruptedException {
        MorphProcessScreen screen = Robolectric.buildActivity(MorphProcessScreen.class, intent).setup().get();
        // Pressing back while the morph runs is refused with a toast rather than closing the
        // screen.
        screen.onBackPressed();
        assertEquals(context.getString(R.string.msg_morph_in_progress), ShadowToast.getTextOfLatestToast());
        // peek leaves the queued intent in place so that the line after the finishing check can
        // still take it.
        ScreenSteps.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String read(String path) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so header bytes compare as text and
        // character offsets equal byte offsets.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
    }

    private int frameCount() {
        return new File(StoragePaths.getInstance(context).frameDir).list().length;
    }

    @Test
    public void gifOfTwoFacesOpensTheGifShareScreen() throws Exception {
        Intent share = run(morph(MorphHelper.OutputFormat.GIF, false));
        assertEquals(GifSharingActivity.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("videopath");
        // The assert message is the path itself, so a failure shows where the file actually went.
        assertTrue(path, path.endsWith(".gif") && path.contains("DCIM/" + context.getString(R.string.app_name)));
        assertTrue(read(path).startsWith("GIF89a"));
        assertNotNull(share.getData());
        // A plain GIF run leaves 40 frames in the frame folder. The boomerang run below leaves 60.
        assertEquals(40, frameCount());

        run(morph(MorphHelper.OutputFormat.GIF, true));
        assertEquals(60, frameCount());
    }

    @Test
    public void mp4OfTwoFacesOpensTheVideoShareScreen() throws Exception {
        Intent share = run(morph(MorphHelper.OutputFormat.MP4, false));
        assertEquals(VideoShareScreen.class.getName(), share.getComponent().getClassName());
        String path = share.getStringExtra("data");
        assertTrue(path, path.endsWith(".mp4"));
        // Bytes 4 to 7 of an MP4 hold the type of its first box, which is "ftyp" right after the
        // 4-byte box size.
        assertEquals("ftyp", read(path).substring(4, 8));
        assertEquals(120, frameCount());
    }

    @Test
    public void aResultThatCannotBeSavedIsReportedAndNotShared() throws Exception {
        File folder = new File(StoragePaths.getRootDir(), context.getString(R.string.app_name));
        // A plain file is put where the app's output folder should be, so that folder cannot be
        // created. Both formats then finish with the not-saved toast and open no share screen.
        FileUtils.deleteDirectory(folder);
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        for (MorphHelper.OutputFormat format : MorphHelper.OutputFormat.values()) {
            MorphProcessScreen screen = Robolectric.buildActivity(MorphProcessScreen.class, morph(format, false)).setup().get();
            ScreenSteps.idleUntil(screen::isFinishing);
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertEquals(context.getString(R.string.msg_result_not_saved), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void missingExtrasCloseTheScreen() {
        // Only the type extra is given, with no output format or boomerang flag, which the screen
        // rejects at once.
        MorphProcessScreen screen = Robolectric.buildActivity(MorphProcessScreen.class,
                new Intent(context, MorphProcessScreen.class).putExtra("type", MorphHelper.MorphType.PHOTO_TO_PHOTO)).setup().get();
        assertEquals(context.getString(R.string.msg_invalid_params), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    /** A screen that closed at once (no extras), for the frame rules. */
    private MorphProcessScreen.MorphTask task(MorphHelper.OutputFormat format, boolean boomerang) {
        // Built with no extras, this screen closes straight away but still serves as the outer
        // instance the inner MorphTask needs. Its fields are set directly instead.
        MorphProcessScreen screen = Robolectric.buildActivity(MorphProcessScreen.class).setup().get();
        screen.outputFormat = format;
        screen.isBoomerang = boomerang;
        return screen.new MorphTask();
    }

    private List<String> names(List<File> frames) {
        List<String> names = new ArrayList<>();
        for (File frame : frames) names.add(frame.getName());
        return names;
    }

    @Test
    public void framesInNumberOrderAndBoomerangHoldsMiddleAndLast() throws IOException {
        File dir = new File(StoragePaths.getInstance(context).frameDir);
        FileUtils.clearDirectory(dir);
        // Twelve empty files numbered 0 to 11 are enough, because collectFrames only orders and
        // repeats names.
        for (int i = 0; i < 12; i++) new File(dir, "image" + i + ".jpg").createNewFile();
        List<String> order = names(task(MorphHelper.OutputFormat.GIF, false).collectFrames());
        // The order is numeric rather than by name: image10 follows image9, whereas sorting the
        // names would put it after image1.
        assertEquals(Arrays.asList("image8.jpg", "image9.jpg", "image10.jpg", "image11.jpg"), order.subList(8, 12));

        List<String> gif = names(task(MorphHelper.OutputFormat.GIF, true).collectFrames());
        assertEquals(16, gif.size());
        // A boomerang GIF of 12 frames gets two extra copies of image5 and two of image11, giving
        // 12 + 2 + 2 = 16 entries. Indices 4 to 8 run image4, image5, image5, image5, image6.
        assertEquals(Arrays.asList("image4.jpg", "image5.jpg", "image5.jpg", "image5.jpg", "image6.jpg"), gif.subList(4, 9));
        assertEquals(Arrays.asList("image11.jpg", "image11.jpg", "image11.jpg"), gif.subList(13, 16));

        // With image0 removed, the 11 frames start at image1, so index 4 now holds image5. The MP4
        // boomerang list has 11 + 12 = 23 entries, with image6 at index 11.
        new File(dir, "image0.jpg").delete();
        List<String> mp4 = names(task(MorphHelper.OutputFormat.MP4, true).collectFrames());
        assertEquals(11 + 12, mp4.size());
        assertEquals(Arrays.asList("image5.jpg", "image6.jpg"), mp4.subList(4, 6));
        assertEquals(Arrays.asList("image6.jpg", "image7.jpg"), mp4.subList(11, 13));
    }

    @Test
    public void watermarkSitsBottomRightAtTwoFifthsOfTheWidth() {
        MorphProcessScreen.MorphTask task = task(MorphHelper.OutputFormat.GIF, false);
        // A 200x50 mark on a 1000-wide frame is scaled to two fifths of the width: 400 wide and 50
        // × 400 / 200 = 100 high. It is placed at (1000 − 400 − 8, 800 − 100 − 8) = (592, 692).
        task.watermark = Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888);
        Bitmap frame = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        Bitmap marked = task.applyWatermark(frame);
        // Robolectric's shadow bitmap records the draw calls made on it, so the placement can be
        // read back as text.
        String drawn = shadowOf(marked).getDescription();
        assertTrue(drawn, drawn.contains("at (592.0,692.0) with height=100.0 and width=400.0"));
        task.watermark = null;
        // With no watermark, the very same frame object is returned without drawing.
        assertSame(frame, task.applyWatermark(frame));
    }
}
