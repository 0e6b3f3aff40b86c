/*
 * Robolectric tests of VideoShareScreen. open() launches it with a media content URI as data and a
 * file path as the "data" extra, then runs the main looper so the work it posts is done. The tests
 * cover looped playback and sharing to installed apps, and the ad panel chosen by tier and hidden
 * when paid. They also cover the offer links and billing buttons with no store, cleanup of the
 * screen's broadcast receiver on destroy, and the home action clearing MorphHelper's state.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoShareScreenTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The screen plays and shares this content URI, not the file path in the "data" extra.
     */
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media/1");

    private VideoShareScreen open() {
        Intent intent = new Intent(app, VideoShareScreen.class)
                .setData(VIDEO).putExtra("data", "/sdcard/DCIM/Morph/a.mp4");
        VideoShareScreen screen = Robolectric.buildActivity(VideoShareScreen.class, intent).setup().get();
        // Runs the setup work the screen posts during creation, so its views are in their final
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void loopsTheVideoAndSharesItWithInstalledApps() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Only WhatsApp is installed, so its share item shows and Facebook's stays hidden.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        VideoShareScreen screen = open();

        ShadowVideoView video = shadowOf(screen.videoView);
        assertEquals(VIDEO.toString(), video.getVideoURIString());
        // A completion listener must be set, the hook the screen uses to loop.
        assertNotNull(video.getOnCompletionListener());

        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar_video_share)).getMenu();
        assertTrue(menu.findItem(R.id.share_whatsapp).isVisible());
        assertFalse(menu.findItem(R.id.share_facebook).isVisible());

        shadowOf(screen).clickMenuItem(R.id.share_whatsapp);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The share intent carries the same content URI the screen plays.
        assertEquals(VIDEO, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void bannerOrOfferByTierAndNoneWhenPaid() {
        // Each open() builds a new screen that reads the tier at creation: tier2 shows the banner
        // container, tier1 the offer space, and a paid user hides the whole panel.
        AppPreferences.setTier(app, "tier2");
        VideoShareScreen screen = open();
        assertEquals(View.VISIBLE, screen.adContainer.getVisibility());
        assertEquals(View.GONE, screen.iapSpace.getVisibility());

        AppPreferences.setTier(app, "tier1");
        screen = open();
        assertEquals(View.GONE, screen.adContainer.getVisibility());
        assertEquals(View.VISIBLE, screen.iapSpace.getVisibility());

        BillingUtils.setPurchased(app, true);
        assertEquals(View.GONE, open().adPanel.getVisibility());
    }

    @Test
    public void offerLinksAndBillingWithoutTheStore() {
        VideoShareScreen screen = open();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.tv_privacy).performClick();
        // The privacy and terms links open URLs containing those words.
        assertTrue(shadow.getNextStartedActivity().getData().toString().contains("privacy"));
        screen.findViewById(R.id.tv_terms).performClick();
        assertTrue(shadow.getNextStartedActivity().getData().toString().contains("terms"));
        screen.findViewById(R.id.tv_restore).performClick();
        // Restore and free trial reach billing, which here starts nothing and buys nothing.
        screen.findViewById(R.id.btn_free_trial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());
        assertFalse(BillingUtils.isPurchased(screen));
        // Leaving the screen ends its billing connection and the receiver that it registered.
        ActivityController<VideoShareScreen> left = Robolectric.buildActivity(VideoShareScreen.class,
                new Intent(app, VideoShareScreen.class).setData(VIDEO)).setup();
        // Receivers are counted after the second screen is set up, so destroying it must remove
        // exactly the one it registered.
        int receivers = shadowOf(screen.getApplication()).getRegisteredReceivers().size();
        left.destroy();
        assertEquals(receivers - 1, shadowOf(screen.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void homeClearsTheMorphAndRestartsMainScreen() {
        // Non-null morph state, so the home action can be seen clearing it.
        MorphHelper.sourceBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        MorphHelper.x1Points = new int[89];
        VideoShareScreen screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_home);
        assertNull(MorphHelper.sourceBitmap);
        assertNull(MorphHelper.x1Points);
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), home.getComponent().getClassName());
        // MainScreen is started with FLAG_ACTIVITY_CLEAR_TASK, so earlier screens are dropped from
        // the task.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
