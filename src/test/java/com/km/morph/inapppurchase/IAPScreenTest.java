/*
 * Tests IAPScreen with a LocalServer running and AsyncTask work executed inline. One test covers
 * the buttons when no billing store answers: buying fails with a toast, the legal links open pages
 * and close finishes without a result. The other covers acknowledgement handling, which acts only
 * when PurchaseHelper.ownerTag names IAPScreen. Each outcome is reported to the server and read
 * back from its reportsFile.
 */
package com.km.morph.inapppurchase;

import static com.km.morph.PurchaseEntriesTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.MainScreen;
import com.km.morph.R;
import com.km.morph.billing.PurchaseHelper;

import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IAPScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;
    private IAPScreen iap;

    @Before
    public void setUp() throws Exception {
        // Background work then runs on the calling thread, so reports are written before the
        // assertions read them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The served folder is empty; the server is used here for the reports it records.
        server = new LocalServer(folder.getRoot(), LocalServer.PORT).start();
        iap = Robolectric.buildActivity(IAPScreen.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the response code matters to the screen's acknowledgement handling, so nothing else is
     * set.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Reads the whole reports file as one string, so assertions can look for a result entry
     * anywhere in it.
     */
    private String reports() throws Exception {
        return new String(Files.readAllBytes(server.reportsFile().toPath()));
    }

    @Test
    public void optionsOpenTheirPagesAndBuyNothingWithoutTheStore() {
        TextView weekly = iap.findViewById(R.id.text_view_weekly_charge);
        assertEquals(iap.getString(R.string.iap_weekly_charge), weekly.getText().toString());

        // With no billing store the Continue button shows the retry toast once the looper runs,
        // and no purchase is recorded.
        click(iap, R.string.iap_continue);
        ShadowLooper.idleMainLooper();
        assertEquals(iap.getString(R.string.retry_tobuy), ShadowToast.getTextOfLatestToast());
        assertFalse(BillingUtils.isPurchased(iap));

        // Each button is paired by index with a text its page URL must contain; each tap starts a
        // view intent.
        int[] buttons = {R.string.lbl_privacy_policy, R.string.lbl_terms, R.string.lbl_unsubscribe};
        String[] pages = {"privacy1android", "iosterms", "7018481"};
        for (int i = 0; i < pages.length; i++) {
            click(iap, buttons[i]);
            Intent view = shadowOf(iap).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().contains(pages[i]));
        }

        // Close finishes the screen without setting a result intent.
        click(iap, R.string.iap_close);
        assertTrue(iap.isFinishing());
        assertEquals(null, shadowOf(iap).getResultIntent());
    }

    @Test
    public void acknowledgedPurchaseSetsTheStateReportsItAndRestartsMainScreen() throws Exception {
        // The tag names another screen, so even an OK acknowledgement is ignored.
        PurchaseHelper.ownerTag = "ImageGalleryScreen";
        iap.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        assertFalse("another screen's purchase", BillingUtils.isPurchased(iap));

        PurchaseHelper.ownerTag = IAPScreen.class.getSimpleName();
        // With IAPScreen's own tag, an error leaves the app unpaid and reports FAIL.
        iap.onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR));
        assertFalse(BillingUtils.isPurchased(iap));
        assertTrue(reports().contains("\"RESULT\":\"FAIL\""));

        // An OK acknowledgement marks the purchase, reports SUCCESS and restarts MainScreen with
        // the task cleared.
        iap.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        assertTrue(BillingUtils.isPurchased(iap));
        assertTrue(reports().contains("\"RESULT\":\"SUCCESS\""));
        Intent restart = shadowOf(iap).getNextStartedActivity();
        assertEquals(MainScreen.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
