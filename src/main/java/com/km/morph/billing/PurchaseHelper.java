package com.km.morph.billing;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.R;
import com.km.morph.utils.AppPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play Billing helper of the purchase screens: the client builder, the product prices, the
 * launch, restore and acknowledging of purchases, and the purchase result report.
 * The purchase state is BillingUtils.isPurchased/setPurchased and the prices BillingUtils.getPrice.
 */
public class PurchaseHelper {

    public static final String RESTORE_TYPE = "picmorph.restore";
    private static final List<String> SUBSCRIPTIONS = Arrays.asList(
            "picmorph.subscription.freetrial01", "picmorph.subscription.monthly01");

    /** The simple name of the screen whose billing flow runs; only it handles acknowledgements. */
    public static String ownerTag = "";

    public interface SkuLoadListener {
        void onSkuLoaded();
    }

    public static BillingClient.Builder createBillingBuilder(Context context) {
        return BillingClient.newBuilder(context).enablePendingPurchases();
    }

    /** Saves the prices of the subscriptions with BillingUtils, then tells the listener. */
    public static void querySkuDetails(BillingClient client, final Context context, final SkuLoadListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(SUBSCRIPTIONS)
                .setType(BillingClient.SkuType.SUBS).build();
        client.querySkuDetailsAsync(params, (billingResult, details) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null) {
                return;
            }
            for (SkuDetails item : details) {
                BillingUtils.savePrice(context, item.getSku(), item.getPrice());
            }
            if (listener != null) {
                listener.onSkuLoaded();
            }
        });
    }

    /**
     * Acknowledges each purchase made; one already acknowledged is in force, and the listener
     * hears it as acknowledged.
     */
    public static void handlePurchases(BillingClient client, List<Purchase> purchases, AcknowledgePurchaseResponseListener listener) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            if (purchase.isAcknowledged()) {
                listener.onAcknowledgePurchaseResponse(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.OK).build());
            } else {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), listener);
            }
        }
    }

    /**
     * Starts the store's purchase of sku (the restore type restores instead). When the store
     * cannot sell it, the retry toast shows; an item already owned is restored.
     */
    public static void launchPurchaseFlow(final BillingClient client, final Activity activity, String sku,
                                          final AcknowledgePurchaseResponseListener listener) {
        if (RESTORE_TYPE.equals(sku)) {
            restorePurchases(client, activity, listener);
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(sku.contains("subscription") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP).build();
        client.querySkuDetailsAsync(params, (billingResult, details) -> activity.runOnUiThread(() -> {
            int code = billingResult.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK && details != null && !details.isEmpty()) {
                code = client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                        .setSkuDetails(details.get(0)).build()).getResponseCode();
            } else if (code == BillingClient.BillingResponseCode.OK) {
                code = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
            }
            if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                restorePurchases(client, activity, listener);
            } else if (code != BillingClient.BillingResponseCode.OK) {
                Toast.makeText(activity, activity.getString(R.string.retry_tobuy), Toast.LENGTH_LONG).show();
            }
        }));
    }

    /**
     * Asks the store for the owned subscriptions and hands them to handlePurchases. Returns whether
     * a purchase is in force now; without the store, false.
     */
    public static boolean restorePurchases(final BillingClient client, Context context,
                                           final AcknowledgePurchaseResponseListener listener) {
        if (client == null || !client.isReady()) {
            return false;
        }
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (billingResult, purchases) -> handlePurchases(client, purchases, listener));
        return BillingUtils.isPurchased(context);
    }

    /** Posts the result of a purchase (its purchase and acknowledge codes) as the purchase report. */
    public static class PurchaseResultTask extends BillingUtils.ServerRequestTask {

        public PurchaseResultTask(Context context, int responseCode, int acknowledgeCode, boolean success) {
            super(context, report(context, responseCode, acknowledgeCode, success));
        }

        private static JSONObject report(Context context, int responseCode, int acknowledgeCode, boolean success) {
            JSONObject report = new JSONObject();
            try {
                report.put("RESULT", success ? "SUCCESS" : "FAIL");
                report.put("RESPONSE_CODE", responseCode);
                report.put("ACKNOWLEDGE_CODE", acknowledgeCode);
                report.put("launchNumber", AppPreferences.getLaunchCount(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return report;
        }
    }
}
