/*
 * Launch screen that opens MainScreen after an ad finishes, after a 5-second timer, at once for
 * purchased users, or when a background licence fetch completes. onCreate starts that fetch only
 * when permissions are granted and nothing is cached, then picks one of three paths by launch
 * count, country-fetched state and purchase state. openMainScreen raises the stored launch count
 * and sets isNavigated, which the timer and ad callbacks check before navigating.
 */
package com.km.morph;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.km.gallerywithstickerlibrary.gallery.GalleryPermissionHelper;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.ConfigFetchTask;
import com.km.morph.utils.DataStore;
import com.km.morph.utils.LicenceInfo;

import lib.ads.client.AdManager;

import java.util.Locale;

public class SplashScreen extends AppCompatActivity implements AdManager.AdListener {
    /**
     * Set in openMainScreen; the timer and the ad callback read it so that a later trigger does
     * not navigate a second time.
     */
    private boolean isNavigated = false;

    /**
     * Runs only when gallery permissions are granted, and fetches only when the stored tier is
     * empty or no LicenceInfo is saved; when the fetch completes it navigates straight away.
     */
    private void fetchCountryInfo() {
        if (GalleryPermissionHelper.hasPermissions(this)) {
            LicenceInfo savedLicence = (LicenceInfo) DataStore.readObject(this, DataStore.LICENCE_KEY);
            String configJson = AppPreferences.getTier(this);
            if (TextUtils.isEmpty(configJson) || savedLicence == null) {
                // The thread-pool executor runs the fetch alongside other AsyncTasks instead of
                // queueing it behind them.
                new ConfigFetchTask(this, new ConfigFetchTask.LicenceFetchListener() {
                    @Override
                    public void onLicenceFetched(LicenceInfo licenceInfo) {
                        SplashScreen.this.openMainScreen();
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ConfigFetchTask.LICENCE_REQUEST);
            }
        }
    }

    /**
     * Read-modify-write of the stored count; for example, 3 becomes 4.
     */
    private void incrementLaunchCount() {
        int launchCount = AppPreferences.getLaunchCount(this);
        AppPreferences.setLaunchCount(this, launchCount + 1);
    }

    @Override
    public void onAdFinished() {
        if (!this.isNavigated) {
            openMainScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        boolean isPurchased = BillingUtils.isPurchased(this);
        int launchCount = AppPreferences.getLaunchCount(this);
        fetchCountryInfo();
        // The first launch, or a launch where the country was already fetched, takes the timed
        // path: the country is detected and stored and MainScreen opens after 5 s, unless the ad
        // finishes first.
        if (launchCount == 0 || AppPreferences.isCountryFetched(this)) {
            AppPreferences.setCountry(this, detectCountryName(this));
            AppPreferences.setSplashShown(this, false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppPreferences.setSplashShown(SplashScreen.this, false);
                    if (!SplashScreen.this.isNavigated) {
                        SplashScreen.this.openMainScreen();
                    }
                }
            }, 5000L);
            AdManager.loadAd(this, getApplication(), isPurchased, this);
        } else if (!isPurchased) {
            // Fallback in case the ad never reports back
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!SplashScreen.this.isNavigated) {
                        SplashScreen.this.openMainScreen();
                    }
                }
            }, 5000L);
            // The ad timeout is set before loadAd so the load uses it: 30000 ms after more than
            // five launches, 45000 ms otherwise; for example, launch count 6 gives 30000.
            if (launchCount > 5) {
                AdManager.timeoutMillis = 30000;
            } else {
                AdManager.timeoutMillis = 45000;
            }
            AdManager.loadAd(this, getApplication(), false, this);
        } else {
            // Purchased users do not wait; the ad manager still receives the purchase flag, and
            // MainScreen opens at once.
            AdManager.loadAd(this, getApplication(), isPurchased, this);
            openMainScreen();
        }
    }

    /**
     * The count is raised and the flag set before leaving, so callbacks that are still pending
     * find isNavigated true.
     */
    public void openMainScreen() {
        incrementLaunchCount();
        this.isNavigated = true;
        Intent mainIntent = new Intent(this, MainScreen.class);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Returns the display name, in the default locale, of the SIM country code, for example "US"
     * lower-cased to "us". Otherwise it uses the network country code, except on CDMA phones. It
     * returns null for codes that are not two letters and for any exception.
     */
    public String detectCountryName(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = telephonyManager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) {
                String code = simCountry.toLowerCase(Locale.US);
                Locale locale = new Locale("", code);
                return locale.getDisplayCountry();
            }
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                return null;
            }
            String networkCountry = telephonyManager.getNetworkCountryIso();
            if (networkCountry == null || networkCountry.length() != 2) {
                return null;
            }
            return new Locale("", networkCountry.toLowerCase(Locale.US)).getDisplayCountry();
        } catch (Exception e) {
            return null;
        }
    }
}
