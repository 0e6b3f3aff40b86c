/*
 * Looks up the three progress bars in the given layout, zeroes them and makes the layout visible,
 * all on construction; callers then set each bar by its number, starting at 1. For a user who has
 * not purchased, the ad space is shown and a banner is loaded into it.
 */
package com.km.morph.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.km.morph.R;

import lib.ads.client.BannerAdLoader;

/**
 * The three progress bars of a morph (morphing, frames, saving) in the progress layout, which it
 * shows; a user who has not purchased also sees the ad space there.
 */
public class ProgressIndicator {

    private final ProgressBar[] bars;

    public ProgressIndicator(Context context, LinearLayout progressLayout, boolean isPurchased) {
        bars = new ProgressBar[]{progressLayout.findViewById(R.id.progress_bar1),
                progressLayout.findViewById(R.id.progress_bar2), progressLayout.findViewById(R.id.progress_bar3)};
        ViewGroup adSpace = progressLayout.findViewById(R.id.progress_ad_space);
        adSpace.setVisibility(isPurchased ? View.GONE : View.VISIBLE);
        // The banner loader needs an Activity; with any other context the ad space is visible but
        // nothing is loaded into it.
        if (!isPurchased && context instanceof Activity) {
            BannerAdLoader.loadBanner(adSpace, (Activity) context);
        }
        // Zeroed before the layout is shown, so a reused layout never shows the previous morph's
        // values.
        reset();
        progressLayout.setVisibility(View.VISIBLE);
    }

    /** Sets bar 1, 2 or 3 to progress (0 to 100). */
    public void setProgress(int progress, int bar) {
        // bar counts from 1, so bar 1 is progress_bar1; 0 or 4 is outside the array.
        bars[bar - 1].setProgress(progress);
    }

    public void reset() {
        for (ProgressBar bar : bars) {
            bar.setProgress(0);
        }
    }
}
