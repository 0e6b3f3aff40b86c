/*
 * Runs one download as an AsyncTask. onPreExecute checks the network on the main thread and may
 * show a dialog, and doInBackground hands the work to CatalogDownloader. Its percent updates come
 * back through publishProgress to the dialog and the callback, and onPostExecute reports the
 * result. The noInternet flag, set before the background step, decides both whether the download
 * runs and which callback method is used.
 */
package com.km.morph.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.km.morph.R;

import com.morphlib.core.util.CatalogDownloader;

import java.io.File;

/**
 * Downloads the zip at the given URL into the target file, showing the progress when asked, and
 * reports to the callback: the file's path, no network, or a failure (the partial file removed).
 */
public class ZipDownloadTask extends AsyncTask<String, Integer, String> {

    private final Context context;
    private final FileDownloadCallback callback;
    private final boolean showProgress;
    private final File targetFile;
    private ProgressDialog progressDialog;
    private boolean noInternet;

    public ZipDownloadTask(Context context, FileDownloadCallback callback, boolean showProgress, File targetFile) {
        this.context = context;
        this.callback = callback;
        this.showProgress = showProgress;
        this.targetFile = targetFile;
    }

    @Override
    protected void onPreExecute() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as no internet.
        noInternet = info == null || !info.isConnected();
        if (showProgress && !noInternet) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.downloading));
            // Not cancelable, so the user cannot dismiss the dialog while the download runs.
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        // Skips the download entirely; onPostExecute then calls onNoInternet rather than
        // onDownloadFailed.
        if (noInternet) return null;
        // publishProgress queues each percent for onProgressUpdate, which runs on the main thread.
        boolean done = CatalogDownloader.download(urls[0], targetFile, this::publishProgress);
        if (isCancelled()) targetFile.delete(); // a download cancelled on the way leaves nothing
        // A failed or unfinished download gives null, which onPostExecute reports as
        // onDownloadFailed.
        return done ? targetFile.getAbsolutePath() : null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) progressDialog.setProgress(values[0]);
        // The callback hears the progress whether or not a dialog is shown.
        callback.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String path) {
        dismissProgress();
        if (noInternet) {
            callback.onNoInternet();
        } else if (path == null) {
            callback.onDownloadFailed();
        } else {
            callback.onFileDownloaded(path);
        }
    }

    /**
     * For a cancelled task, AsyncTask calls this instead of onPostExecute, so no callback method
     * is called on cancel.
     */
    @Override
    protected void onCancelled() {
        dismissProgress();
        targetFile.delete();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
    }
}
