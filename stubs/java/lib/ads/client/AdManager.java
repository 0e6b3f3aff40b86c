/*
 * Stand-in for the ad library's interstitial manager. Ads are not rebuilt: no ad is ever ready,
 * showing does nothing, and loading reports finished at once (unless the user is ad-free, when
 * nothing is loaded and nothing reports).
 */
package lib.ads.client;

import android.app.Activity;
import android.app.Application;

public class AdManager {

    public interface AdListener {
        void onAdFinished();
    }

    /** How long a caller may wait for an ad to load. */
    public static int timeoutMillis = 45000;

    public static void loadAd(Activity activity, Application application, boolean adFree, AdListener listener) {
        if (!adFree && listener != null) {
            listener.onAdFinished();
        }
    }

    public static boolean isAdReady(Application application) {
        return false;
    }

    public static void showAd() {
    }

    public static void setAdFree(boolean adFree) {
    }
}
