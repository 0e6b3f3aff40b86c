/*
 * Checks that VideoPlayerActivity plays the path given in its "videopath" extra and starts
 * playback once prepared, firing the prepared callback by hand.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheVideoWhosePathItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("videopath", "/sdcard/Movies/morph.mp4");
        VideoView video = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get()
                .findViewById(R.id.video_view_morph);
        ShadowVideoView player = shadowOf(video);

        assertEquals("/sdcard/Movies/morph.mp4", player.getVideoURIString());
        // A null player is passed, so starting playback must not depend on the MediaPlayer
        // argument.
        player.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }
}
