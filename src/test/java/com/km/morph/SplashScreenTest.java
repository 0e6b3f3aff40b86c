/*
 * Tests app start-up. The application's onCreate sets up the shared ImageLoader. SplashScreen
 * counts the launch, stores the SIM country and hands over to MainScreen, right away for an unpaid
 * user. A paid user, who has no ad to wait for, is handed over only after the timeout.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.utils.AppPreferences;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theApplicationConfiguresTheImageLoader() {
        // Destroyed first so isInited can only be true because of this onCreate.
        ImageLoader.getInstance().destroy();
        app.onCreate();
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test
    public void countsTheLaunchStoresTheCountryAndHandsOverWhenTheAdFinishes() {
        // Gives the SIM a country so the splash has one to store.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("de");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        assertEquals(1, AppPreferences.getLaunchCount(app));
        assertTrue(AppPreferences.isCountryFetched(app));
        // For an unpaid user the hand-over to MainScreen has already happened when setup returns.
        assertEquals(MainScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutAnAdToWaitForItHandsOverWhenTheTimeoutPasses() {
        BillingUtils.setPurchased(app, true);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Nothing has started yet at the end of setup.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Moving the paused looper's clock 5 seconds forward runs the timeout that opens
        // MainScreen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
