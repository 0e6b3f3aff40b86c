/*
 * Plays the video named by the "videopath" extra with standard media controls and starts it once
 * prepared, without looping. Any ready ad from AdManager is shown when the screen opens and again
 * on back, with no purchase check. DialogPrompt.show is called whether or not a video was passed.
 */
package com.km.morph;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import lib.ads.client.AdManager;
import lib.dialogs.core.DialogPrompt;

public class VideoPlayerActivity extends AppCompatActivity {
    private VideoView videoView;

    @Override
    public void onBackPressed() {
        // Back shows any ready ad first and then continues the normal back navigation.
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.videoView = (VideoView) findViewById(R.id.video_view_morph);
        // Without extras nothing is loaded into the player.
        if (getIntent() == null || getIntent().getExtras() == null) {
            DialogPrompt.show(this, R.style.Theme_AppCompat_Light_Dialog);
        } else {
            Uri uri = Uri.parse(getIntent().getExtras().getString("videopath"));
            this.videoView.setVideoURI(uri);
            MediaController mc = new MediaController(this);
            mc.setMediaPlayer(this.videoView);
            mc.setAnchorView(this.videoView);
            this.videoView.setMediaController(mc);
            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    VideoPlayerActivity.this.videoView.start();
                }
            });
            DialogPrompt.show(this, R.style.Theme_AppCompat_Light_Dialog);
        }
        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow goes through onBackPressed, so it shows the ad as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
