/*
 * Robolectric tests of every purchase entry point, as a new user meets them. The entry points are
 * the main screen's go-pro button and purchase screen, the IAP screen, the restore screen and the
 * premium gallery categories. With no app store billing present, each attempt ends in the retry
 * toast and leaves the user unpaid. setUp makes AsyncTasks run inline and starts a LocalServer on
 * a temporary folder, whose reports file one test reads. Results are carried between activities by
 * hand with receiveResult, in the order the real screens would deliver them. click() finds a
 * button by its visible text and clicks it.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.gallery.ImageGalleryScreen;
import com.km.morph.inapppurchase.IAPScreen;
import com.km.morph.inapppurchase.RestorePurchaseActivity;
import com.km.morph.utils.AppPreferences;

import java.nio.file.Files;
import java.util.ArrayList;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The purchase entries, as a new user meets them: unpaid unless a test buys. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseEntriesTest {

    /**
     * A fresh root directory for each test's local server, removed when the test ends.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs right away on the calling thread, so its results are in place when
        // the test checks them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test starts its own server on LocalServer.PORT, and tearDown stops it.
        server = new LocalServer(folder.getRoot(), LocalServer.PORT).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String retryText() {
        // The toast text the tests treat as "purchase could not go through".
        return RuntimeEnvironment.getApplication().getString(R.string.retry_tobuy);
    }

    /** Clicks the button showing the text, through its layout's onClick. */
    public static void click(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case;
        // found.get(0) throws if no view matches, and otherwise clicks the first in layout order.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void goProAndPurchaseScreenBuyNothingWithoutTheStore() {
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // A new user (launch 0) is shown the purchase options for request 104.
        Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(IAPScreen.class.getName(), options.getComponent().getClassName());

        main.findViewById(R.id.button_go_pro).performClick();
        // Without the store, go pro only shows the retry toast.
        assertEquals(retryText(), ShadowToast.getTextOfLatestToast());

        IAPScreen iap = Robolectric.buildActivity(IAPScreen.class, options).setup().get();
        // Cleared so the toast checked next comes from the free-trial click.
        ShadowToast.reset();
        click(iap, R.string.iap_start_free_trial);
        // Runs the main-looper work the click posted.
        ShadowLooper.idleMainLooper();
        assertEquals(retryText(), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingUtils.isPurchased(main));
    }

    @Test
    public void restoreWithNothingOwnedOffersThePlansAndBuysNothing() {
        // Launch count 1 stops MainScreen from opening the purchase screen by itself, so the next
        // started activity is the one opened by onClickOpenPurchase.
        AppPreferences.setLaunchCount(RuntimeEnvironment.getApplication(), 1);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        main.onClickOpenPurchase(null);
        Intent options = shadowOf(main).getNextStartedActivityForResult().intent;
        IAPScreen iap = Robolectric.buildActivity(IAPScreen.class, options).setup().get();
        iap.findViewById(R.id.txtRestore).performClick();
        // Restore returns a result whose purchase type is "picmorph.restore".
        assertEquals("picmorph.restore", shadowOf(iap).getResultIntent().getStringExtra("purcaseType"));

        // Handing the restore result back to MainScreen makes it open RestorePurchaseActivity.
        shadowOf(main).receiveResult(options, Activity.RESULT_OK, shadowOf(iap).getResultIntent());
        Intent plans = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RestorePurchaseActivity.class.getName(), plans.getComponent().getClassName());

        RestorePurchaseActivity restore = Robolectric.buildActivity(RestorePurchaseActivity.class, plans).setup().get();
        click(restore, R.string.restore_free_trial);
        assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
        // The chosen plan goes back to MainScreen, which can't buy it here and shows the retry
        // toast.
        shadowOf(main).receiveResult(plans, Activity.RESULT_OK, shadowOf(restore).getResultIntent());
        assertEquals(retryText(), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingUtils.isPurchased(main));
    }

    @Test
    public void premiumCategoriesOfferThePurchaseAndBuyNothingWithoutTheStore() {
        Intent first = new Intent().putExtra("isFirstImage", true);
        ImageSelectionOptionActivity pick = Robolectric.buildActivity(ImageSelectionOptionActivity.class, first).setup().get();
        ImageGalleryScreen gallery = Robolectric.buildActivity(ImageGalleryScreen.class, first).setup().get();
        for (Activity screen : new Activity[]{pick, gallery}) {
            // Clicking row 1 of the preloaded-image grid opens IAPScreen with request code 204 on
            // both screens.
            ScreenSteps.clickRow(screen, R.id.recycler_view_preloaded_image, 1, R.id.imageview_style1);
            ShadowActivity.IntentForResult options = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(IAPScreen.class.getName(), options.intent.getComponent().getClassName());
            assertEquals(204, options.requestCode);
            IAPScreen iap = Robolectric.buildActivity(IAPScreen.class, options.intent).setup().get();
            iap.findViewById(R.id.txtRestore).performClick();
            ShadowToast.reset();
            // Returns the restore result to the screen that asked, then runs the work it posts.
            shadowOf(screen).receiveResult(options.intent, Activity.RESULT_OK, shadowOf(iap).getResultIntent());
            ShadowLooper.idleMainLooper();
            assertFalse(BillingUtils.isPurchased(screen));
            if (screen == pick) {
                // The older screen hands the choice to the store's billing service, absent here.
                assertEquals(retryText(), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void purchaseResultSetsTheStateReportsItAndRestarts() throws Exception {
        AppPreferences.setLaunchCount(RuntimeEnvironment.getApplication(), 1);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        // Response code 0 and purchase data naming a product, sent as the result of request 2001.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"picmorph.subscription.freetrial01\"}");
        main.onActivityResult(2001, Activity.RESULT_OK, data);

        // The result marks the user as paid, restarts MainScreen, finishes this one and posts a
        // report with SUCCESS and the product id to the local server.
        assertTrue(BillingUtils.isPurchased(main));
        assertEquals(MainScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        String report = new String(Files.readAllBytes(server.reportsFile().toPath()));
        assertTrue(report, report.contains("\"RESULT\":\"SUCCESS\"") && report.contains("freetrial01"));
    }

    @Test
    public void paidUserSeesNoGoProNoShopAndNoPurchaseScreen() {
        // Unlike the new user at the top, a paid user gets no purchase screen at start, and the
        // go-pro button, purchase layout and shop item are hidden.
        BillingUtils.setPurchased(RuntimeEnvironment.getApplication(), true);
        MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
        assertEquals(View.GONE, main.findViewById(R.id.button_go_pro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.purchaselayout).getVisibility());
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_shop).isVisible());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
