/*
 * Exercises GifSharingActivity on a GIF saved as the morph screen leaves it: the GIF shown, the
 * upgrade panel and ads by tier, share targets, delete and the go-pro button. savedGif runs before
 * every test and calls deviceStorage first, so the GIF's folder, its media-store row and
 * FileProvider's roots all agree. The static helpers open, install, inMediaStore and deleteAsks
 * take the activity class or file as parameters rather than assuming this screen. Tier and
 * purchase state written through AppPreferences and BillingUtils persists between open calls
 * within a test, which the tier test relies on.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.android.providers.media.MediaProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.GifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GifSharingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File gif;

    /**
     * The storage of a phone: the public folders inside external storage (Robolectric keeps them
     * apart), FileProvider's roots read afresh for this test's folders, and the media store.
     */
    static void deviceStorage() throws Exception {
        // Pointing external storage at the root of the public directories puts folders such as
        // DCIM inside external storage, as on a phone.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // FileProvider keeps its parsed roots in a static cache, so an earlier test's roots would
        // otherwise be reused; clearing it makes the next lookup build them from the layout set
        // just above.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Registers the media provider under the real authority, so inserts and queries through
        // the content resolver reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** A saved two-frame GIF, registered in the media store, as MorphingActivity leaves it. */
    @Before
    public void savedGif() throws Exception {
        deviceStorage();
        // The GIF goes wherever findCameraDirectory points, the same folder the media-store row
        // and the share URI will name.
        gif = new File(FileUtils.findCameraDirectory(), "morph.gif");
        gif.getParentFile().mkdirs();
        GifEncoder encoder = new GifEncoder();
        // Two solid 48×32 frames of different colours follow; the gif test later expects
        // frameBitmap to be 48 wide.
        encoder.setDelay(100);
        encoder.start(new FileOutputStream(gif));
        for (int color : new int[]{0xffe0ac69, 0xff8d5524}) {
            Bitmap frame = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            encoder.addFrame(frame);
        }
        encoder.finish();
        ContentValues row = new ContentValues();
        // Only the file path is stored; inMediaStore later finds the row by this same path.
        row.put(MediaStore.Images.Media.DATA, gif.getPath());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /**
     * Starts the activity with the file's path in the videopath extra, then runs everything queued
     * on the main looper so posted work is done before the caller asserts.
     */
    static <T extends android.app.Activity> T open(Class<T> screen, File file) {
        T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("videopath", file.getPath())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Installs the app of packageName with a screen that takes shared files of the type. */
    static void install(String packageName, String type) throws Exception {
        // The share component's class name is the package name plus .Share.
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType(type);
        // The activity is registered before its filter, because the shadow package manager only
        // attaches filters to an activity it already knows.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(share);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    static boolean inMediaStore(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), null, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getPath()}, null)) {
            // True only for exactly one matching row: none means the row was removed, and a
            // duplicate row fails the check too.
            return c.getCount() == 1;
        }
    }

    /** Delete asks first: No keeps the file and the screen, Yes removes file and row and closes. */
    static void deleteAsks(android.app.Activity activity, File file) {
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        assertTrue(inMediaStore(file));
        assertFalse(activity.isFinishing());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion, toast and finish run before the file, row and finishing state
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(inMediaStore(file));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.share_activity_delete_dialog_delete_confirmation),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gifShowsWithItsFirstFrameAndTheUpgradePanelByTier() throws Exception {
        GifSharingActivity screen = open(GifSharingActivity.class, gif);
        ImageView shown = screen.findViewById(R.id.drawingView);
        // The GIF is decoded by Glide off the main thread. The loop waits up to 200 rounds of 20
        // ms, about 4 s, and idles the main looper each round to deliver the drawable.
        for (int i = 0; i < 200 && !(shown.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shown.getDrawable() instanceof GifDrawable);
        assertEquals(48, screen.frameBitmap.getWidth());
        // With no tier and nothing bought, the upgrade panel is hidden and the bottom ad shown.
        // Setting tier1 swaps them, and a purchase hides both; each state is checked on a freshly
        // opened screen.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_upgrade).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.adViewBottom).getVisibility());

        AppPreferences.setTier(app, "tier1");
        screen = open(GifSharingActivity.class, gif);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_upgrade).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.adViewBottom).getVisibility());

        BillingUtils.setPurchased(app, true);
        screen = open(GifSharingActivity.class, gif);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_upgrade).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.adViewBottom).getVisibility());
    }

    @Test
    public void shareTargetsShowOnlyForInstalledAppsAndSendTheFile() throws Exception {
        install("com.whatsapp", "image/*");
        GifSharingActivity screen = open(GifSharingActivity.class, gif);
        Toolbar toolbar = screen.findViewById(R.id.sticker_action_bar);
        assertTrue(toolbar.getMenu().findItem(R.id.share_whatsapp).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.share_facebook).isVisible());

        shadowOf(screen).clickMenuItem(R.id.share_all);
        // share_all must start a chooser wrapping an ACTION_SEND of type image/gif. Its stream is
        // a content URI under the app's FileProvider authority, not a raw file path.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/gif", shared.getType());
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.km.morph.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/morph.gif"));

        shadowOf(screen).clickMenuItem(R.id.share_whatsapp);
        // The single-app target puts that app's package on its intent instead of going through the
        // chooser.
        assertEquals("com.whatsapp", shadowOf(screen).getNextStartedActivity().getPackage());
    }

    @Test
    public void deleteAsksThenRemovesTheGif() {
        deleteAsks(open(GifSharingActivity.class, gif), gif);
    }

    @Test
    public void goProAsksTheStoreAndBuysNothing() {
        GifSharingActivity screen = open(GifSharingActivity.class, gif);
        screen.findViewById(R.id.button_go_pro).performClick();
        // Both the click and a direct call of the handler are made; the test expects only the
        // retry toast, no started screen and no purchase recorded.
        screen.onClickgoPro(screen.findViewById(R.id.button_go_pro));
        assertEquals(app.getString(R.string.retry_tobuy), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(BillingUtils.isPurchased(app));
    }
}
