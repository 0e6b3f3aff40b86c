/*
 * Drives MainScreen through Robolectric and checks where each drawer item, tap and lifecycle step
 * leads. Each test builds its own screen and reads the intents it fires from the shadow's
 * started-activity queue. That queue is consumed as it is read, so the order of the checks
 * matters. Shared state lives in two places: the launch count in AppPreferences, which decides
 * whether the purchase screen opens on its own, and the static bitmaps in MorphHelper, which feed
 * the previews. Both are reset around every test.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.km.morph.inapppurchase.IAPScreen;
import com.km.morph.utils.AppPreferences;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void secondLaunch() {
        // With a count of 1, unlike the count of 3 in the last test, MainScreen opens no purchase
        // screen by itself. The first queued intent is therefore the one the test caused.
        AppPreferences.setLaunchCount(app, 1);
    }

    @After
    public void noPhotos() {
        // Static fields outlive a single test, so clearing them stops chosen photos from leaking
        // into the next test's previews.
        MorphHelper.sourceBitmap = null;
        MorphHelper.targetBitmap = null;
    }

    private static MainScreen start() {
        return Robolectric.buildActivity(MainScreen.class).setup().get();
    }

    private static Intent clickItem(MainScreen screen, int itemId) {
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Robolectric draws no frames: move the drawer's slide on as each drawn frame would. */
    private static void drawFrames(DrawerLayout drawer) {
        // Sixty steps of 16 ms come to about 960 ms of simulated time. computeScroll advances the
        // drawer's settling animation at each step, so the drawer ends fully open or fully closed.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void theDrawerOpensFromTheToolbarAndClosesOnBack() {
        MainScreen screen = start();
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's navigation button is an ImageButton child. Clicking every ImageButton
            // reaches it without needing its id.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        drawFrames(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // With the drawer open, back closes the drawer. The following asserts show the activity is
        // not finished.
        screen.onBackPressed();
        drawFrames(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void thePhotoItemsOpenThePickerForTheirSlot() {
        // With write access already granted, the photo items go straight to the picker instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainScreen screen = start();

        Intent first = clickItem(screen, R.id.nav_firstphoto);
        assertEquals(ImageSelectionOptionActivity.class.getName(), first.getComponent().getClassName());
        // Both slots open the same picker, and only the boolean extra tells it which photo to
        // replace.
        assertTrue(first.getBooleanExtra("isFirstImage", false));
        Intent second = clickItem(screen, R.id.nav_secondphoto);
        assertEquals(ImageSelectionOptionActivity.class.getName(), second.getComponent().getClassName());
        assertTrue(second.getBooleanExtra("isSecondImage", false));
    }

    @Test
    public void refusedStoragePermissionShowsTheSnackbarInsteadOfThePicker() {
        MainScreen screen = start();
        // No permission is granted in this test, so tapping the first preview triggers a request
        // for WRITE_EXTERNAL_STORAGE.
        screen.findViewById(R.id.addPhoto1).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Feeds a denial back through the same callback the system would use.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a permission request as a started activity with this action. Once
        // that entry is consumed, the queue is empty, proving the picker never opened.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        assertNull(shadowOf(screen).getNextStartedActivity());
        TextView message = screen.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(screen.getString(R.string.permissions_not_granted_rw), message.getText().toString());
    }

    @Test
    public void shareOpensTheChooserAndTheLinksOpenTheirPages() {
        MainScreen screen = start();

        Intent chooser = clickItem(screen, R.id.nav_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, so the text has to be read from
        // that inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.km.morph&"));
        assertEquals("https://www.photo-app.example/privacy1android.html", clickItem(screen, R.id.nav_privacy_policy).getDataString());
        assertTrue(clickItem(screen, R.id.nav_unsubscribe).getDataString().startsWith("https://support.google.com/googleplay/"));
        // The terms link is a view on the screen itself rather than a drawer item, so it is
        // clicked directly.
        screen.findViewById(R.id.txt_terms).performClick();
        assertEquals("https://www.photo-app.example/iosterms.html", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsAndShopOpenTheirScreens() {
        MainScreen screen = start();

        assertEquals(SettingsActivity.class.getName(), clickItem(screen, R.id.nav_setting).getComponent().getClassName());
        ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_shop, 0);
        // The shop is started for a result, so it is read from the for-result record, which also
        // carries the request code.
        ShadowActivity.IntentForResult shop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(IAPScreen.class.getName(), shop.intent.getComponent().getClassName());
        assertEquals(104, shop.requestCode);
    }

    @Test
    public void thePreviewsShowTheChosenPhotosAndTheMorphButtonOpensMorphing() {
        // The controller is kept so the test can drive pause, resume and recreate on this same
        // screen.
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class).setup();
        MainScreen screen = controller.get();
        ImageView first = screen.findViewById(R.id.addPhoto1);
        View morph = screen.findViewById(R.id.btnStartMorphing);
        // Before any photo is chosen, the preview shows the add icon and the morph button stays
        // hidden.
        assertEquals(R.drawable.add_icon, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, morph.getVisibility());

        MorphHelper.sourceBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        MorphHelper.targetBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The previews only change after pause and resume, which shows the screen re-reads the
        // static bitmaps when it resumes.
        controller.pause().resume();
        assertSame(MorphHelper.sourceBitmap, ((BitmapDrawable) first.getDrawable()).getBitmap());
        assertSame(MorphHelper.targetBitmap, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.addPhoto2)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, morph.getVisibility());
        morph.performClick();
        assertEquals(MorphingActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // A rotation keeps the photos for the new screen.
        Bitmap source = MorphHelper.sourceBitmap;
        // recreate destroys the screen and builds a new one. Checking the bitmap afterwards shows
        // the teardown neither replaces nor recycles the shared photos.
        controller.recreate();
        assertSame(source, MorphHelper.sourceBitmap);
        assertFalse(source.isRecycled());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btnStartMorphing).getVisibility());
    }

    @Test
    public void everyThirdLaunchCountedByTheSplashOpensThePurchaseOptions() {
        // Launch 3 starts from a count of 2 and launch 4 from a count of 3. The splash moves the
        // count on, as the licence test shows it going from 0 to 1. Only the count of 3 makes
        // MainScreen open the purchase options.
        for (int launch = 3; launch <= 4; launch++) {
            AppPreferences.setLaunchCount(app, launch - 1);
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // The intent the splash started is replayed to build MainScreen, so the screen sees
            // whatever the splash put into it.
            MainScreen screen = Robolectric.buildActivity(MainScreen.class, shadowOf(splash).getNextStartedActivity()).setup().get();

            Intent options = shadowOf(screen).getNextStartedActivity();
            if (launch == 3) {
                assertEquals(IAPScreen.class.getName(), options.getComponent().getClassName());
            } else {
                assertNull(options);
            }
        }
    }
}
