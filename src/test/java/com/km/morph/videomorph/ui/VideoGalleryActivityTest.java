/*
 * Tests VideoGalleryActivity under Robolectric and supplies helpers that PhotoToVideoScreenTest
 * reuses. The gallery loads a JSON catalog of video templates from the cached file in catalogDir,
 * else from a LocalServer on LocalServer.PORT (keeping a cached copy), else from the bundled
 * asset. Tapping a template then opens the purchase screen, returns an unpacked template at once,
 * or downloads and unzips it first, returning it under the extra "data". Loading and downloading
 * run in the background (downloadTask is an AsyncTask), so the helpers poll with idleUntil rather
 * than idling once.
 */
package com.km.morph.videomorph.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.R;
import com.km.morph.inapppurchase.IAPScreen;
import com.km.morph.storage.StoragePaths;
import com.morphlib.core.model.VideoTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoGalleryActivityTest {

    /**
     * One file name serves for the bundled asset, for morphvideos/ in a served directory and for
     * the cached copy in catalogDir.
     */
    static final String CATALOG = "morphvideos-catalog.json";

    /**
     * Polls at most 500 times with a 20 ms sleep, about 10 seconds, idling the main looper each
     * time so results posted from background work get delivered; on timeout it returns quietly and
     * leaves the check to the caller's assertions.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens the gallery and waits for its catalog. */
    static VideoGalleryActivity open() throws InterruptedException {
        VideoGalleryActivity gallery = Robolectric.buildActivity(VideoGalleryActivity.class).setup().get();
        // progressPanel going GONE is taken as the sign that the catalog has loaded.
        idleUntil(() -> gallery.progressPanel.getVisibility() == View.GONE);
        return gallery;
    }

    static void click(VideoGalleryActivity gallery, int position) {
        RecyclerView grid = gallery.videoList;
        // Exact 480x1600 specs give the grid a real size so it binds children before the click; an
        // unbound position would make the view-holder lookup return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 1600);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The shipped catalog with its first template renamed (and paid, when asked). */
    static String catalog(VideoGalleryActivity any, String name, boolean paid) throws IOException {
        // replaceFirst depends on the asset's exact text, the first "Smile" and the first "paid":
        // false with one space; if those differ, the catalog comes back unchanged.
        String json = new String(any.getAssets().open(CATALOG).readAllBytes(), StandardCharsets.UTF_8);
        return json.replaceFirst("\"Smile\"", "\"" + name + "\"")
                .replaceFirst("\"paid\": false", "\"paid\": " + paid);
    }

    static File cachedCatalog(VideoGalleryActivity any) {
        return new File(StoragePaths.getInstance(any).catalogDir, CATALOG);
    }

    @Test
    public void catalogComesFromTheCacheElseTheServerElseTheAssets() throws Exception {
        VideoGalleryActivity gallery = open();
        assertEquals("Smile", gallery.videos.get(0).getName());
        // With no cache and no server the two-template asset catalog is used, and it is not
        // written to the cache.
        assertEquals(2, gallery.videoList.getAdapter().getItemCount());
        assertFalse(cachedCatalog(gallery).exists());

        File served = Files.createTempDirectory("served").toFile();
        new File(served, "morphvideos").mkdirs();
        Files.write(new File(served, "morphvideos/" + CATALOG).toPath(),
                catalog(gallery, "Served", false).getBytes(StandardCharsets.UTF_8));
        LocalServer server = new LocalServer(served, LocalServer.PORT).start();
        try {
            assertEquals("Served", open().videos.get(0).getName());
        } finally {
            // Stopping in finally frees LocalServer.PORT for the other tests even when the
            // assertion fails.
            server.stop();
        }
        // A catalog fetched from the server is left in the cache, and the next open prefers that
        // cache with no server running.
        assertTrue(cachedCatalog(gallery).exists());

        Files.write(cachedCatalog(gallery).toPath(), catalog(gallery, "Cached", false).getBytes(StandardCharsets.UTF_8));
        assertEquals("Cached", open().videos.get(0).getName());
    }

    @Test
    public void paidTemplateOpensThePurchaseOptionsWhenUnpaid() throws Exception {
        VideoGalleryActivity first = open();
        Files.write(cachedCatalog(first).toPath(), catalog(first, "Paid", true).getBytes(StandardCharsets.UTF_8));
        VideoGalleryActivity gallery = open();
        click(gallery, 0);
        assertEquals(IAPScreen.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        // An unpaid tap opens IAPScreen and starts no download; once BillingUtils marks the
        // purchase, the same tap goes on and the gallery finishes.
        assertNull(gallery.downloadTask);
        assertFalse(gallery.isFinishing());

        BillingUtils.setPurchased(gallery, true);
        click(gallery, 0);
        idleUntil(gallery::isFinishing);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void localTemplateUnzipsFromTheAssetsThenReturnsAtOnce() throws Exception {
        VideoGalleryActivity gallery = open();
        click(gallery, 0);
        idleUntil(gallery::isFinishing);
        VideoTemplate template = (VideoTemplate) shadowOf(gallery).getResultIntent().getSerializableExtra("data");
        assertEquals("smile", template.getFolderName());
        File dir = StoragePaths.getTemplateDir(gallery, "smile");
        assertTrue(new File(dir, template.getVideoFile()).isFile());
        assertTrue(new File(dir, template.getLandmarksFile()).isFile());
        assertTrue(new File(dir, template.getAudioName()).isFile());
        assertEquals(10, new File(dir, template.getSubFolder()).list().length);

        VideoGalleryActivity again = open();
        click(again, 0);
        // Already unpacked, the template is returned at once: the gallery is finishing right after
        // the click, without idling and without a download task.
        assertTrue(again.isFinishing());
        assertNull(again.downloadTask);
    }

    @Test
    public void remoteTemplateDownloadsWithProgressAndBackWaits() throws Exception {
        // Served from the stubs/server folder of the working directory; position 1 is the remote
        // template wink.
        LocalServer server = new LocalServer(new File("stubs/server"), LocalServer.PORT).start();
        try {
            VideoGalleryActivity gallery = open();
            click(gallery, 1);
            // The progress layout shows at once, and back during the download only shows a toast.
            assertEquals(View.VISIBLE, gallery.progressLayout.getVisibility());
            gallery.onBackPressed();
            assertEquals(gallery.getString(R.string.lbl_download_in_progress), ShadowToast.getTextOfLatestToast());
            assertFalse(gallery.isFinishing());

            idleUntil(gallery::isFinishing);
            assertTrue(gallery.isFinishing());
            assertEquals(View.GONE, gallery.progressLayout.getVisibility());
            File templates = new File(StoragePaths.getInstance(gallery).templatesDir);
            assertEquals(10, new File(templates, "wink/frames").list().length);
            assertTrue(new File(templates, "wink/audio.m4a").isFile());
            // After the download the frames and audio are unpacked and the zip is gone.
            assertFalse(new File(templates, "wink.zip").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedDownloadShowsTheToastAndLeavesNothing() throws Exception {
        File empty = Files.createTempDirectory("empty").toFile();
        // An empty served directory makes the download fail.
        LocalServer server = new LocalServer(empty, LocalServer.PORT).start();
        try {
            VideoGalleryActivity gallery = open();
            click(gallery, 1);
            idleUntil(() -> gallery.downloadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
            assertEquals(gallery.getString(R.string.msg_download_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(gallery.isFinishing());
            // Failure leaves templatesDir empty and keeps the gallery open; back then finishes it.
            assertEquals(0, new File(StoragePaths.getInstance(gallery).templatesDir).list().length);
            gallery.onBackPressed();
            assertTrue(gallery.isFinishing());
        } finally {
            server.stop();
        }
    }
}
