/*
 * Lists video templates from a JSON catalog in a two-column grid and returns the chosen template
 * to the caller as the "data" extra with RESULT_OK. On create, a background CatalogLoadTask reads
 * the catalog from the local catalog directory, or downloads it, or falls back to a copy bundled
 * in assets, and only after that builds the grid. A tap sends paid templates to the purchase
 * screen for users who have not bought, fetches or unzips templates whose folder is absent or
 * empty, and finishes once the folder holds files. The running DownloadTask is kept in a field so
 * that back navigation can be held until it finishes.
 */
package com.km.morph.videomorph.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.km.morph.FileUtils;
import com.km.morph.R;
import com.km.morph.inapppurchase.IAPScreen;
import com.morphlib.core.dialog.DownloadProgress;
import com.morphlib.core.model.VideoTemplate;
import com.morphlib.core.model.catalog.VideoCatalog;
import com.km.morph.storage.StoragePaths;
import com.km.morph.utils.ZipExtractor;
import com.km.inapppurchase.BillingUtils;
import com.morphlib.core.ui.adapter.VideoTemplateAdapter;
import com.morphlib.core.util.CatalogDownloader;
import com.morphlib.core.util.CommonUtils;
import com.morphlib.core.util.TemplateFiles;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import lib.ads.client.AdManager;

/**
 * The VideoGalleryActivity class represents the activity for displaying and selecting videos.
 */
public class VideoGalleryActivity extends AppCompatActivity {


    /**
     * View for progress panel
     */
    public View progressPanel;
    /**
     * The name of the class.
     */
    public String className = getClass().getSimpleName();
    /**
     * Recycler view for list view
     */
    public RecyclerView videoList;
    /**
     * List of video templates from the catalog
     */
    public List<VideoTemplate> videos;
    /**
     * The latest download started. onBackPressed checks its status, so it stays set after
     * finishing, and a FINISHED task no longer holds back navigation.
     */
    public DownloadTask downloadTask;
    /**
     * Layout for downloading panel
     */
    public LinearLayout progressLayout;
    /**
     * InAppPurchase Flag
     */
    public boolean isPremium;

    /**
     * Handles a click on a video template.
     */
    private void onVideoClicked(VideoTemplate template) {
        // The purchase screen opens on top and this screen stays, so after buying the user has to
        // tap the template again.
        if (template.isPaid() && !BillingUtils.isPurchased(this)) {
            startActivity(new Intent(this, IAPScreen.class));
        } else if (!isDownloaded(template)) {
            startDownload(template);
        } else {
            finishWithResult(template);
        }
    }

    /**
     * Checks if a video is downloaded.
     */
    public final boolean isDownloaded(VideoTemplate template) {
        File file = StoragePaths.getTemplateDir(this, template.getFolderName());
        // A folder that exists but holds no files counts as not downloaded, so the template is
        // fetched again.
        return file.exists() && file.list().length > 0;
    }

    /**
     * Starts Download Task
     */
    public final void startDownload(VideoTemplate template) {
        // Runs on the thread pool executor instead of the serial one used by execute(), so it does
        // not queue behind other serial tasks such as CatalogLoadTask.
        this.downloadTask = new DownloadTask(template);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Sets the result and finishes the activity with the selected video.
     */
    public final void finishWithResult(VideoTemplate template) {
        // A null template leaves the screen open with no result set.
        if (template != null) {
            Intent intent = new Intent();
            intent.putExtra("data", template);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Sets the layout manager and the adapter of the video list.
     */
    public final void setupGrid() {
        videoList.setLayoutManager(new GridLayoutManager(this, 2));
        VideoTemplateAdapter adapter = new VideoTemplateAdapter(
                this, videos, this::onVideoClicked);
        videoList.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_gallery);
        progressPanel = findViewById(R.id.rl_progress_panel);
        videoList = findViewById(R.id.recycler_video_gallery);
        progressLayout = findViewById(R.id.layout_progress);
        isPremium = BillingUtils.isPurchased(this);
        setSupportActionBar(findViewById(R.id.toolbar_video_gallery));
        // Users who have not bought see an interstitial on entry, but only when AdManager reports
        // one ready.
        if (!isPremium && AdManager.isAdReady(getApplication()))
            AdManager.showAd();
        // Load the video catalog in background
        new CatalogLoadTask().execute();
    }

    @Override
    public void onBackPressed() {
        // Back is refused with a toast while the task is pending or running; with no download
        // started the field is null and back works.
        if (downloadTask != null && downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            Toast.makeText(this, getString(R.string.lbl_download_in_progress), Toast.LENGTH_SHORT).show();
        } else {
            if (!isPremium && AdManager.isAdReady(getApplication()))
                AdManager.showAd();
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button goes through the same download check and ad logic as the
            // back key.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class that represents a download task.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        public VideoTemplate video;
        public DownloadProgress progressDialog;

        public DownloadTask(VideoTemplate video) {
            this.video = video;
        }

        @Override
        public Boolean doInBackground(String... strings) {
            // Any earlier archive and extracted folder for this template are deleted first, so
            // leftovers from a previous attempt cannot mix with the new files.
            clearPartialDownload();
            boolean isDownloadSuccess = false;
            if (video.isRemote()) {
                // Remote archives come from the base URL string resource plus the archive name.
                // Each progress value is published paired with a fixed 1, which reaches the dialog
                // as its second argument.
                String source = getString(R.string.video_template_url) + video.getArchiveName();
                isDownloadSuccess = TemplateFiles.download(VideoGalleryActivity.this, source, video.getFolderName(), true,
                        progress -> {
                            publishProgress(progress, 1);
                        });
            } else {
                try {
                    // A local template is unzipped only when an asset with that archive name sits
                    // at the assets root; if it is absent, or an IOException occurs, the result
                    // stays false.
                    if (Arrays.asList(getAssets().list("")).contains(video.getArchiveName())) {
                        isDownloadSuccess = ZipExtractor.unzip(
                                getAssets().open(video.getArchiveName()),
                                StoragePaths.getTemplateDir(VideoGalleryActivity.this, video.getFolderName()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return isDownloadSuccess;
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (progressDialog != null)
                progressDialog.dismiss();
            // Success returns the template to the caller at once; failure only shows a toast and
            // the gallery stays open for another choice.
            if (result)
                finishWithResult(video);
            else {
                Toast.makeText(VideoGalleryActivity.this, getString(R.string.msg_download_failed), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // values[0] is the download progress and values[1] the fixed 1 from doInBackground;
            // the assets path publishes nothing, so this runs only for remote downloads.
            progressDialog.update(values[0], values[1]);
            super.onProgressUpdate(values);
        }

        public final void clearPartialDownload() {
            // The archive file sits directly in templatesDir beside the extracted folder of the
            // same template; both are removed and the result of delete is not checked.
            File templatesDir = new File(StoragePaths.getInstance(VideoGalleryActivity.this).templatesDir);
            File downloadFile = new File(templatesDir, video.getArchiveName());
            downloadFile.delete();
            File extractPath = new File(templatesDir, video.getFolderName());
            FileUtils.deleteDirectory(extractPath);
        }

        @Override
        public void onCancelled() {
            // A cancelled task removes its files, so a half-written folder cannot later pass
            // isDownloaded.
            clearPartialDownload();
            super.onCancelled();

        }

        @Override
        public void onPreExecute() {
            // Created before doInBackground starts, so onProgressUpdate and onPostExecute find the
            // dialog in place.
            progressDialog = new DownloadProgress(
                    VideoGalleryActivity.this, progressLayout, 1, "Downloading");
            progressDialog.show(getString(R.string.please_wait));
            super.onPreExecute();
        }
    }

    /**
     * Loads the video catalog from the cache, the server or the assets.
     */
    public class CatalogLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... voids) {
            File file;
            Reader reader;
            Gson gson = new Gson();
            try {
                // A catalog file already on disk is read as it is, without a new download. When it
                // is absent the catalog is downloaded to that same path for later visits, and if
                // the download fails the bundled asset copy is read instead.
                file = new File(StoragePaths.getInstance(VideoGalleryActivity.this).catalogDir,
                        "morphvideos-catalog.json");
                if (file.exists()) {
                    reader = new FileReader(file);
                    videos = gson.fromJson
                            (reader, VideoCatalog.class).getTemplates();
                } else {
                    if (CatalogDownloader.download(VideoGalleryActivity.this,
                            (getString(R.string.video_template_url) + "morphvideos-catalog.json"), file))
                        reader = new FileReader(file);
                    else
                        reader = new InputStreamReader(getAssets().open("morphvideos-catalog.json"));
                    videos = gson.fromJson
                            (reader, VideoCatalog.class)
                            .getTemplates();
                }
                // On an IOException videos keeps its earlier value, null on a first load, which
                // onPostExecute reports as having no templates.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void voids) {
            // Views are left alone when the activity is already finishing, since the result would
            // no longer be seen.
            if (isFinishing()) return;

            // Hide progress panel and setup grid if templates are available
            progressPanel.setVisibility(View.GONE);
            // A null or empty list hides the progress panel without building the grid and shows
            // the no-template toast instead.
            if (CommonUtils.hasItems(videos))
                setupGrid();
            else
                Toast.makeText(VideoGalleryActivity.this, getString(R.string.error_msg_no_template), Toast.LENGTH_SHORT).show();
            super.onPostExecute(voids);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // show progress panel while loading the catalog file
            progressPanel.setVisibility(View.VISIBLE);
        }
    }
}
