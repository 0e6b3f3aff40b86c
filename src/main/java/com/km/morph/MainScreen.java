/*
 * Runs the app's home screen, where the user picks two photos, starts a morph, and can buy a
 * subscription. The two photos live in the static MorphHelper bitmaps, which this screen reads on
 * resume and on back and frees on destroy. onCreate binds the Play billing service, which fills
 * billingService later and then loads owned purchases. It then chooses a premium path or an
 * ad-supported path. Permission requests, the purchase screen and purchase results come back
 * through onRequestPermissionsResult and onActivityResult, keyed by request code.
 */
package com.km.morph;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.km.gallerywithstickerlibrary.gallery.GalleryPermissionHelper;
import com.km.inapppurchase.BillingUtils;
import com.km.inapppurchase.OwnedPurchasesTask;
import com.km.morph.inapppurchase.IAPScreen;
import com.km.morph.inapppurchase.RestorePurchaseActivity;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.ConfigFetchTask;
import com.km.morph.utils.DataStore;
import com.km.morph.utils.LicenceInfo;
import com.android.vending.billing.IInAppBillingService;
import lib.ads.client.BannerAdLoader;
import lib.ads.client.AdManager;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener and the drawer listener itself, so onClick and
 * onNavigationItemSelected handle the go-pro button and every drawer entry.
 */
public class MainScreen extends AppCompatActivity implements View.OnClickListener,NavigationView.OnNavigationItemSelectedListener{

    /**
     * Hidden for premium users. When tapped, it starts a purchase of the free-trial subscription
     * through the bound billing service.
     */
    private LinearLayout goProLayout;

    /**
     * Hidden together with goProLayout once the user is premium.
     */
    private LinearLayout purchaseLayout;

    private TextView privacyText;
    private TextView termsText;
    private TextView cancelSubscriptionText;
    private TextView freeTrialText;
    /**
     * Filled from a format string with the free-trial subscription price, first in onCreate and
     * again by showSubscriptionInfo.
     */
    private TextView subscriptionInfoText;

    private ImageView firstPhotoView;
    private ImageView secondPhotoView;
    /**
     * Stays hidden until both MorphHelper bitmaps are present, and onResume makes that check.
     */
    private Button morphButton;

    /**
     * Read once in onCreate and not refreshed while this screen lives. It decides between the
     * premium path and the ad-supported path.
     */
    boolean isPremium;

    /**
     * Null until serviceConnection connects and null again after a disconnect, so every user of it
     * must check it first.
     */
    private IInAppBillingService billingService;
    // Whether the billing service was bound, connected or not yet.
    private boolean billingBound;
    /**
     * Static, and copied into every purchase report JSON in onActivityResult. It is assigned only
     * on the non-premium path, so a premium launch keeps whatever value it already held.
     */
    public static int launchNumber;
    // Set when this screen starts a new MainScreen in its place, which shows the same photos.
    private boolean restarting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home_slide_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On first launch only, stores the country name from getCountryName and then clears the
        // flag, so later launches skip the telephony lookup. A null country name is passed on as
        // is.
        if(AppPreferences.isFirstLaunch(MainScreen.this)) {
            AppPreferences.setCountry(MainScreen.this,getCountryName(MainScreen.this));
            AppPreferences.setFirstLaunch(MainScreen.this, false);
        }


        // Binds to the Play Store billing service, naming its package explicitly. The bind result
        // is kept so that onDestroy unbinds only after a successful bind.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        billingBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        goProLayout = findViewById(R.id.button_go_pro);
        purchaseLayout = findViewById(R.id.purchaselayout);

        goProLayout.setOnClickListener(this);

        // Premium state comes from the stored flag. PurchaseCheckTask later checks it against the
        // billing service.
        isPremium = BillingUtils.isPurchased(MainScreen.this);

        if(isPremium){
            AdManager.loadAd(this,getApplication(),true, null);
            goProLayout.setVisibility(View.GONE);
            purchaseLayout.setVisibility(View.GONE);
            navigationView.getMenu().findItem( R.id.nav_shop).setVisible(false);
            // Delays the ownership check by 3000 ms, so the bind started above has had three
            // seconds to connect before PurchaseCheckTask reads billingService.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    PurchaseCheckTask purchaseCheckTask = new PurchaseCheckTask();
                    purchaseCheckTask.execute();
                }
            }, 3000);

        }
        else{
           BannerAdLoader.loadBanner(null, this);

            //get launch number from AppPreferences
            launchNumber = AppPreferences.getLaunchCount(this);
            //check launchNumber is a multiple of 3
             if (launchNumber%3 == 0) {
                 // Opens the purchase screen on every third launch count, using request code 104.
                 // Counts 3 and 6 open it, counts 4 and 5 do not, and a count of 0 also does.
                 startActivityForResult(new Intent(this, IAPScreen.class), 104);
             }

            // Shows an ad only if one is already loaded; otherwise nothing is shown.
            if(AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
        }

        privacyText = (TextView) findViewById(R.id.txt_privacy);
        termsText = (TextView) findViewById(R.id.txt_terms);
        cancelSubscriptionText = (TextView) findViewById(R.id.txt_cancel_subscription);
        privacyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.photo-app.example/privacy1android.html"));
                startActivity(i);
            }
        });

        cancelSubscriptionText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                 i.setData(Uri.parse("https://support.google.com/googleplay/answer/7018481?co=GENIE.Platform%3DAndroid"));
                startActivity(i);
            }
        });

        termsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.photo-app.example/iosterms.html"));
                startActivity(i);
            }
        });

        subscriptionInfoText = (TextView) findViewById(R.id.tv_subscription_info);
        // week_subscription_info is a format string with one slot, which is filled with the
        // free-trial price. showSubscriptionInfo repeats this after owned purchases are loaded.
        String period = getString(R.string.week_subscription_info);
        String price = BillingUtils.getPrice(this,"picmorph.subscription.freetrial01");
        subscriptionInfoText.setText(String.format(period, price));
        firstPhotoView = findViewById(R.id.addPhoto1);
        secondPhotoView = findViewById(R.id.addPhoto2);
        morphButton = findViewById(R.id.btnStartMorphing);
        // Hidden here; onResume shows it again only when both photos are set.
        morphButton.setVisibility(View.GONE);

        // Does nothing without gallery permissions. onRequestPermissionsResult calls it again
        // after a storage grant.
        fetchAppData();


    }

    /**
     * Returns the display name of the country from the SIM's two-letter ISO code. It falls back to
     * the network's code, but not on CDMA phones. For a SIM code "fr", the Locale built with an
     * empty language and that region gives the country name in the default locale's language. Any
     * exception, or a code that is not exactly two letters, gives null.
     */
    public String getCountryName(Context context)
    {
        String countryName = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryName = tm.getSimCountryIso();
            if (countryName != null && countryName.length() == 2) {
                Locale loc = new Locale("",countryName.toLowerCase(Locale.US));
                return loc.getDisplayCountry();
            }

            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                countryName = tm.getNetworkCountryIso();
                if (countryName != null && countryName.length() == 2) {
                    return new Locale("", countryName.toLowerCase(Locale.US)).getDisplayCountry();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Opens the purchase screen with request code 104, and the choice made there comes back to
     * onActivityResult. The drawer's shop entry also calls this, with a null view.
     */
    public void onClickOpenPurchase(View view) {
        startActivityForResult(new Intent(this, IAPScreen.class), 104);
    }

    public void onClickOpenSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_FIRST_PHOTO:
                if (hasStoragePermission()) {

                    fetchAppData();

                    selectFirstImage();
                }else{
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.goToPermissionSetting,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(MainScreen.this);
                        }
                    });
                    snackbar.show();
                }
                break;
            case REQUEST_PERMISSION_SECOND_PHOTO:
                if (hasStoragePermission()) {

                    fetchAppData();

                    selectSecondImage();
                }else{
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.goToPermissionSetting,new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppSettings(MainScreen.this);
                        }
                    });
                    snackbar.show();
                }
                break;
            default:
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Checks only the write-storage permission, the same one that selectImage checks through
     * ContextCompat.
     */
    private boolean hasStoragePermission(){
        return checkCallingOrSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The request codes also select the photo slot: selectImage and onRequestPermissionsResult
     * both switch on them to decide which photo is being chosen.
     */
    private static final int REQUEST_PERMISSION_FIRST_PHOTO = 211;
    private static final int REQUEST_PERMISSION_SECOND_PHOTO = 212;

    /**
     * The package URI built from the app's own package name makes the system settings open this
     * app's details page.
     */
    public static void openAppSettings(final Activity context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Without write permission, it either shows a snackbar whose action asks for the permission
     * (when the system says a rationale is due) or asks directly. The answer returns to
     * onRequestPermissionsResult with the same requestCode. With permission already held, it opens
     * the picker for the matching slot; any other request code does nothing.
     */
    private void selectImage(int requestCode)
    {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.LinearLayout1), R.string.permissions_not_granted_rw, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.done, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ActivityCompat.requestPermissions(MainScreen.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                    }
                });
                snackbar.show();
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_PERMISSION_FIRST_PHOTO:
                    Intent intent = new Intent(this, ImageSelectionOptionActivity.class);
                    // One flag is true and the other false, telling the picker which of the two
                    // photos it is choosing.
                    intent.putExtra("isFirstImage",true);
                    intent.putExtra("isSecondImage",false);
                    startActivity(intent);

                    break;

                case REQUEST_PERMISSION_SECOND_PHOTO:
                    intent = new Intent(this, ImageSelectionOptionActivity.class);
                    intent.putExtra("isFirstImage",false);
                    intent.putExtra("isSecondImage",true);
                    startActivity(intent);

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Before anything else, both photo views are refreshed from the shared MorphHelper
        // bitmaps, and any empty slot shows the add icon.
        if (MorphHelper.targetBitmap != null)
        {
            secondPhotoView.setImageBitmap(MorphHelper.targetBitmap);

        }
        else
        {
            secondPhotoView.setImageResource(R.drawable.add_icon);

        }
        if (MorphHelper.sourceBitmap != null)
        {
            firstPhotoView.setImageBitmap(MorphHelper.sourceBitmap);
        }
        else
        {

            firstPhotoView.setImageResource(R.drawable.add_icon);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. Otherwise a ready ad is shown instead of going back,
        // so this screen closes on back only when no ad is ready.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {


            if(AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }else
                super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        // A purchase needs a connected billing service. Before connection, or after a disconnect,
        // the user gets a retry toast instead.
        if(v.getId() == R.id.button_go_pro) {

            if(billingService!=null)
            BillingUtils.launchPurchase(billingService, this, "picmorph.subscription.freetrial01");
            else
                Toast.makeText(MainScreen.this,getString(R.string.retry_tobuy),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shares a text made of two string resources and a store link built from this app's package
     * name, followed by referral parameters.
     */
    private void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        final String appPackageName = getPackageName();

        shareIntent.setType("text/plain");
        String shareMessage = getString(R.string.shared_by_dexati) + " " + getString(R.string.share_link) + appPackageName + "&referrer=utm_source%3Dsocialsharehome%26utm_medium%3Dgenericshare";
        shareIntent.putExtra(Intent.EXTRA_TEXT, " " + shareMessage);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.lbl_share_app)));
    }


    @Override
    protected void onResume() {
        // Runs on every return to this screen, for example from the picker or the morph screen.
        // The photo views follow MorphHelper's static bitmaps, and the morph button appears only
        // when both are non-null.
        morphButton.setVisibility(View.GONE);

        if (MorphHelper.targetBitmap != null)
            secondPhotoView.setImageBitmap(MorphHelper.targetBitmap);
        else
            secondPhotoView.setImageResource(R.drawable.add_icon);

        if (MorphHelper.sourceBitmap != null)
            firstPhotoView.setImageBitmap(MorphHelper.sourceBitmap);
        else
            firstPhotoView.setImageResource(R.drawable.add_icon);

        if((MorphHelper.sourceBitmap!=null) && (MorphHelper.targetBitmap != null)){
            morphButton.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Recycling the shared bitmaps frees their memory but makes them unusable. It is skipped
        // on a configuration change and on a purchase restart, because the next MainScreen still
        // shows them. Any failure is ignored so that unbinding still runs.
        try {
            // A rotation or a restart leaves the photos to the new screen.
            boolean release = !isChangingConfigurations() && !restarting;
            if (release && MorphHelper.sourceBitmap != null) {
                MorphHelper.sourceBitmap.recycle();
                MorphHelper.sourceBitmap = null;
            }
            if (release && MorphHelper.targetBitmap != null) {
                MorphHelper.targetBitmap.recycle();
                MorphHelper.targetBitmap = null;
            }
        } catch (Exception e) {

        }
        if (billingBound) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Only RESULT_OK results go through the switch. A non-OK result is acted on only for
        // request code 2001.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {

                // A 2001 result carries the purchase JSON and the response code as extras. If the
                // JSON parses and has a productId, the premium flag is set and a success report
                // with the launch count goes to the server task. The screen then restarts, so
                // onCreate rebuilds it in premium mode.
                case 2001:

                    try {

                        String result = "Second Purchase result :" + data;

                        if (data != null) {

                            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                            try {
                                JSONObject jo = new JSONObject(purchaseData);
                                String sku = jo.getString("productId");
                                BillingUtils.setPurchased(this, true);
                                jo.put("RESULT", "SUCCESS");
                                jo.put("RESPONSE_CODE", responseCode);
                                jo.put("launchNumber", launchNumber);

                                BillingUtils.ServerRequestTask mTask = new BillingUtils.ServerRequestTask(jo);
                                mTask.execute();

                                // restarting is set before finish, so the onDestroy that follows
                                // keeps the photos for the new screen.
                                Intent intent = new Intent(MainScreen.this, MainScreen.class);
                                startActivity(intent);
                                restarting = true;
                                finish();

                                String purchaseResult = "Success in purcahsing :" + sku;

                            } catch (JSONException e) {

                            }

                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;

                case 104:
                    try {
                        if (data == null) return;
                        // The purchase screen's choice arrives in the "purcaseType" extra. A
                        // missing extra defaults to the monthly product, and the restore value
                        // checks existing ownership instead of buying.
                        String purchaseType = data.getStringExtra("purcaseType");
                        if(purchaseType==null)purchaseType = "picmorph.subscription.monthly01";

                        if(purchaseType.equals("picmorph.restore")) {
                             // If restore finds a purchase, the screen restarts in premium mode.
                             // Otherwise the restore screen opens with the same code 104, so its
                             // result comes back through this case.
                             boolean restored = BillingUtils.restoreIfOwned(billingService, this);
                             if(restored){
                                Intent intentB = new Intent(MainScreen.this, MainScreen.class);
                                startActivity(intentB);
                                restarting = true;
                                finish();

                            }else {
                                Intent intentC = new Intent(this, RestorePurchaseActivity.class);
                                startActivityForResult(intentC, 104);
                            }
                        }else {
                            BillingUtils.launchPurchase(billingService, this, purchaseType);
                        }

                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;

                default:
                    break;
            }

        } else if (requestCode == 2001) {
            // A non-OK 2001 result is reported as FAIL with its response code and the launch
            // count. If the extras are missing, the throw is caught and the report is silently
            // dropped.
            try {
                String purchaseResult = "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras();
                JSONObject jo = new JSONObject();
                jo.put("RESPONSE_CODE", data.getExtras().getInt("RESPONSE_CODE"));
                jo.put("RESULT", "FAIL");
                jo.put("launchNumber", launchNumber);
                BillingUtils.ServerRequestTask mTask = new BillingUtils.ServerRequestTask(jo);
                mTask.execute();
            } catch (Throwable t) {

            }

        }
    }


    /**
     * Runs on a background thread and only ever clears the premium flag, when the billing service
     * reports no owned purchase. onPostExecute does nothing, so a cleared flag takes effect on the
     * next onCreate.
     */
    private class PurchaseCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            if (!BillingUtils.hasOwnedPurchase(billingService, MainScreen.this)) {
                BillingUtils.setPurchased(MainScreen.this, false);
                return false;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Boolean hasOwnedPurchase) {
        }
    }

    public void startMorphing(View view){
        Intent intent=new Intent(MainScreen.this,MorphingActivity.class);
        startActivity(intent);
    }

    /**
     * These binder callbacks keep billingService current. On connect, owned purchases are loaded
     * and then the subscription texts are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);

            if (billingService != null) {
                checkSubscriptionStatus();
            }
        }
    };

    private void checkSubscriptionStatus() {
        // Runs on the thread pool rather than the serial AsyncTask executor. When it completes,
        // the callback refreshes the subscription texts.
        OwnedPurchasesTask task = new OwnedPurchasesTask(this, billingService, new OwnedPurchasesTask.OwnedPurchasesCallback() {
            @Override
            public void onComplete() {
                showSubscriptionInfo();
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts a background licence request only when gallery permissions are held and either the
     * stored tier is empty or no LicenceInfo is stored under LICENCE_KEY. The listener ignores the
     * fetched result.
     */
    private void fetchAppData(){

        if (GalleryPermissionHelper.hasPermissions(this)) {

            LicenceInfo info = (LicenceInfo) DataStore.readObject(this, DataStore.LICENCE_KEY);

            if (TextUtils.isEmpty(AppPreferences.getTier(this)) || info == null) {
                ConfigFetchTask task = new ConfigFetchTask(this, new ConfigFetchTask.LicenceFetchListener() {
                    @Override
                    public void onLicenceFetched(LicenceInfo info) {

                    }
                });
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ConfigFetchTask.LICENCE_REQUEST);

            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_firstphoto) {

            // Both photo entries go through selectImage, so the permission check comes first.
            selectImage(REQUEST_PERMISSION_FIRST_PHOTO);

        } else if (id == R.id.nav_secondphoto) {

            selectImage(REQUEST_PERMISSION_SECOND_PHOTO);

        } else if (id == R.id.nav_share) {
            shareApp();

        } else if (id == R.id.nav_privacy_policy) {

            Intent privacyIntent = new Intent(Intent.ACTION_VIEW);
            privacyIntent.setData(Uri.parse("https://www.photo-app.example/privacy1android.html"));
            startActivity(privacyIntent);

        } else if (id == R.id.nav_setting) {
            onClickOpenSettings(null);

        } else if (id == R.id.nav_shop) {
            onClickOpenPurchase(null);

        }else if (id == R.id.nav_unsubscribe) {
            // Reuses the click handler of the cancel-subscription text.
            cancelSubscriptionText.performClick();

        }

        // Every selection closes the drawer and returns true to mark it handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Called after a fresh storage grant, so it skips the permission check that selectImage makes.
     */
    private void selectFirstImage() {
        Intent intent = new Intent(this, ImageSelectionOptionActivity.class);
        intent.putExtra("isFirstImage",true);
        intent.putExtra("isSecondImage",false);
        startActivity(intent);
    }

    private void selectSecondImage() {
        Intent intent = new Intent(this, ImageSelectionOptionActivity.class);
        intent.putExtra("isFirstImage",false);
        intent.putExtra("isSecondImage",true);
        startActivity(intent);
    }

    public void onSelectPhoto1(View view) {
        selectImage(REQUEST_PERMISSION_FIRST_PHOTO);
    }

    public void onSelectPhoto2(View view) {
        selectImage(REQUEST_PERMISSION_SECOND_PHOTO);
    }

    /**
     * Called from the owned-purchases callback. It fills the free-trial and subscription texts
     * with the free-trial product's price through their format strings.
     */
    private void showSubscriptionInfo(){
        freeTrialText = (TextView) findViewById(R.id.txt_free_trail);
        subscriptionInfoText = (TextView) findViewById(R.id.tv_subscription_info);
        String weeklyRate = getString(R.string.txt_iap_weeklyrate);
        String price = BillingUtils.getPrice(this,"picmorph.subscription.freetrial01");
        freeTrialText.setText(String.format(weeklyRate, price));

        String period = getString(R.string.week_subscription_info);
        subscriptionInfoText.setText(String.format(period, price));
    }
}
