/*
 * Creates its title, message and bar views once and attaches them to the given panel in show().
 * update() then rewrites the title as "title number/count" and sets the bar. dismiss() hides the
 * panel and detaches the views, so a later show() can add them again.
 */
package com.morphlib.core.dialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The download progress panel: a title with the file's number, a message and a bar, shown in the
 * screen's own panel layout.
 */
public class DownloadProgress {

    private final LinearLayout panel;
    private final int count;
    private final String title;
    private final TextView titleText;
    private final TextView messageText;
    private final ProgressBar progressBar;

    public DownloadProgress(Context context, LinearLayout panel, int count, String title) {
        this.panel = panel;
        this.count = count;
        this.title = title;
        titleText = new TextView(context);
        messageText = new TextView(context);
        // The horizontal style gives a bar that shows a percent from 0 to 100 instead of spinning.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
    }

    public void show(String message) {
        // Clears whatever the panel held, including these same views from an earlier show, because
        // a view that already has a parent cannot be added again.
        panel.removeAllViews();
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(titleText);
        panel.addView(messageText);
        panel.addView(progressBar);
        titleText.setText(title);
        messageText.setText(message);
        progressBar.setProgress(0);
        panel.setVisibility(View.VISIBLE);
    }

    /** percent of file number (1 to the count given) done. */
    public void update(int percent, int number) {
        // With the title "Downloading" and a count of 3, file 2 reads "Downloading 2/3".
        titleText.setText(title + " " + number + "/" + count);
        progressBar.setProgress(percent);
    }

    public void dismiss() {
        panel.setVisibility(View.GONE);
        panel.removeAllViews();
    }
}
