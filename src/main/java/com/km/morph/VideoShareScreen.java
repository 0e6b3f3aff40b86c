/*
 * Plays a video handed in by the launching intent in an endless loop and lets the user send it to
 * other apps, while running the ad and in-app-purchase panel beneath it. onCreate wires the views,
 * starts playback, chooses between a banner and the purchase panel, and opens a Play Billing
 * connection. Finishing setup loads product details and then fills in the weekly price. Menu items
 * trigger share methods that each build a video ACTION_SEND intent and, where possible, pin it to
 * one installed app's package. Purchase results arrive in onPurchasesUpdated, which records
 * purchaseMade and billingResponseCode for onAcknowledgePurchaseResponse to read when it decides
 * between success and failure.
 */
package com.km.morph;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.billing.PurchaseHelper;
import com.km.morph.util.PackageUtils;
import com.km.morph.utils.AppPreferences;

import lib.ads.client.AdManager;
import lib.ads.client.BannerAdLoader;

import java.util.List;

/**
 * The activity itself is registered on the billing builder as the purchase listener and is handed
 * to PurchaseHelper calls as a listener, so both billing callbacks below run on this instance.
 */
public class VideoShareScreen extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    public VideoView videoView;
    public FrameLayout adContainer;
    /**
     * Stays null unless playSharedVideo found both intent data and the "data" extra; every share
     * method does nothing while it is null.
     */
    public Uri videoUri;
    public View adPanel, iapSpace;
    public BillingClient billingClient;
    /**
     * Set true only by onPurchasesUpdated, when an OK result carries at least one purchase;
     * onAcknowledgePurchaseResponse then takes the success branch even if the acknowledgement
     * itself did not return OK.
     */
    public boolean purchaseMade;
    /**
     * Last response code seen by onPurchasesUpdated; onAcknowledgePurchaseResponse passes it to
     * PurchaseResultTask next to the acknowledgement's own code, which a local variable of the
     * same name holds there.
     */
    public int billingResponseCode;

    @Override
    public void onBackPressed() {
        // Every back press, including the toolbar's navigation button routed through
        // onOptionsItemSelected, goes through handleExit so a ready interstitial is shown first.
        handleExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_share_screen);
        videoView = findViewById(R.id.vw_share_preview);
        Toolbar toolbar = findViewById(R.id.toolbar_video_share);
        setSupportActionBar(toolbar);
        // Must run after the videoView lookup above, since playSharedVideo writes straight to that
        // field.
        playSharedVideo();
        adContainer = findViewById(R.id.fl_advance_ad_space);
        adPanel = findViewById(R.id.cl_ad_panel);
        iapSpace = findViewById(R.id.ll_iap_space);
        // Buyers get no ad panel at all; the else branch decides what fills the panel for everyone
        // else.
        if (BillingUtils.isPurchased(VideoShareScreen.this)) {
            adPanel.setVisibility(View.GONE);
        } else {
            // Tier "tier2" gets a banner loaded into adContainer with the purchase space hidden;
            // any other tier gets the reverse, the purchase space and no banner.
            if (AppPreferences.getTier(this).equals("tier2")) {
                adContainer.setVisibility(View.VISIBLE);
                iapSpace.setVisibility(View.GONE);
                BannerAdLoader.loadBanner(adContainer, this);
            } else {
                adContainer.setVisibility(View.GONE);
                iapSpace.setVisibility(View.VISIBLE);
            }

            // Independent of the tier choice: any non-buyer sees a ready interstitial on entry.
            if (AdManager.isAdReady(getApplication()))
                AdManager.showAd();
        }
        // Runs for buyers and non-buyers alike; until this call billingClient is null, which
        // onFreeTrialClick checks for.
        startBillingConnection();
    }

    /**
     * Each of these five checks asks PackageUtils about one fixed package id; onCreateOptionsMenu
     * uses them to show only targets present on the device.
     */
    public boolean isFacebookInstalled() {
        return PackageUtils.isPackageInstalled(VideoShareScreen.this, "com.facebook.katana");
    }

    public boolean isWhatsappInstalled() {
        return PackageUtils.isPackageInstalled(VideoShareScreen.this, "com.whatsapp");
    }

    public boolean isInstagramInstalled() {
        return PackageUtils.isPackageInstalled(VideoShareScreen.this, "com.instagram.android");
    }

    public boolean isSnapchatInstalled() {
        return PackageUtils.isPackageInstalled(VideoShareScreen.this, "com.snapchat.android");
    }

    public boolean isTwitterInstalled() {
        return PackageUtils.isPackageInstalled(VideoShareScreen.this, "com.twitter.android");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share_screen, menu);
        // A share item is visible exactly when its package is installed; share_all and action_home
        // are not touched and keep what the menu resource gives them.
        if(menu != null){
            if (isFacebookInstalled())
                menu.findItem(R.id.share_facebook).setVisible(true);
            else
                menu.findItem(R.id.share_facebook).setVisible(false);

            if (isWhatsappInstalled())
                menu.findItem(R.id.share_whatsapp).setVisible(true);
            else
                menu.findItem(R.id.share_whatsapp).setVisible(false);

            if (isInstagramInstalled())
                menu.findItem(R.id.share_insta).setVisible(true);
            else
                menu.findItem(R.id.share_insta).setVisible(false);

            if (isSnapchatInstalled())
                menu.findItem(R.id.share_snap).setVisible(true);
            else
                menu.findItem(R.id.share_snap).setVisible(false);

            if (isTwitterInstalled())
                menu.findItem(R.id.share_twitter).setVisible(true);
            else
                menu.findItem(R.id.share_twitter).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Playback starts only when the intent carries both a data URI and a "data" extra; otherwise
     * the view gets no source and videoUri stays null, which disables sharing.
     */
    public final void playSharedVideo() {
        if (getIntent() != null && getIntent().getData() != null && getIntent().hasExtra("data")) {
            videoUri = getIntent().getData();
            videoView.setVideoURI(videoUri);
            // Restarting the MediaPlayer from its own completion callback makes the preview loop
            // with no end.
            videoView.setOnCompletionListener(MediaPlayer::start);
            videoView.start();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // android.R.id.home is the toolbar's navigation button and ends up in handleExit; the
        // superclass is still called afterwards for every item, handled or not, and its result is
        // returned.
        if (id == R.id.share_whatsapp)
            shareToWhatsapp();
        else if (id == R.id.share_facebook)
            shareToFacebook();
        else if (id == R.id.share_twitter)
            shareToTwitter();
        else if (id == R.id.share_insta)
            shareToInstagram();
        else if (id == R.id.share_snap)
            shareToSnapchat();
        else if (id == R.id.share_all)
            shareToAll();
        else if (id == R.id.action_home)
            goHome();
        else if (id == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes playback each time the screen returns to the foreground, pairing with the pause
        // in onStop; the isPlaying check avoids restarting a video that is already running.
        if (!videoView.isPlaying())
            videoView.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        videoView.pause();
    }

    @Override
    public void onDestroy() {
        // Ends the billing connection that onCreate started.
        if (billingClient != null)
            billingClient.endConnection();
        super.onDestroy();
    }

    /**
     * No package is set, so the system chooses or asks for any app that accepts a video stream.
     */
    public final void shareToAll() {
        if (videoUri != null) {
            try {
                Intent share = new Intent(Intent.ACTION_SEND);
                // setFlags replaces all existing flags, so it comes first; the read grant added
                // next survives and lets the receiving app open the content URI.
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The text is two string resources joined by a space, with the app's package name
                // appended directly after the second one.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_by_dexati) + " "+ getString(R.string.share_link) + getApplicationContext().getPackageName());
                share.putExtra(Intent.EXTRA_STREAM, videoUri);
                share.setType("video/*");
                startActivity(share);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void shareToWhatsapp() {
        if (videoUri != null) {
            Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
            whatsappIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            whatsappIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            whatsappIntent.setType("video/*");
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_by_dexati)+ " " + getString(R.string.share_link) + getApplicationContext().getPackageName());

            // Lists every activity able to take this intent and pins the intent to the first whose
            // lowercased package starts with the target prefix; if none matches, the intent stays
            // open to any handler.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(whatsappIntent, 0);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.toLowerCase().startsWith("com.whatsapp")) {
                    whatsappIntent.setPackage(packageName);
                    break;
                }
            }
            startActivity(whatsappIntent);
        }
    }

    public void shareToFacebook() {
        if (videoUri != null) {
            Intent facebookIntent = new Intent(Intent.ACTION_SEND);
            facebookIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            facebookIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            facebookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            facebookIntent.setType("video/*");
            facebookIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_by_dexati)+ " " + getString(R.string.share_link) + getApplicationContext().getPackageName());

            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(facebookIntent, 0);
            // Two prefixes are accepted here; whichever appears first in the resolver's list wins,
            // so that list's order decides between them.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.toLowerCase().startsWith("com.facebook.katana")) {
                    facebookIntent.setPackage(packageName);
                    break;
                } else if (packageName.toLowerCase().startsWith("com.facebook.orca")) {
                    facebookIntent.setPackage(packageName);
                    break;
                }
            }
            startActivity(facebookIntent);
        }
    }

    public void shareToTwitter() {
        if (videoUri != null) {
            Intent twitterIntent = new Intent(Intent.ACTION_SEND);
            twitterIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            twitterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            twitterIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            twitterIntent.setType("video/*");
            twitterIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_by_dexati)+ " " + getString(R.string.share_link) + getApplicationContext().getPackageName());

            // Same pinning as in shareToWhatsapp, with this target's prefix.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(twitterIntent, 0);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.toLowerCase().startsWith("com.twitter.android")) {
                    twitterIntent.setPackage(packageName);
                    break;
                }
            }
            startActivity(twitterIntent);
        }
    }

    public void shareToInstagram() {
        if (videoUri != null) {
            Intent instaIntent = new Intent(Intent.ACTION_SEND);
            instaIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            instaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            instaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            instaIntent.setType("video/*");
            instaIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_by_dexati)+ " " + getString(R.string.share_link) + getApplicationContext().getPackageName());

            // Same pinning pattern; without a match the intent is sent unpinned.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(instaIntent, 0);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.toLowerCase().startsWith("com.instagram.android")) {
                    instaIntent.setPackage(packageName);
                    break;
                }
            }
            startActivity(instaIntent);
        }
    }

    public void shareToSnapchat() {
        if (videoUri != null) {
            Intent snapchatIntent = new Intent(Intent.ACTION_SEND);
            snapchatIntent.putExtra(Intent.EXTRA_STREAM, videoUri);
            snapchatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            snapchatIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            snapchatIntent.setType("video/*");
            snapchatIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_by_dexati)+ " " + getString(R.string.share_link) + getApplicationContext().getPackageName());

            // Same pinning pattern for this target's package prefix.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(snapchatIntent, 0);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (packageName.toLowerCase().startsWith("com.snapchat.android")) {
                    snapchatIntent.setPackage(packageName);
                    break;
                }
            }
            startActivity(snapchatIntent);
        }
    }

    /**
     * Calls super.onBackPressed, not onBackPressed, because this class's override calls back into
     * handleExit and would recurse without end.
     */
    public final void handleExit() {
        if (AdManager.isAdReady(getApplication()))
            AdManager.showAd();
        super.onBackPressed();
    }

    /**
     * Nulls the static bitmaps and point arrays shared through MorphHelper so they are no longer
     * referenced once the task is reset.
     */
    public final void goHome() {
        MorphHelper.sourceBitmap = null;
        MorphHelper.targetBitmap = null;
        MorphHelper.x1Points = null;
        MorphHelper.y1Points = null;
        MorphHelper.x2Points = null;
        MorphHelper.y2Points = null;
        Intent intent = new Intent(VideoShareScreen.this, MainScreen.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the current task, this one
        // included, and makes the started screen the new root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Reached only after product details load; the price looked up for the subscription id is
     * inserted into the txt_iap_weeklyrate format string.
     */
    public final void showWeeklyCharge() {
        TextView iapRate = findViewById(R.id.text_view_weekly_charge);
        iapRate.setText(String.format(getString(R.string.txt_iap_weeklyrate),
                BillingUtils.getPrice(this, "picmorph.subscription.freetrial01")));
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult,
                                   List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf("KM", "onPurchasesUpdated: null BillingResult");
            return;
        }

        // Stored in the field before the switch so a later acknowledgement callback can report the
        // code this purchase flow returned.
        billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        String logMessage = "onPurchasesUpdated: responseCode:" + billingResponseCode +
                ",debugMessage" + debugMessage;

        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.OK:
                // A null purchase list under OK is still passed on to PurchaseHelper instead
                // of being dropped.
                if (purchases == null) {
                    PurchaseHelper.handlePurchases(billingClient, null, VideoShareScreen.this);
                } else { //Purchases not null
                    // An empty list under OK leaves purchaseMade as it was; only one or more
                    // purchases set it.
                    if (purchases.size() > 0)
                        purchaseMade = true;

                    PurchaseHelper.handlePurchases(billingClient, purchases, VideoShareScreen.this);
                }
                break;
            // This and every other non-OK code only log; purchase state and the UI are left
            // unchanged, and the default case does nothing.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                //user manually canceled the purchase
                Log.i("KM", "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i("KM", "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e("KM", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Log.i("KM", "onPurchasesUpdated: The feature is not supported");
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Log.i("KM", "onPurchasesUpdated: The user does not own this item");
                break;
            default:
        }
    }

    public void startBillingConnection() {
        // ownerTag is shared static state; onAcknowledgePurchaseResponse ignores callbacks unless
        // it still holds this same name when they arrive.
        PurchaseHelper.ownerTag = GifSharingActivity.class.getSimpleName();
        BillingClient.Builder billingclientbuilder = PurchaseHelper.createBillingBuilder(this);
        // Pending purchases and the purchase listener are configured on the builder, so both have
        // to be set before build() creates the client.
        billingclientbuilder.enablePendingPurchases();
        billingclientbuilder.setListener(this);
        billingClient = billingclientbuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                onBillingReady(VideoShareScreen.this);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * First hop of the chain onBillingReady, loadSkuDetails, querySkuDetails, onSkuLoaded,
     * onSkuDetailsLoaded, showWeeklyCharge, which ends with the price on screen.
     */
    public static void onBillingReady(VideoShareScreen videoShareScreen) {
        videoShareScreen.loadSkuDetails();
    }

    public final void loadSkuDetails() {
        PurchaseHelper.querySkuDetails(billingClient, this, new PurchaseHelper.SkuLoadListener() {
            @Override
            public void onSkuLoaded() {
                Log.e("KM", "onSkuLoaded : updating IAP charges in UI");
                VideoShareScreen.onSkuDetailsLoaded(VideoShareScreen.this);
            }
        });
    }

    public static void onSkuDetailsLoaded(VideoShareScreen videoShareScreen) {
        videoShareScreen.showWeeklyCharge();
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Returns early unless ownerTag still matches the name set in startBillingConnection.
        if (!PurchaseHelper.ownerTag.equals(GifSharingActivity.class.getSimpleName()))
            return;

        int billingResponseCode = billingResult.getResponseCode();
        String logMessage = "onAcknowledgePurchaseResponse: responseCode:" + billingResponseCode +
                ",debugMessage" + billingResult.getDebugMessage();

        // Cases: acknowledgement OK leads to success; acknowledgement error with purchaseMade true
        // also leads to success; only an error with purchaseMade false runs the failure task.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                && !purchaseMade) {
            new PurchaseHelper.PurchaseResultTask(
                    VideoShareScreen.this, this.billingResponseCode, billingResponseCode, false
            ).execute();
        } else {
            new PurchaseHelper.PurchaseResultTask(
                    VideoShareScreen.this, this.billingResponseCode, billingResponseCode, true
            ).execute();

            // After recording the purchase, restarts the app at SplashScreen in a cleared task and
            // finishes this activity.
            BillingUtils.setPurchased(this, true);

            Intent intent = new Intent(VideoShareScreen.this, SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The single View parameter is the signature android:onClick handlers require; the page opens
     * in whatever app handles ACTION_VIEW for that URI.
     */
    public void onTermsClick(View view) {
        Intent termsIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.appmaker.example/iosterms.html"));
        startActivity(termsIntent);
    }

    public void onPrivacyClick(View view) {
        Intent privacyIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.appmaker.example/privacy1android.html"));
        startActivity(privacyIntent);
    }

    /**
     * Moves to MainScreen in a cleared task only when restorePurchases reports true; otherwise the
     * screen stays as it is.
     */
    public void onRestoreClick(View view) {
        if (PurchaseHelper.restorePurchases(billingClient,
                this, this)) {
            Intent intent = new Intent(VideoShareScreen.this, MainScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Starts the subscription flow only once billingClient exists; the outcome comes back later
     * through onPurchasesUpdated.
     */
    public void onFreeTrialClick(View view) {
        if (billingClient != null)
            PurchaseHelper.launchPurchaseFlow(billingClient, this,
                    "picmorph.subscription.freetrial01", this);
    }
}
