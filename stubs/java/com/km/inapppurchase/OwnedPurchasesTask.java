/*
 * Stand-in for the maker's in-app purchase library: checks the owned purchases and the product
 * prices with the store's billing service, keeps them in BillingUtils, then calls back.
 */
package com.km.inapppurchase;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OwnedPurchasesTask extends AsyncTask<Void, Void, Void> {

    public interface OwnedPurchasesCallback {
        void onComplete();
    }

    private final Context context;
    private final IInAppBillingService service;
    private final OwnedPurchasesCallback callback;

    public OwnedPurchasesTask(Context context, IInAppBillingService service, OwnedPurchasesCallback callback) {
        this.context = context.getApplicationContext();
        this.service = service;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (service == null) {
            return null;
        }
        BillingUtils.setPurchased(context, BillingUtils.hasOwnedPurchase(service, context));
        try {
            Bundle query = new Bundle();
            ArrayList<String> skus = new ArrayList<>();
            skus.add("picmorph.subscription.freetrial01");
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle details = service.getSkuDetails(3, context.getPackageName(), "subs", query);
            ArrayList<String> list = details == null ? null : details.getStringArrayList("DETAILS_LIST");
            if (list != null) {
                for (String json : list) {
                    JSONObject item = new JSONObject(json);
                    BillingUtils.savePrice(context, item.getString("productId"), item.getString("price"));
                }
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (callback != null) {
            callback.onComplete();
        }
    }
}
