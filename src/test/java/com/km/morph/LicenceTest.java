/*
 * Checks that a first launch against a local licence server that has nothing to serve stores no
 * licence and still carries the app on to MainScreen. The server must be running before
 * SplashScreen is built, since the splash's background work happens during setup. The server is
 * stopped in the finally block whatever the assertions do. AsyncTasks are made to run inline so
 * that the whole splash flow finishes within setup and one looper idle.
 */
package com.km.morph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.DataStore;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusedLicenceKeepsNothingAndTheAppGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTask work now runs on the calling thread, so the splash's background requests are
        // over by the time setup() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server's root is a fresh, empty temporary folder, so it has no licence to hand back.
        LocalServer server = new LocalServer(folder.getRoot(), LocalServer.PORT).start();
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            // Drains anything the splash posted to the main looper, such as the delayed move to
            // the next screen.
            ShadowLooper.idleMainLooper();
            assertNull(DataStore.readObject(app, DataStore.LICENCE_KEY));
            assertEquals("", AppPreferences.getTier(app));
            assertFalse(AppPreferences.isLicenceExpired(app));
            // Only the finished ad opens MainScreen: the licence listener heard nothing.
            assertEquals(1, AppPreferences.getLaunchCount(app));
            assertEquals(MainScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            // A second poll returning null shows that exactly one screen was started, so
            // MainScreen was not opened twice.
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
