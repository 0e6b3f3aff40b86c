/*
 * Robolectric tests of MorphProcessScreen's photo-to-video path, using the bundled "smile"
 * template. The @Before method puts two blank 480x480 faces and shared landmark arrays into
 * MorphHelper's static fields. It also unpacks the smile.zip asset into the template directory and
 * builds the VideoTemplate from JSON. run() starts the screen with the template, morph type and
 * output format as extras, then pumps the main looper until the screen starts its next activity
 * and returns the output path from that intent. The MP4 test reads the result with jcodec's
 * MP4Demuxer, while the GIF test calls MorphTask.collectFrames directly to count the frames it
 * would use.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;
import com.google.gson.Gson;
import com.km.morph.storage.StoragePaths;
import com.km.morph.utils.ZipExtractor;
import com.morphlib.core.model.VideoTemplate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MorphProcessScreen for PHOTO_TO_VIDEO: a face morphed into the shipped "smile" template. */
@RunWith(RobolectricTestRunner.class)
public class MorphProcessScreenVideoTest {

    /**
     * The Robolectric application, used for assets, storage paths and intents in every test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private VideoTemplate template;

    @Before
    public void faceAndTemplate() throws IOException {
        // Registers the MediaStore content provider so the screen's media inserts have a provider
        // to resolve against.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MorphHelper.sourceBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        MorphHelper.targetBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        // The chained assignment makes x1Points and x2Points the same array, and likewise for y,
        // so both faces have 89 identical landmarks, all at zero.
        MorphHelper.x1Points = MorphHelper.x2Points = new int[89];
        MorphHelper.y1Points = MorphHelper.y2Points = new int[89];
        // Unpacks into the directory named "smile", which matches the folderName in the template
        // JSON below; the MP4 test later deletes audio.m4a from this same directory.
        ZipExtractor.unzip(context.getAssets().open("smile.zip"), StoragePaths.getTemplateDir(context, "smile"));
        // frameCount 10 and audioName drive the MP4 expectations: 10 template frames after the
        // morph, and one audio track.
        template = new Gson().fromJson(
                "{\"folderName\":\"smile\",\"subFolder\":\"frames\",\"audioName\":\"audio.m4a\",\"frameCount\":10}",
                VideoTemplate.class);
    }

    /** Runs the morph into the template and returns the file that the share screen got. */
    private String run(MorphHelper.OutputFormat format) throws InterruptedException {
        // setup() runs the create, start and resume steps, so the morph begins here; the screen
        // reads the keys "data", "type" and "outputFormat".
        MorphProcessScreen screen = Robolectric.buildActivity(MorphProcessScreen.class,
                new Intent(context, MorphProcessScreen.class).putExtra("data", template)
                        .putExtra("type", MorphHelper.MorphType.PHOTO_TO_VIDEO).putExtra("outputFormat", format)).setup().get();
        // Up to 3000 rounds of idle plus a 20 ms sleep, about a minute, because the morph runs off
        // the main thread and posts back to it; if nothing starts, share is null and the next
        // lines throw.
        for (int i = 0; i < 3000 && shadowOf(screen).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The screen puts the result under "videopath" for GIF and under "data" for MP4.
        return share.getStringExtra(format == MorphHelper.OutputFormat.GIF ? "videopath" : "data");
    }

    @Test
    public void mp4HasTheMorphThenTheTemplateAtItsRateWithItsSound() throws Exception {
        String path = run(MorphHelper.OutputFormat.MP4);
        SeekableByteChannel in = NIOUtils.readableFileChannel(new File(path));
        try {
            MP4Demuxer mp4 = new MP4Demuxer(in);
            // 40 morph steps (10 x 4), then the template's 10 frames, at its 10 frames a second.
            assertEquals(40 + 10, mp4.getVideoTrack().getFrameCount());
            assertEquals(10, mp4.getVideoTrack().getTimescale());
            assertEquals(1, mp4.getAudioTracks().size());
        } finally {
            in.close();
        }

        // Deleting the template's audio makes the second run produce an MP4 with no audio track;
        // the file stays deleted for the rest of this test because the unzip only runs in @Before.
        new File(StoragePaths.getTemplateDir(context, "smile"), "audio.m4a").delete();
        in = NIOUtils.readableFileChannel(new File(run(MorphHelper.OutputFormat.MP4)));
        try {
            assertEquals(0, new MP4Demuxer(in).getAudioTracks().size());
        } finally {
            in.close();
        }
    }

    @Test
    public void gifTakesEveryNthTemplateFrameAfterTheMorph() {
        // 30 template frames and no audio, to see how many frames the GIF path samples.
        template = new Gson().fromJson("{\"folderName\":\"smile\",\"subFolder\":\"frames\",\"frameCount\":30}",
                VideoTemplate.class);
        // Built without an intent, so the fields the intent would have set are assigned by hand
        // below.
        MorphProcessScreen screen = Robolectric.buildActivity(MorphProcessScreen.class).setup().get();
        screen.morphType = MorphHelper.MorphType.PHOTO_TO_VIDEO;
        screen.mediaData = template;
        // Empties the shared frame directory so the counts below start from nothing.
        FileUtils.clearDirectory(new File(StoragePaths.getInstance(context).frameDir));
        List<File> frames = screen.new MorphTask().collectFrames();
        // With 30 template frames the GIF list holds 4 files, and the second is frame_03.jpg, so
        // GIF output takes template frames at a stride rather than all of them.
        assertEquals(4, frames.size());
        assertEquals("frame_03.jpg", frames.get(1).getName());
        screen.outputFormat = MorphHelper.OutputFormat.MP4;
        // The same 30-frame template gives 10 files when the format is MP4.
        assertEquals(10, screen.new MorphTask().collectFrames().size());
        screen.outputFormat = MorphHelper.OutputFormat.GIF;
        screen.mediaData = new Gson().fromJson("{\"folderName\":\"smile\",\"subFolder\":\"frames\",\"frameCount\":5}",
                VideoTemplate.class);
        // A 5-frame template in GIF format still yields 10 files.
        assertEquals(10, screen.new MorphTask().collectFrames().size());
    }
}
