package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void videoPlaysInALoopIsSharedAndDeleted() throws Exception {
        GifSharingActivityTest.deviceStorage();
        File video = new File(FileUtils.findCameraDirectory(), "morph.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // Eight bytes, a box size of 8 followed by "ftyp", is enough to begin an MP4 file;
            // playback is shadowed, so no real video data is needed.
            out.write(new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        }
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, video.getPath());
        // A media row holding the file path, so the screen can find the video's MediaStore entry
        // by path.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        GifSharingActivityTest.install("com.snapchat.android", "video/*");

        ShareActivity screen = GifSharingActivityTest.open(ShareActivity.class, video);
        ShadowVideoView player = shadowOf((VideoView) screen.findViewById(R.id.video_view_morph));
        assertEquals(video.getPath(), player.getVideoURIString());
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The prepared callback is fired by hand; the screen's listener must set looping and start
        // playback.
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        assertTrue(mediaPlayer.isLooping());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Only the Snapchat item shows, because Snapchat is the only sharing app installed.
        assertTrue(toolbar.getMenu().findItem(R.id.share_snap).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.share_whatsapp).isVisible());
        shadowOf(screen).clickMenuItem(R.id.share_snap);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.snapchat.android", sent.getPackage());
        // The shared stream is a content URI from the app's FileProvider, not a file path.
        assertEquals("com.km.morph.fileprovider", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        GifSharingActivityTest.deleteAsks(screen, video);
    }
}
