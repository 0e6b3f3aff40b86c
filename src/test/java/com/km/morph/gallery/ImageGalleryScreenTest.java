/*
 * Drives ImageGalleryScreen under Robolectric through each way it hands back an image: built-in
 * face categories, a premium category, the app's recent images, and gallery, camera and web-search
 * imports. The premium category needs a purchase and is fetched as a zip from a LocalServer. Every
 * test opens the screen as the first-image picker and taps rows through ScreenSteps.clickRow. It
 * then checks either the activity the screen started or the result intent it set. Imports are
 * checked by counting files in StoragePaths' imageDir. FileProvider's static cache is emptied
 * before each test so its paths match that test's folders.
 */
package com.km.morph.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.km.morph.ScreenSteps.clickRow;
import static com.km.morph.ScreenSteps.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.MorphHelper;
import com.km.morph.R;
import com.km.morph.imagesearch.FlickerSearchActivity;
import com.km.morph.inapppurchase.IAPScreen;
import com.km.morph.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ImageGalleryScreenTest {

    /**
     * The Robolectric application, used to build intents and to reach preferences, storage paths
     * and the package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * New for each test; LocalServer serves its root, so files placed under it are what the screen
     * downloads.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    /** FileProvider keeps the folders of the first test that used it; each test has new ones. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // The field is private and static, so it is read by reflection with a null receiver.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Every test opens the screen with "isFirstImage" set; setup() runs it through create, start
     * and resume, so its lists are populated on return.
     */
    private ImageGalleryScreen open() {
        Intent intent = new Intent(app, ImageGalleryScreen.class).putExtra("isFirstImage", true);
        return Robolectric.buildActivity(ImageGalleryScreen.class, intent).setup().get();
    }

    private static void idleUntilFinishing(Activity screen) throws InterruptedException {
        // idleUntil keeps idling until the screen finishes; the assert below makes the test fail
        // if idling stops without that.
        idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
    }

    /**
     * The same four bytes are written for every test image; the tests check only that files exist
     * and what they are named, never their pixels.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 1};

    /**
     * Writes the bytes to dir/name, replacing any file there, and returns that file.
     */
    private static File image(File dir, String name) throws IOException {
        return Files.write(new File(dir, name).toPath(), JPEG).toFile();
    }

    @Test
    public void premiumCategoryAsksForPurchaseThenDownloadsWhenPaid() throws Exception {
        ImageGalleryScreen screen = open();
        // Row 1 of the category list is the premium one; while unpaid, tapping it starts IAPScreen
        // for a result instead of opening the category.
        clickRow(screen, R.id.recycler_view_preloaded_image, 1, R.id.imageview_style1);
        assertEquals(IAPScreen.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Builds faces/Clowns.zip under the served root with one image and a faces.txt in the JSON
        // shape FaceJsonParser reads; its points 5,6,7 and 8,9,10 are what the end of the test
        // expects to see in MorphHelper.
        File faces = served.newFolder("faces");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(faces, "Clowns.zip")))) {
            zip.putNextEntry(new ZipEntry("Clowns/clown1.jpg"));
            zip.write(JPEG);
            zip.putNextEntry(new ZipEntry("Clowns/faces.txt"));
            zip.write("{\"Face\":[{\"name\":\"clown1\",\"x\":[5,6,7],\"y\":[8,9,10]}]}".getBytes());
        }
        // Once the purchase flag is set and the server is up, the same tap downloads the category
        // instead of asking to buy.
        BillingUtils.setPurchased(app, true);
        LocalServer server = new LocalServer(served.getRoot(), LocalServer.PORT).start();
        try {
            screen = open();
            clickRow(screen, R.id.recycler_view_preloaded_image, 1, R.id.imageview_style1);
            RecyclerView grid = screen.findViewById(R.id.recycler_view_preloaded_image);
            // The grid is replaced by the category's contents once the download finishes: one
            // image, clown1. The server is stopped in finally even if this wait fails.
            idleUntil(() -> grid.getAdapter().getItemCount() == 1);
        } finally {
            server.stop();
        }
        // Back goes to the categories, and once more leaves; the downloaded category opens again.
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The server is down by now, so opening the category again shows it was kept locally; row
        // 0 is clown1, and picking it loads its face points into MorphHelper.
        screen = open();
        clickRow(screen, R.id.recycler_view_preloaded_image, 1, R.id.imageview_style1);
        clickRow(screen, R.id.recycler_view_preloaded_image, 0, R.id.imageview_style1);
        // A preset face is returned with "isFromPredefined" true rather than as an image URI.
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("isFromPredefined", false));
        assertArrayEquals(new int[]{5, 6, 7}, MorphHelper.x1Points);
        assertArrayEquals(new int[]{8, 9, 10}, MorphHelper.y1Points);
    }

    @Test
    public void backFromTheBuiltInFacesGoesToTheCategoriesThenLeaves() {
        ImageGalleryScreen screen = open();
        // Row 0 opens the built-in faces; the first back restores the category list of five rows
        // instead of leaving.
        clickRow(screen, R.id.recycler_view_preloaded_image, 0, R.id.imageview_style1);
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler_view_preloaded_image)).getAdapter().getItemCount());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void recentImageOfTheAppGoesBack() throws Exception {
        // Written into the app's own image folder before the screen opens, so it is listed as a
        // recent photo.
        File recent = image(new File(StoragePaths.getInstance(app).imageDir), "IMG_1.jpg");
        ImageGalleryScreen screen = open();
        clickRow(screen, R.id.recycler_recent_photo, 0, R.id.iv_recent_photo);
        // The recent image is returned by URI, whose last segment is the file name.
        assertEquals(recent.getName(), shadowOf(screen).getResultIntent().getData().getLastPathSegment());
    }

    /** Gallery, camera (host apps, answered here) and web search: each image comes back copied. */
    @Test
    public void importedImagesGoBackAsCopiesInTheAppFolder() throws Exception {
        // Registers the media provider under the MediaStore authority so content URIs there
        // resolve in the test.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // One fake host app answers both image picking and image capture, so the screen finds an
        // activity to start for each button.
        ResolveInfo host = new ResolveInfo();
        host.activityInfo = new ActivityInfo();
        host.activityInfo.packageName = host.activityInfo.name = "host.app";
        ShadowPackageManager apps = shadowOf(app.getPackageManager());
        apps.addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), host);
        apps.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), host);
        // The picked file lives in the cache folder, outside imageDir, so each new file in
        // imageDir shows the screen made its own copy.
        File picked = image(app.getCacheDir(), "picked.jpg");
        File imageDir = new File(StoragePaths.getInstance(app).imageDir);

        ImageGalleryScreen screen = open();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.btn_gallery).performClick();
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // The gallery answers with a file URI. The screen copies that file into imageDir and
        // finishes, and its result names the copy, not the original.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idleUntilFinishing(screen);
        assertEquals(1, imageDir.list().length);
        assertEquals(imageDir.list()[0], shadow.getResultIntent().getData().getLastPathSegment());

        screen = open();
        shadow = shadowOf(screen);
        screen.findViewById(R.id.btn_camera).performClick();
        request = shadow.getNextStartedActivityForResult().intent;
        // The screen supplies the URI the camera should write to; the test writes the bytes there
        // itself, then answers with no data, as camera apps do.
        Uri shot = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(shot)) {
            out.write(JPEG);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, null);
        idleUntilFinishing(screen);
        assertEquals(2, imageDir.list().length);

        screen = open();
        shadow = shadowOf(screen);
        // The search panel starts FlickerSearchActivity with a search type. Its answer carries a
        // "path" extra, and that file is copied in as the third image.
        screen.findViewById(R.id.ll_search_panel).performClick();
        request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FlickerSearchActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(request.hasExtra(FlickerSearchActivity.EXTRA_SEARCH_TYPE));
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("path", picked.getPath()));
        idleUntilFinishing(screen);
        assertEquals(3, imageDir.list().length);
    }
}
