/*
 * Stand-in for the maker's in-app purchase library: one stored purchase state for the whole app,
 * purchases and restores over the store's billing service (absent here), and the purchase report
 * posted to the purchase-report setting.
 */
package com.km.inapppurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.km.morph.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

public class BillingUtils {

    private static final String PREFS_NAME = "inapp_purchase";
    private static final String KEY_PURCHASED = "purchased";
    private static final String KEY_PRICE = "price_";
    private static final int API_VERSION = 3;
    public static final int REQUEST_PURCHASE = 2001;

    /** The application context, kept so that a report task can read its setting. */
    private static Context appContext;

    private static SharedPreferences prefs(Context context) {
        appContext = context.getApplicationContext();
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPurchased(Context context) {
        return prefs(context).getBoolean(KEY_PURCHASED, false);
    }

    public static void setPurchased(Context context, boolean purchased) {
        prefs(context).edit().putBoolean(KEY_PURCHASED, purchased).apply();
    }

    /** Ad-free (no ads, no watermark) is the same stored purchase state. */
    public static boolean isAdFreeActive(Context context) {
        return isPurchased(context);
    }

    /** The price the store's product details gave for sku, or "" when none is known. */
    public static String getPrice(Context context, String sku) {
        return prefs(context).getString(KEY_PRICE + sku, "");
    }

    public static void savePrice(Context context, String sku, String price) {
        prefs(context).edit().putString(KEY_PRICE + sku, price).apply();
    }

    /**
     * Asks the billing service for the buy intent of sku and starts it for request 2001. Without
     * the service nothing is bought: the retry toast shows.
     */
    public static void launchPurchase(IInAppBillingService service, Activity activity, String sku) {
        if (service == null) {
            Toast.makeText(activity, activity.getString(R.string.retry_tobuy), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Bundle buyIntent = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, "subs", "");
            PendingIntent pendingIntent = buyIntent == null ? null : buyIntent.getParcelable("BUY_INTENT");
            if (pendingIntent == null) {
                Toast.makeText(activity, activity.getString(R.string.retry_tobuy), Toast.LENGTH_LONG).show();
                return;
            }
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE,
                    new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            Toast.makeText(activity, activity.getString(R.string.retry_tobuy), Toast.LENGTH_LONG).show();
        }
    }

    /** True when the service lists an owned subscription or purchase. No service: false. */
    public static boolean hasOwnedPurchase(IInAppBillingService service, Context context) {
        if (service == null) {
            return false;
        }
        try {
            for (String type : new String[]{"subs", "inapp"}) {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
                ArrayList<String> items = owned == null ? null : owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                if (owned != null && owned.getInt("RESPONSE_CODE") == 0 && items != null && !items.isEmpty()) {
                    return true;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Restores the purchase state when something is owned; returns whether it was. */
    public static boolean restoreIfOwned(IInAppBillingService service, Context context) {
        boolean owned = hasOwnedPurchase(service, context);
        if (owned) {
            setPurchased(context, true);
        }
        return owned;
    }

    /** Posts a purchase result as JSON to the purchase-report setting. */
    public static class ServerRequestTask extends AsyncTask<Void, Void, Integer> {
        private final JSONObject report;

        public ServerRequestTask(JSONObject report) {
            this.report = report;
        }

        public ServerRequestTask(Context context, JSONObject report) {
            this(report);
            appContext = context.getApplicationContext();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (appContext == null) {
                return -1;
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        appContext.getString(R.string.purchase_report_url)).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(report.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                connection.disconnect();
                return code;
            } catch (IOException e) {
                return -1;
            }
        }
    }
}
