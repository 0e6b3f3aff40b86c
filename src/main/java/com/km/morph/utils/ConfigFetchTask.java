package com.km.morph.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.km.morph.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the licence server (the licence setting plus the request) for the user's licence. Only an
 * answer is kept: the licence in DataStore, its tier and expiry in AppPreferences, and only then
 * does the listener hear of it.
 */
public class ConfigFetchTask extends AsyncTask<String, Void, LicenceInfo> {

    public static final String LICENCE_REQUEST = "licence";

    public interface LicenceFetchListener {
        void onLicenceFetched(LicenceInfo licenceInfo);
    }

    private final Context context;
    private final LicenceFetchListener listener;

    public ConfigFetchTask(Context context, LicenceFetchListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected LicenceInfo doInBackground(String... requests) {
        try {
            URL url = new URL(context.getString(R.string.licence_server_url) + requests[0]
                    + "?package=" + context.getPackageName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            connection.disconnect();
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            LicenceInfo info = new LicenceInfo(answer.getString("tier"), answer.optBoolean("expired"));
            DataStore.writeObject(context, DataStore.LICENCE_KEY, info);
            AppPreferences.setTier(context, info.tier);
            AppPreferences.setLicenceExpired(context, info.expired);
            return info;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LicenceInfo info) {
        if (info != null && listener != null) {
            listener.onLicenceFetched(info);
        }
    }
}
