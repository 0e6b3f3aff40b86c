package com.km.morph.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.km.morph.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
        noInternet = info == null || !info.isConnected();
        if (showProgress && !noInternet) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(context.getString(R.string.downloading));
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        if (noInternet) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(targetFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled()) throw new IOException("cancelled");
                    out.write(buffer, 0, read);
                    done += read;
                    if (total > 0) publishProgress((int) (done * 100 / total));
                }
            }
            return targetFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            targetFile.delete();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) progressDialog.setProgress(values[0]);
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
