/*
 * Tests FlickerSearchActivity against a LocalServer serving a temp folder with two small JPEGs and
 * a licence text for one of them. The tests cover a search started from
 * ImageSelectionOptionActivity through to the crop, a search URL passed in the intent, an empty
 * query, no match, an unreachable server, an expired licence and a failed download. Results and
 * downloads arrive asynchronously, so tests poll with waitFor, which sleeps and idles the main
 * looper. The grid is measured and laid out before use so its view holders exist.
 */
package com.km.morph.imagesearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.ImageSelectionOptionActivity;
import com.km.morph.R;
import com.km.morph.model.PicMorphPaths;
import com.km.morph.utils.AppPreferences;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlickerSearchActivityTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Stopped in stopServer after each test; a test that stops it early sets it to null so it is
     * not stopped twice.
     */
    private LocalServer server;
    /**
     * Kept to compare the downloaded bytes with the served file and to delete it when a failed
     * download is wanted.
     */
    private File anna;

    @Before
    public void serveAFolderOfPhotos() throws IOException {
        File folder = temp.newFolder("photos");
        // Only this name matches the searches for "anna". Its sibling anna_smile.txt supplies the
        // text that comes back as the "licence" extra.
        anna = photo(folder, "anna_smile.jpg", 0xE0A080);
        photo(folder, "bob.jpg", 0x8080E0);
        Files.write(new File(folder, "anna_smile.txt").toPath(), "CC BY 4.0 Anna".getBytes());
        server = new LocalServer(folder, LocalServer.PORT).start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private static File photo(File folder, String name, int rgb) throws IOException {
        // A 64 by 64 black image with a 32 by 32 square of the given colour at its centre (pixels
        // 16 to 47), so each photo's encoded bytes differ.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 16; y < 48; y++) {
            for (int x = 16; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(folder, name);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** The search screen as the chooser starts it, with the words typed there. */
    private static FlickerSearchActivity searchFor(String words) {
        // Carries the search type stored in AppPreferences, as the chooser does, and the words as
        // the query.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FlickerSearchActivity.class)
                .putExtra(FlickerSearchActivity.EXTRA_SEARCH_TYPE, AppPreferences.getSearchType(RuntimeEnvironment.getApplication()))
                .putExtra(FlickerSearchActivity.EXTRA_SEARCH_VALUES, words);
        return Robolectric.buildActivity(FlickerSearchActivity.class, intent).setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each round so posted
        // results get delivered; the final assert fails the test on timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static RecyclerView resultsOf(Activity activity) throws InterruptedException {
        RecyclerView grid = activity.findViewById(R.id.recycler_search_results);
        // The adapter is set only when results arrive. Measuring at 480 by 800 and laying out then
        // makes the RecyclerView bind rows, without which findViewHolderForAdapterPosition would
        // find no holder.
        waitFor(() -> grid.getAdapter() != null);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private static ImageView firstPhoto(RecyclerView grid) {
        // Position 0's holder exists only after resultsOf has laid the grid out; clicking this
        // view starts that photo's download.
        return grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo);
    }

    private static void typeAndSearch(Activity activity, String words) {
        ((EditText) activity.findViewById(R.id.edittext_search)).setText(words);
        activity.findViewById(R.id.imageview_search).performClick();
    }

    @Test
    public void wordsTypedOnTheChooserFindThePhotoThatComesBackToBeCropped() throws Exception {
        ImageSelectionOptionActivity chooser = Robolectric.buildActivity(ImageSelectionOptionActivity.class,
                new Intent().putExtra("isFirstImage", true)).setup().get();
        // The chooser does not search itself: the typed words go into an intent that starts
        // FlickerSearchActivity for a result.
        typeAndSearch(chooser, "Anna");
        ShadowActivity.IntentForResult search = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(FlickerSearchActivity.class.getName(), search.intent.getComponent().getClassName());

        // Launched with the captured intent, the search screen runs the query at once without
        // anything typed.
        FlickerSearchActivity activity = Robolectric.buildActivity(FlickerSearchActivity.class, search.intent).setup().get();
        RecyclerView grid = resultsOf(activity);
        // Of the two served photos only anna_smile.jpg matches "Anna".
        assertEquals(1, grid.getAdapter().getItemCount());
        firstPhoto(grid).performClick();
        // Tapping downloads the photo in the background; the screen finishes once it has set its
        // result.
        waitFor(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        File downloaded = new File(result.getStringExtra("path"));
        // The photo is saved in PicMorphPaths.searchDir, byte for byte as served.
        assertEquals(new File(PicMorphPaths.searchDir), downloaded.getParentFile());
        assertArrayEquals(Files.readAllBytes(anna.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertEquals("CC BY 4.0 Anna", result.getStringExtra("licence"));

        // Handing that result back to the chooser makes it start the cropper on the downloaded
        // file's URI.
        shadowOf(chooser).receiveResult(search.intent, Activity.RESULT_OK, result);
        Intent crop = shadowOf(chooser).getNextStartedActivity();
        assertEquals(CropperLibMainActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(downloaded), crop.getData());
    }

    @Test
    public void wordsTypedHereAskTheSearchThatTheScreenWasOpenedWith() throws Exception {
        // A second server on the next port serves only carol.jpg. Carol can be found only there,
        // so one result proves the typed words went to the URL given as the search type.
        File other = temp.newFolder("other");
        photo(other, "carol.jpg", 0x80E080);
        LocalServer second = new LocalServer(other, LocalServer.PORT + 1).start();
        try {
            FlickerSearchActivity activity = Robolectric.buildActivity(FlickerSearchActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), FlickerSearchActivity.class).putExtra(
                            FlickerSearchActivity.EXTRA_SEARCH_TYPE, "http://127.0.0.1:" + (LocalServer.PORT + 1) + "/search")).setup().get();
            typeAndSearch(activity, "carol");
            assertEquals(1, resultsOf(activity).getAdapter().getItemCount());
        } finally {
            second.stop();
        }
    }

    @Test
    public void anEmptyQueryAsksNothingWhileNoMatchAndNoServerEachSaySo() throws Exception {
        // With empty words the screen sends no query, so no toast appears.
        FlickerSearchActivity activity = searchFor("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        // A query that matches no file ends in the no-match toast.
        typeAndSearch(activity, "zebra");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.search_no_match), ShadowToast.getTextOfLatestToast());

        // Once the server is down the search fails; the grid keeps no adapter and the screen stays
        // open.
        server.stop();
        server = null;
        typeAndSearch(activity, "anna");
        waitFor(() -> activity.getString(R.string.search_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler_search_results)).getAdapter());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anExpiredLicenceHidesTheSearchAndShowsOnlyPlaceholdersToTheUnpaid() throws Exception {
        // With the licence marked expired, the screen hides the search box and button and shows
        // the purchase text.
        AppPreferences.setLicenceExpired(RuntimeEnvironment.getApplication(), true);
        FlickerSearchActivity activity = searchFor("anna");
        assertEquals(View.GONE, activity.findViewById(R.id.edittext_search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageview_search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_iap_flickr).getVisibility());

        RecyclerView grid = resultsOf(activity);
        // The unpaid screen shows ten placeholder items whatever the query matches.
        assertEquals(10, grid.getAdapter().getItemCount());
        ImageView photo = firstPhoto(grid);
        boolean placeholder = false;
        // A placeholder is any of the three blur drawables, compared by constant state; one match
        // is enough.
        for (int id : new int[]{R.drawable.blurimage1, R.drawable.blurimage2, R.drawable.blurimage3}) {
            placeholder |= activity.getDrawable(id).getConstantState() == photo.getDrawable().getConstantState();
        }
        assertTrue(placeholder);
        // Tapping a placeholder only shows the free-limit toast; Go Pro without a billing store
        // shows the retry toast and buys nothing.
        photo.performClick();
        assertEquals(activity.getString(R.string.free_limit_is_over), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button_go_pro).performClick();
        assertEquals(activity.getString(R.string.retry_tobuy), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingUtils.isPurchased(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFailedDownloadSaysSoAndKeepsTheSearchOpen() throws Exception {
        FlickerSearchActivity activity = searchFor("anna");
        RecyclerView grid = resultsOf(activity);
        // Deleting the served file after the results are listed makes the download fail.
        assertTrue(anna.delete());
        // list() returns null while the folder does not exist, so both counts treat null as zero;
        // equal counts show no partial file was left behind.
        String[] before = new File(PicMorphPaths.searchDir).list();
        firstPhoto(grid).performClick();
        waitFor(() -> activity.getString(R.string.search_download_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
        String[] after = new File(PicMorphPaths.searchDir).list();
        assertEquals(before == null ? 0 : before.length, after == null ? 0 : after.length);
    }
}
