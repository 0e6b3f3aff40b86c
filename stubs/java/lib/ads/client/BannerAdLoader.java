/*
 * Stand-in for the ad library's banner loader. Ads are not rebuilt: the container stays empty.
 */
package lib.ads.client;

import android.app.Activity;
import android.view.ViewGroup;

public class BannerAdLoader {

    public static void loadBanner(ViewGroup container, Activity activity) {
        if (container != null) {
            container.removeAllViews();
        }
    }
}
