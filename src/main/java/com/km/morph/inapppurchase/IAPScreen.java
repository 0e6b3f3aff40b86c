package com.km.morph.inapppurchase;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.MainScreen;
import com.km.morph.R;
import com.km.morph.billing.PurchaseHelper;

import lib.ads.client.AdManager;

import java.util.List;

/**
 * This Activity is to buy a subscription.
 * {@link androidx.appcompat.app.AppCompatActivity} implements {@link PurchasesUpdatedListener} and {@link AcknowledgePurchaseResponseListener}
 */
public class IAPScreen extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * This is a tag of {@link String} type which is using in this class.
     */
    public static final String TAG = IAPScreen.class.getSimpleName();
    /**
     * This is a {@link TextView} object. This is displaying that click here to restore purchases button on the IAP dialog.
     */
    public TextView restoreText;
    /**
     * This is a {@link BillingClient} class object.
     */
    public BillingClient billingClient;
    /**
     * This is a {@link LinearLayout} object.
     */
    public LinearLayout restoreLayout;
    /**
     * Response code of the purchased item that has come from the purchase process particularly.
     */
    public int responseCode;

    /**
     * Whether has purchased item or not, that checks by a flag. as a boolean type.
     */
    public boolean hasPurchases;

    /**
     * This method is to initiate the billing client of the Google In App purchase.
     * The billing client is build under this 3 steps.<br>
     * 1. Set the builder of the billing by {@link PurchaseHelper#createBillingBuilder(Context)} with the {@link Context}<br>
     * 2. Set the purchase update listener by {@link BillingClient.Builder#setListener(PurchasesUpdatedListener)} with the {@link androidx.appcompat.app.AppCompatActivity} implementation.<br>
     * 3. build the billing client with {@link BillingClient.Builder#build()}.<br><br>
     * {@link BillingClient} will be used by the entire in app purchase.
     */
    public void initBillingClient() {
        // Records this screen as the active billing screen. onAcknowledgePurchaseResponse ignores
        // callbacks once another screen has overwritten this shared value.
        PurchaseHelper.ownerTag = IAPScreen.class.getSimpleName();
        BillingClient.Builder builder = PurchaseHelper.createBillingBuilder(this);
        // The listener must be set before build(), so purchase updates from this client reach
        // onPurchasesUpdated here.
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The SKU query starts only after setup finishes, whatever the result code. Until
                // the SKUs load, the weekly charge text stays as set in the layout.
                querySkuDetails();
            }
        });
    }

    /**
     * Queries the SKU details and updates the charges shown once they are loaded.
     */
    public final void querySkuDetails() {
        PurchaseHelper.querySkuDetails(billingClient, this, new PurchaseHelper.SkuLoadListener() {
            @Override
            public void onSkuLoaded() {
                Log.e(TAG, "onSkuLoaded : updating IAP charges in UI");
                updateWeeklyChargeText();
            }
        });
    }

    /**
     * This method will display the weekly charge of the subscription on the user interface ;
     */
    public final void updateWeeklyChargeText() {
        TextView weeklyCharge = findViewById(R.id.text_view_weekly_charge);
        // This product id must match the one launched by onClickContinue and onStartFreeTrial, or
        // the price shown differs from the product bought. The format string takes the price as
        // its single argument.
        String charge = String.format(getString(R.string.txt_iap_weeklyrate), BillingUtils.getPrice(this, "picmorph.subscription.freetrial01"));
        weeklyCharge.setText(charge);
    }

    /**
     * This method will be called after a purchase is complete.
     *
     * @param billingResult This {@link BillingResult} parameter is the result of the purchase process.
     * @param purchases     This {@link List <Purchase>} parameter is of purchase type.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }
        // Kept in a field because onAcknowledgePurchaseResponse later passes it to
        // PurchaseResultTask next to the acknowledge code.
        responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        String logMessage = "onPurchasesUpdated: responseCode:" + responseCode + ",debugMessage" + debugMessage;
        // Codes not listed here, such as SERVICE_UNAVAILABLE or ERROR, are only logged nowhere and
        // leave just the field updated.
        switch (responseCode) {
            case BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingResponseCode.ITEM_NOT_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user does not own this item");
                break;
            case BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Log.i(TAG, "onPurchasesUpdated: The feature is not supported");
                break;
            case BillingResponseCode.OK:
                // A null list with OK still goes to handlePurchases, which then receives null.
                if (purchases == null) {
                    PurchaseHelper.handlePurchases(billingClient, null, this);
                } else {
                    // Only a non-empty list sets the flag. It is never reset, so once true it
                    // stays true for the life of this activity.
                    if (purchases.size() > 0)
                        hasPurchases = true;
                    PurchaseHelper.handlePurchases(billingClient, purchases, this);
                }
                break;
        }
    }

    /**
     * Handles the acknowledge response of a purchase.
     *
     * @param billingResult This {@link BillingResult} parameter is this parameter from the purchase response.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Acknowledge results for purchases started from another screen are ignored here; see
        // initBillingClient.
        if (!PurchaseHelper.ownerTag.equals(IAPScreen.class.getSimpleName())) {
            return;
        }

        // This local shadows the field. The field holds the purchase code and this holds the
        // acknowledge code; both go to PurchaseResultTask.
        int responseCode = billingResult.getResponseCode();
        String logMessage = "onAcknowledgePurchaseResponse: responseCode:" + responseCode + ",debugMessage" + billingResult.getDebugMessage();

        // The failure path runs only when the acknowledge is not OK and no purchase was reported.
        // An acknowledge failure after a non-empty purchase list still takes the success path.
        if (billingResult.getResponseCode() != BillingResponseCode.OK && !hasPurchases) {
            new PurchaseHelper.PurchaseResultTask(IAPScreen.this, this.responseCode,
                    responseCode, false).execute();
        } else {
            new PurchaseHelper.PurchaseResultTask(IAPScreen.this, this.responseCode,
                    responseCode, true).execute();
            // Purchased and ad-free are set before MainScreen is started.
            BillingUtils.setPurchased(this, true);
            AdManager.setAdFree(true);
            Intent returnIntent = new Intent(this, MainScreen.class);
            // NEW_TASK together with CLEAR_TASK drops the whole existing task, so Back from
            // MainScreen cannot return to this purchase screen.
            returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(returnIntent);
        }
    }

    /**
     * When we click the button on the in app purchase dialog, then this method will be called.
     * In this method to proceed with the corresponding purchase item.
     */
    public void onClickContinue(View v) {
        // Launches the same product as onStartFreeTrial.
        PurchaseHelper.launchPurchaseFlow(this.billingClient, this , "picmorph.subscription.freetrial01", this);
    }

    /**
     * In this method, our initialization work is in the screen.
     *
     * @param savedInstanceState Preserve information about the previous state of the last changing configuration.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iap);


        restoreLayout = findViewById(R.id.layoutRestore);
        restoreLayout.setVisibility(View.VISIBLE);
        restoreText = findViewById(R.id.txtRestore);
        String htmlText = getString(R.string.txt_click_here_to_restore_purchases);
        //for API level 24 and above:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Spanned text = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
            restoreText.setText(text);
        } else {
            //for older devices:
            @SuppressWarnings("deprecation")
            Spanned text = Html.fromHtml(htmlText);
            restoreText.setText(text);
        }

        restoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore is not handled here. It goes back to the caller as a result with the
                // "picmorph.restore" type under the "purcaseType" key.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("purcaseType", "picmorph.restore");
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        findViewById(R.id.image_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Called last, after the views exist, because the SKU callback writes into
        // text_view_weekly_charge.
        initBillingClient();
    }

    /**
     * when do click privacy button, this method will be executed.
     */
    public void onPrivacy(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.company.example/privacy1android.html"));
        startActivity(intent);
    }

    /**
     * when do click Start My Free Trial button, this method will be executed.
     */
    public void onStartFreeTrial(View view) {
        PurchaseHelper.launchPurchaseFlow(this.billingClient, this , "picmorph.subscription.freetrial01", this);
    }

    public void onPurchaseRestore(View view) {
    }

    /**
     * when do click Terms button, this method will be executed.
     */
    public void onTerms(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.company.example/iosterms.html"));
        startActivity(intent);
    }

    /**
     * when do click Unsubscribe button, this method will be executed.
     */
    public void onUnsubscribe(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid"));
        startActivity(intent);
    }
}
