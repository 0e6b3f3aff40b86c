package com.km.morph.imagesearch.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.km.morph.R;
import com.km.morph.imagesearch.adapter.PhotoAdapter;
import com.km.morph.imagesearch.listener.ItemClickListener;
import com.km.morph.imagesearch.listener.SearchResultListener;
import com.km.morph.imagesearch.model.WebSearchImageItem;
import com.km.morph.model.PicMorphPaths;
import com.km.morph.utils.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web search: asks the search URL (the provider, or the search setting) for the photos that
 * match the words, shows their thumbnails in a grid through PhotoAdapter (limited once the licence
 * has expired), and on a tap downloads the full photo into the search folder and hands its path
 * and licence to the listener.
 */
public class ImageSearchFragment extends Fragment implements ItemClickListener {

    private SearchResultListener listener;
    private String provider;
    private String pendingQuery;
    private RecyclerView recyclerView;

    public static ImageSearchFragment newInstance(SearchResultListener listener) {
        ImageSearchFragment fragment = new ImageSearchFragment();
        fragment.listener = listener;
        return fragment;
    }

    /** The search URL to ask; null keeps the search setting. */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_image_search, container, false);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pendingQuery != null) {
            search(pendingQuery);
        }
    }

    /** Searches for the words of query; an empty query asks nothing. Before the grid exists, the query waits for it. */
    public void search(String query) {
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        if (recyclerView == null) {
            pendingQuery = query;
            return;
        }
        pendingQuery = null;
        String searchUrl = provider != null ? provider : getString(R.string.image_search_url);
        new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, searchUrl, query.trim());
    }

    @Override
    public void onItemClick(WebSearchImageItem item) {
        new DownloadTask(item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void toast(int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /** Copies what url answers into out; anything but 200 fails. */
    private static void fetch(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Asks the search URL for the words; null when it could not be asked or answered nonsense. */
    private class SearchTask extends AsyncTask<String, Void, List<WebSearchImageItem>> {
        @Override
        protected List<WebSearchImageItem> doInBackground(String... args) {
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                fetch(args[0] + "?q=" + URLEncoder.encode(args[1], "UTF-8"), body);
                JSONArray photos = new JSONObject(body.toString("UTF-8")).getJSONArray("photos");
                List<WebSearchImageItem> items = new ArrayList<>();
                for (int i = 0; i < photos.length(); i++) {
                    JSONObject photo = photos.getJSONObject(i);
                    items.add(new WebSearchImageItem(photo.getString("url"), photo.getString("thumbnail"),
                            photo.optString("licence", null)));
                }
                return items;
            } catch (IOException | JSONException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<WebSearchImageItem> items) {
            if (!isAdded()) {
                return;
            }
            if (items == null || items.isEmpty()) {
                recyclerView.setAdapter(null);
                toast(items == null ? R.string.search_failed : R.string.search_no_match);
                return;
            }
            PhotoAdapter adapter = new PhotoAdapter(getContext(), items, AppPreferences.isLicenceExpired(getContext()));
            adapter.setListener(ImageSearchFragment.this);
            recyclerView.setAdapter(adapter);
        }
    }

    /** Downloads the full photo into the search folder; its path, or null when that failed. */
    private class DownloadTask extends AsyncTask<Void, Void, String> {
        private final WebSearchImageItem item;

        DownloadTask(WebSearchImageItem item) {
            this.item = item;
        }

        @Override
        protected String doInBackground(Void... voids) {
            File file = new File(PicMorphPaths.searchDir, "search_" + System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                fetch(item.getUrl(), out);
                return file.getAbsolutePath();
            } catch (IOException e) {
                file.delete();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String path) {
            if (!isAdded()) {
                return;
            }
            if (path == null) {
                toast(R.string.search_download_failed);
            } else if (listener != null) {
                listener.returnResult(path, item.getLicence());
            }
        }
    }
}
