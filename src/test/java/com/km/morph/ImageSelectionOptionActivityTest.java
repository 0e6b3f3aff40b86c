/*
 * Drives ImageSelectionOptionActivity, which picks the image for the first morph slot. It covers
 * the gallery, the camera, recent photos and downloadable face categories served by a LocalServer.
 * Each path ends in the cropper or a category image, and the test then checks the static results
 * on MorphHelper: sourceBitmap, sourceFrameIndex and the x1Points/y1Points arrays. Helpers start
 * or build the screens the activity launches and feed their results back through receiveResult.
 * Photos are small JPEGs written on the fly: two colours so a face is found, or one so none is.
 */
package com.km.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.cropperlibrary.CropperState;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.adapter.CategoryAdapter;
import com.km.morph.adapter.ImageAdapter;
import com.km.morph.utils.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectionOptionActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every test registers the media provider, so rows the test inserts and the screen's own
        // queries share one store.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // These statics outlive a single test, so they are cleared here; the cancel test then sets
        // them to its own marker values.
        MorphHelper.sourceBitmap = null;
        CropperState.croppedBitmap = null;
    }

    private ImageSelectionOptionActivity open() {
        // isFirstImage is set, and the tests read the first-slot results: getPickedPath1 and
        // x1Points/y1Points.
        Intent intent = new Intent(context, ImageSelectionOptionActivity.class).putExtra("isFirstImage", true);
        return Robolectric.buildActivity(ImageSelectionOptionActivity.class, intent).setup().get();
    }

    /** A photo of two colours (the face detector finds a face), or of one (it finds none). */
    private static void writePhoto(OutputStream out, boolean flat) {
        int[] pixels = new int[64 * 64];
        for (int i = 0; i < pixels.length; i++) {
            // i % 64 is the column, so the left 32 columns are red and the right 32 blue; flat
            // makes all 64 red.
            pixels[i] = flat || i % 64 < 32 ? Color.RED : Color.BLUE;
        }
        Bitmap.createBitmap(pixels, 64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    private static File photo(String name, boolean flat) throws IOException {
        // Names may contain folders, such as DCIM/face.jpg, which are created under external
        // storage as needed.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            writePhoto(out, flat);
        }
        return file;
    }

    private File inMediaStore(File file, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        // The recent-photos test relies on a higher DATE_ADDED meaning a newer image.
        values.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Runs the cropper that the screen started, presses Done or Cancel, hands its result back. */
    private static Intent crop(ImageSelectionOptionActivity screen, boolean done) {
        // The screen must have started CropperLibMainActivity for result with request code 150.
        // The cropper is then built from that same intent, so its Done or Cancel result comes from
        // its own code.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CropperLibMainActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(150, request.requestCode);
        CropperLibMainActivity cropper = Robolectric.buildActivity(CropperLibMainActivity.class, request.intent).setup().get();
        cropper.findViewById(done ? R.id.cropper_done : R.id.cropper_cancel).performClick();
        // receiveResult hands the cropper's result code and data to the screen as if the cropper
        // had just closed.
        shadowOf(screen).receiveResult(request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        return request.intent;
    }

    /** Hands the gallery's answer (the picked path) for the screen's gallery request back. */
    private static void galleryPicks(ImageSelectionOptionActivity screen, File file) {
        screen.onClickGallery(null);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Answers the gallery request with RESULT_OK and the picked path in the path extra,
        // without building the gallery screen.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
    }

    private static RecyclerView grid(Activity screen) {
        RecyclerView grid = screen.findViewById(R.id.recycler_view_preloaded_image);
        // A RecyclerView binds no view holders until it is measured and laid out, so a 480×1600
        // pass is forced. Without it, findViewHolderForAdapterPosition would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        return grid;
    }

    private static View cell(Activity screen, int position, int id) {
        // Lays the grid out again on each call, so cells are found even after the adapter has been
        // swapped.
        return grid(screen).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void galleryPhotoIsCroppedAndItsFaceFillsTheSlot() throws Exception {
        // The face photo is the only media row, so it is position 0 in the gallery grid.
        File face = inMediaStore(photo("DCIM/face.jpg", false), 100);
        ImageSelectionOptionActivity screen = open();
        screen.onClickGallery(null);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The real gallery screen is built from the screen's request, and its toolbar title must
        // be select_photo.
        GalleryTabActivity gallery = Robolectric.buildActivity(GalleryTabActivity.class, request).setup().get();
        assertEquals(context.getString(R.string.select_photo),
                ((Toolbar) gallery.findViewById(R.id.gallery_toolbar)).getTitle().toString());
        ((GridView) gallery.findViewById(R.id.gallery_grid)).performItemClick(null, 0, 0);
        shadowOf(screen).receiveResult(request, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(face.getPath(), AppPreferences.getPickedPath1(context));

        // The cropper must receive the picked file as a file URI.
        assertEquals(Uri.fromFile(face), crop(screen, true).getData());
        ScreenSteps.idleUntil(screen::isFinishing);
        assertTrue(screen.isFinishing());
        // After Done the face is found and the slot filled: a 480×480 source, sourceFrameIndex -1,
        // point 40 inside the image, and point 85 at 479,479, the last pixel of the 480 square.
        assertEquals(480, MorphHelper.sourceBitmap.getWidth());
        assertEquals(480, MorphHelper.sourceBitmap.getHeight());
        assertEquals(-1, MorphHelper.sourceFrameIndex);
        assertTrue(MorphHelper.x1Points[40] > 0 && MorphHelper.y1Points[40] > 0);
        assertEquals(479, MorphHelper.x1Points[85]);
        assertEquals(479, MorphHelper.y1Points[85]);
    }

    @Test
    public void cameraPhotoGoesToTheCropper() throws Exception {
        // Registers a camera app that answers ACTION_IMAGE_CAPTURE; the DEFAULT category is needed
        // for an implicit start to resolve to it.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        packages.addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, capture);
        ImageSelectionOptionActivity screen = open();

        screen.onClickCamera(null);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        // The photo is written to the EXTRA_OUTPUT URI the screen chose. The result carries no
        // data, so the screen has to find the shot through its own URI.
        try (OutputStream out = context.getContentResolver().openOutputStream(
                request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            writePhoto(out, false);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);

        Intent cropRequest = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The cropper then gets a file URI for that same shot, now non-empty, and its path becomes
        // picked path 1.
        File shot = new File(cropRequest.getData().getPath());
        assertTrue(shot.length() > 0);
        assertEquals(shot.getPath(), AppPreferences.getPickedPath1(context));
    }

    @Test
    public void recentPhotosShowTheTenNewestImagesWithoutGifsOrVideos() throws Exception {
        File newest = null;
        // Twelve photos get dateAdded 100 to 111, and the last, r11, is kept as the newest. The
        // GIF and MP4 rows are newer still, at 200 and 201, but must be skipped, so the ten slots
        // hold r11 down to r2.
        for (int i = 0; i < 12; i++) {
            newest = inMediaStore(photo("r" + i + ".jpg", false), 100 + i);
        }
        inMediaStore(photo("clip.gif", false), 200);
        inMediaStore(photo("clip.mp4", false), 201);
        ImageSelectionOptionActivity screen = open();
        View tenth = screen.findViewById(R.id.iv_recent_gallery_10);
        // A click listener on the tenth slot shows that ten images were loaded.
        ScreenSteps.idleUntil(tenth::hasOnClickListeners);
        assertTrue(tenth.hasOnClickListeners());

        screen.findViewById(R.id.iv_recent_gallery_1).performClick();
        // Tapping slot 1 must start a screen for result with the newest photo's URI.
        assertEquals(Uri.fromFile(newest), shadowOf(screen).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void cancelledCropLeavesTheSlotAndABlankImageHasNoFace() throws Exception {
        // An 8×8 bitmap and the current x1Points array act as markers: after Cancel the very same
        // objects must still be in place.
        Bitmap before = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        MorphHelper.sourceBitmap = before;
        int[] points = MorphHelper.x1Points;
        ImageSelectionOptionActivity screen = open();
        File blank = photo("blank.jpg", true);

        galleryPicks(screen, blank);
        crop(screen, false);
        assertSame(before, MorphHelper.sourceBitmap);
        assertSame(points, MorphHelper.x1Points);
        assertFalse(screen.isFinishing());

        // This time the flat photo is cropped with Done. No face is found, so the toast shows,
        // sourceBitmap is left null and the screen stays open.
        galleryPicks(screen, blank);
        crop(screen, true);
        String noFace = context.getString(R.string.face_not_detected_toast);
        ScreenSteps.idleUntil(() -> noFace.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(noFace, ShadowToast.getTextOfLatestToast());
        assertNull(MorphHelper.sourceBitmap);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pickedPathsRotateThroughThreeSlots() {
        ImageSelectionOptionActivity screen = open();
        // The first three picks fill the empty slots in order. A fourth goes into slot 1, shifts a
        // and b down, and drops c from slot 3.
        for (String path : new String[]{"/a.jpg", "/b.jpg", "/c.jpg"}) {
            galleryPicks(screen, new File(path));
        }
        assertEquals("/a.jpg", AppPreferences.getPickedPath1(context));
        assertEquals("/b.jpg", AppPreferences.getPickedPath2(context));
        assertEquals("/c.jpg", AppPreferences.getPickedPath3(context));
        galleryPicks(screen, new File("/d.jpg"));
        assertEquals("/d.jpg", AppPreferences.getPickedPath1(context));
        assertEquals("/a.jpg", AppPreferences.getPickedPath2(context));
        assertEquals("/b.jpg", AppPreferences.getPickedPath3(context));
    }

    /**
     * Face points for clown_1 and clown_2 as JSON, built once for the class.
     */
    private static final String FACES_JSON = faces();

    /**
     * Builds a Face array of objects holding name, x and y. Face f gets 89 points with x = i*f and
     * y = i+f for i from 0 to 88. So clown_2 starts at x 0, 2, 4 and ends with y 88+2 = 90, the
     * values the paid-category test checks.
     */
    private static String faces() {
        StringBuilder json = new StringBuilder("{\"Face\":[");
        for (int f = 1; f <= 2; f++) {
            StringBuilder xs = new StringBuilder(), ys = new StringBuilder();
            for (int i = 0; i < 89; i++) {
                xs.append(i == 0 ? "" : ",").append(i * f);
                ys.append(i == 0 ? "" : ",").append(i + f);
            }
            json.append(f == 1 ? "" : ",").append("{\"name\":\"clown_").append(f).append("\",\"x\":[")
                    .append(xs).append("],\"y\":[").append(ys).append("]}");
        }
        return json.append("]}").toString();
    }

    /** A category's zip as the server serves it: folder/face JPEGs, and faces.txt if asked. */
    private static void categoryZip(File zip, String folder, String text) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"clown_1.jpg", "clown_2.jpg"}) {
                // Entries sit under the folder name, as folder/clown_1.jpg and folder/clown_2.jpg,
                // and each holds the two-colour photo.
                out.putNextEntry(new ZipEntry(folder + "/" + name));
                writePhoto(out, false);
            }
            // A null text leaves faces.txt out of the zip, the case the Ghosts zip covers.
            if (text != null) {
                out.putNextEntry(new ZipEntry(folder + "/faces.txt"));
                out.write(text.getBytes("UTF-8"));
            }
        }
    }

    @Test
    public void paidCategoryDownloadsOnceAndATapSetsItsFaceWithItsPoints() throws Exception {
        // Marked as bought, so the pro badge is hidden and categories can be downloaded.
        BillingUtils.setPurchased(context, true);
        File root = tmp.newFolder();
        // Served as faces/Clowns.zip from a fresh temporary folder; the test relies on category
        // cell 1 being fetched from it.
        categoryZip(new File(root, "faces/Clowns.zip"), "Clowns", FACES_JSON);
        LocalServer server = new LocalServer(root, LocalServer.PORT).start();
        try {
            ImageSelectionOptionActivity screen = open();
            assertEquals(View.VISIBLE, cell(screen, 1, R.id.ic_download).getVisibility());
            assertEquals(View.GONE, cell(screen, 1, R.id.pro_ic).getVisibility());
            cell(screen, 1, R.id.imageview_style1).performClick();
            RecyclerView grid = screen.findViewById(R.id.recycler_view_preloaded_image);
            // Once the zip is fetched, the grid swaps to an ImageAdapter holding its two images.
            ScreenSteps.idleUntil(() -> grid.getAdapter() instanceof ImageAdapter);
            assertEquals(2, grid.getAdapter().getItemCount());

            // Back from the images returns to the categories, where cell 1 no longer shows the
            // download icon; a second Back closes the screen.
            screen.onBackPressed();
            assertTrue(grid.getAdapter() instanceof CategoryAdapter);
            assertEquals(View.GONE, cell(screen, 1, R.id.ic_download).getVisibility());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        } finally {
            server.stop();
        }
        // The server is stopped, yet a new screen opens the saved category. The second tap picks
        // clown_2 at image position 1, with points x = 2i and y = i+2: 0, 2, 4 at the start and 90
        // at index 88.
        ImageSelectionOptionActivity again = open();
        cell(again, 1, R.id.imageview_style1).performClick();
        cell(again, 1, R.id.imageview_style1).performClick();
        assertTrue(again.isFinishing());
        assertEquals(64, MorphHelper.sourceBitmap.getWidth());
        assertArrayEquals(new int[]{0, 2, 4}, java.util.Arrays.copyOf(MorphHelper.x1Points, 3));
        assertEquals(90, MorphHelper.y1Points[88]);
    }

    @Test
    public void failedDownloadNoNetworkAndAZipWithoutFacesFile() throws Exception {
        BillingUtils.setPurchased(context, true);
        File root = tmp.newFolder();
        // Only this zip is served. The test expects cell 2's download to fail and cell 3's to
        // succeed from this zip.
        categoryZip(new File(root, "faces/Ghosts.zip"), "Ghosts", null);
        LocalServer server = new LocalServer(root, LocalServer.PORT).start();
        try {
            ImageSelectionOptionActivity screen = open();
            RecyclerView grid = screen.findViewById(R.id.recycler_view_preloaded_image);
            String failed = context.getString(R.string.error_downloading);
            cell(screen, 2, R.id.imageview_style1).performClick();
            // After the failure the grid stays on the categories, and cell 2 still offers the
            // download.
            ScreenSteps.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(failed, ShadowToast.getTextOfLatestToast());
            assertTrue(grid.getAdapter() instanceof CategoryAdapter);
            assertEquals(View.VISIBLE, cell(screen, 2, R.id.ic_download).getVisibility());

            cell(screen, 3, R.id.imageview_style1).performClick();
            ScreenSteps.idleUntil(() -> grid.getAdapter() instanceof ImageAdapter);
            assertEquals(2, grid.getAdapter().getItemCount());
            // Even without faces.txt an image can be picked, and the screen closes with the
            // 64-pixel photo as its source.
            cell(screen, 0, R.id.imageview_style1).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(64, MorphHelper.sourceBitmap.getWidth());
        } finally {
            server.stop();
        }
        ImageSelectionOptionActivity offline = open();
        // With no active network, tapping cell 4 must end at the check-connection toast, while
        // cell 0 still opens its images.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cell(offline, 4, R.id.imageview_style1).performClick();
        String noNetwork = context.getString(R.string.text_check_internet_connection);
        ScreenSteps.idleUntil(() -> noNetwork.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(noNetwork, ShadowToast.getTextOfLatestToast());
        cell(offline, 0, R.id.imageview_style1).performClick();
        assertTrue(grid(offline).getAdapter() instanceof ImageAdapter);
    }
}
