/*
 * Lets the user pick one image for a morph from several sources: built-in drawable faces, paid
 * category packs downloaded as zip files, the app's own image folder, recent media-store photos,
 * the camera, a system picker, or a search activity. The category list and a chosen category's
 * images share one grid. The browsing flag and the imagePaths list decide what a tap in that grid
 * means. Downloaded packs are stored in the app data directory and reused once a preference flag
 * marks them as extracted. Categories other than the first are unlocked through a Play Billing
 * purchase flow started from this screen.
 */
package com.km.morph.gallery;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.MorphHelper;
import com.km.morph.R;
import com.km.morph.adapter.CategoryAdapter;
import com.km.morph.adapter.ImageAdapter;
import com.km.morph.adapter.RecentPhotoAdapter;
import com.km.morph.billing.PurchaseHelper;
import com.km.morph.facejson.FaceData;
import com.km.morph.facejson.FaceJsonParser;
import com.km.morph.imagesearch.FlickerSearchActivity;
import com.km.morph.inapppurchase.IAPScreen;
import com.km.morph.model.CategoryItem;
import com.km.morph.storage.StoragePaths;
import com.km.morph.FileUtils;
import com.km.morph.util.ImportImageTask;
import com.km.morph.util.PackageUtils;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.FacePoints;
import com.km.morph.utils.FileDownloadCallback;
import com.km.morph.utils.TextFileReader;
import com.km.morph.utils.ZipDownloadTask;
import com.km.morph.utils.ZipExtractor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import lib.ads.client.AdManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Picker screen that returns one image to its caller and then finishes. Preset and downloaded
 * images go back through MorphHelper's static source/target fields, with only an "isFromPredefined"
 * flag in the result. Imported images go back as a Uri in the result data.
 */
public class ImageGalleryScreen extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {
    /**
     * Shown only while a category's images fill the grid. It is hidden by resetToPresets and at
     * startup.
     */
    ImageView backCategoryView;
    /**
     * Built once in initViews and put back by resetToPresets, so returning to the list reuses the
     * same adapter and its click listener.
     */
    CategoryAdapter categoryAdapter;
    ImageLoader imageLoader;
    /**
     * Read from the "isFirstImage" and "isSecondImage" extras. They pick the MorphHelper slot a
     * pick fills. If neither is set, grid taps fill no slot and the screen stays open. If both are
     * set, both slots get the same image.
     */
    boolean firstImageMode;
    boolean secondImageMode;
    /**
     * Lists files from the StoragePaths image folder, newest first; a tap returns the file
     * directly.
     */
    RecyclerView recentRecycler;
    /**
     * Three-column grid. Its adapter switches between the category list and an ImageAdapter over
     * imagePaths.
     */
    RecyclerView presetRecycler;
    /**
     * Built in initBilling. Needed by PurchaseHelper both for handling updates and for launching
     * the purchase flow.
     */
    BillingClient billingClient;
    /**
     * Replaced with a new list in onPreExecute, filled on a pool thread and read in onPostExecute
     * on the UI thread.
     */
    ArrayList<Uri> recentImages;
    /**
     * Holds the running pack download. While it is non-null, back cancels or drops it instead of
     * leaving.
     */
    ZipDownloadTask downloadTask;
    /**
     * True while the grid shows the category list. The category click handler branches on it,
     * showing a category's images sets it to false, and resetToPresets sets it back to true.
     */
    boolean browsing = true;
    // for camera
    final ActivityResultLauncher<Intent> cameraLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onCameraResult);
    /**
     * File path stored as the DATA column of the media-store row the camera writes to.
     */
    private File cameraFile;
    /**
     * Checked in onDestroy and cancelled if still running.
     */
    private AsyncTask<Void, Void, Void> recentTask;
    /**
     * Folder and zip base name of the current downloadable pack, e.g. "Clowns". If a label matches
     * none of the known categories, the previous value stays.
     */
    private String categoryName;
    private ArrayList<String> imagePaths;
    /**
     * Parsed from the current pack's faces.txt. setMorphImage searches it by name, and while it is
     * null, taps on downloaded images do nothing.
     */
    private ArrayList<FaceData> facePoints;
    /**
     * Zip name for the current pack download, e.g. "Baby.zip". It is both the remote file name and
     * the local file name.
     */
    private String zipFileName;
    /**
     * Set to dataDir/categoryName; after extraction, images are listed from this folder.
     */
    private String extractDir;
    /**
     * Content Uri of the media-store row created in onClickCamera. onCameraResult imports it once
     * the camera reports success.
     */
    private Uri cameraUri;
    /**
     * Kept from the last purchase update so that onAcknowledgePurchaseResponse can pass it on
     * together with the acknowledge result.
     */
    private int billingResponseCode;
    /**
     * Set once a successful update carries a non-empty purchase list, and never cleared. While it
     * is set, onAcknowledgePurchaseResponse takes the success path whatever the acknowledge code.
     */
    private boolean hasPurchases;

    public static String removeText(String text, String oldText) {
        return text.replace(oldText, "");
    }

    /**
     * Looks up the MIME type from the URL's extension with the platform MimeTypeMap, e.g.
     * "/x/pic.jpg" gives "jpg", then "image/jpeg". Returns null when the extension is unknown.
     */
    public static String getMimeType(String url) {
        String type = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Completion callback for ImportImageTask. Only resultUri is put into the result data, and the
     * activity then finishes.
     */
    private void returnResult(Uri resultUri, File cameraFile, boolean deletePreviousMorphedImage) {
        Intent returnIntent = new Intent();
        returnIntent.setData(resultUri);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Items from the app's image folder skip ImportImageTask. The file is wrapped in a
     * FileProvider content Uri, using the authority packageName + ".FileProvider", and returned as
     * is.
     */
    private void returnFile(int index, File currentFile) {
        Uri uriForFile = FileProvider.getUriForFile(ImageGalleryScreen.this, this.getPackageName() + ".FileProvider", currentFile);
        Intent returnIntent = new Intent();
        returnIntent.setData(uriForFile);
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    private void onSearchPanelClick(View v) {
        openFlickrSearch(null);
    }

    private void onRecentImageClick(Uri imageUri, View view) {
        importImage(imageUri);
    }

    /**
     * The camera writes into cameraUri, which was created before launch. On RESULT_OK it goes
     * through the same import path as gallery picks. Any other result leaves the screen as it was.
     */
    private void onCameraResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (this.cameraUri != null) {
                importImage(cameraUri);

            }
        }
    }

    /**
     * Binds at most as many items as there are fixed views. With 8 recent images and 4 views, the
     * first 4 are shown and the loop stops. Each view gets the Uri at its own index.
     */
    private void updateRecentViews() {
        if (recentImages != null && recentImages.size() > 0) {
            //Get recent image views
            ImageView[] recentViews = getRecentImageViews();
            for (int i = 0; i < recentImages.size(); i++) {
                if (i >= recentViews.length) {
                    break;
                }

                // A fresh final local for each pass, so each click lambda captures its own Uri.
                final Uri imgUri = recentImages.get(i);

                Glide.with(getApplicationContext()).load(imgUri).apply(new RequestOptions().centerCrop()).into(recentViews[i]);
                //Register on click listener
                recentViews[i].setOnClickListener(view -> onRecentImageClick(imgUri, view));
            }
        }
    }

    /**
     * Maps a category label to its folder name. Stored images are used only if both the zip file
     * exists and the preference flag is set. Otherwise the pack is downloaded, which also covers a
     * zip left behind by a failed extraction.
     */
    private void selectCategory(String ctg) {
        if (ctg.equalsIgnoreCase(getString(R.string.animals_pro))) {
            categoryName = "AnimalFace";
        } else if (ctg.equalsIgnoreCase(getString(R.string.clowns))) {
            categoryName = "Clowns";
        } else if (ctg.equalsIgnoreCase(getString(R.string.babies))) {
            categoryName = "Baby";
        } else if (ctg.equalsIgnoreCase(getString(R.string.ghosts))) {
            categoryName = "Ghosts";
        }

        // The preference flag is written only after a successful unzip. It stops a half-finished
        // pack whose zip is present from being shown.
        if (hasDownloadedZip(categoryName) && AppPreferences.isCategoryDownloaded(this, ctg)) {
            String dataDir;
            PackageManager packageManager = getPackageManager();
            String packageName = getPackageName();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                dataDir = packageInfo.applicationInfo.dataDir;

                // Collects .jpg files by lower-cased name, so "A.JPG" is included too.
                List<File> jpgs = FileUtils.listFiles(dataDir + "/" + categoryName, new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return s.toLowerCase().endsWith(".jpg");
                    }
                });
                // Cleared first so grid positions line up with the files just found.
                imagePaths.clear();
                for (int i = 0; i < jpgs.size(); i++) {
                    imagePaths.add("file://" + jpgs.get(i).getAbsolutePath());
                }

                // faces.txt inside the pack folder holds the landmark data that setMorphImage
                // matches against file names.
                File faceFile = new File(dataDir, categoryName + "/faces.txt");
                String facesText = TextFileReader.readFile(faceFile);
                facePoints = FaceJsonParser.parseFaces(facesText);

                backCategoryView.setVisibility(View.VISIBLE);
                // Leaving browsing mode here means the back button and onBackPressed return to the
                // category list instead of leaving the screen.
                presetRecycler.setAdapter(createGalleryAdapter(imagePaths, true));
                browsing = false;
            } catch (PackageManager.NameNotFoundException e) {
            }
        } else {
            downloadCategory(ctg);
        }
    }

    /**
     * Opens the search activity with the saved search type as an extra. Its result comes back
     * under request code 160, which onActivityResult handles by reading a "path" extra.
     */
    private void openFlickrSearch(EditText mSearchEditText) {
        Intent intent = new Intent(ImageGalleryScreen.this, FlickerSearchActivity.class);
        final String imgSearchUrl = AppPreferences.getSearchType(ImageGalleryScreen.this);
        intent.putExtra(FlickerSearchActivity.EXTRA_SEARCH_TYPE, imgSearchUrl);
        startActivityForResult(intent, 160);

    }

    /**
     * Asks the media store for the 8 newest non-gif images by DATE_ADDED and converts existing
     * files to FileProvider Uris on a pool thread. onPostExecute then binds them. onCreate calls
     * this only below Android Q, where the DATA column still gives usable paths.
     */
    @SuppressLint("StaticFieldLeak")
    private void loadRecentImages() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    String[] projectionImages = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                    // The selection filters out rows whose path ends in .gif.
                    String path = MediaStore.Images.Media.DATA + " NOT LIKE '%.gif'";
                    // LIMIT 8 is appended to the sort order string, so the query returns at most 8
                    // rows, newest first.
                    Cursor cursorImages = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            projectionImages,
                            path, null,
                            MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT 8");
                    // Moves to the first row before the loop; the loop advances one row per pass
                    // for getCount passes.
                    cursorImages.moveToFirst();
                    for (int i = 0; i < cursorImages.getCount(); i++) {
                        String imagePath = cursorImages.getString(cursorImages.getColumnIndex(MediaStore.Images.Media.DATA));
                        if (imagePath != null) {
                            File imageFile = new File(imagePath);
                            // Rows whose file is gone from disk are skipped, so fewer than 8 Uris
                            // can result.
                            if (imageFile.exists()) {
                                Uri imageUri = FileProvider.getUriForFile(ImageGalleryScreen.this, getPackageName() + ".FileProvider", imageFile);
                                recentImages.add(imageUri);
                            }

                        }
                        cursorImages.moveToNext();
                    }

                    cursorImages.close();

                    // TRUE only when the query and loop finished without throwing. Views are bound
                    // only in that case.
                    return Boolean.TRUE;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return Boolean.FALSE;
                }
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground, so the background loop always adds
                // into a new list.
                recentImages = new ArrayList<>();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                if (aBoolean) {
                    try {
                        updateRecentViews();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * The four fixed slots in the layout. updateRecentViews never binds more items than this.
     */
    private ImageView[] getRecentImageViews() {
        final ImageView recentImageView1 = findViewById(R.id.iv_recent_gallery_1);
        final ImageView recentImageView2 = findViewById(R.id.iv_recent_gallery_2);
        final ImageView recentImageView3 = findViewById(R.id.iv_recent_gallery_3);
        final ImageView recentImageView4 = findViewById(R.id.iv_recent_gallery_4);

        return new ImageView[]{recentImageView1, recentImageView2, recentImageView3, recentImageView4};

    }

    /**
     * Returns the grid to the category list. Clearing imagePaths matters: a click on category 0
     * appends six entries, so a list that is not cleared would gain duplicates and shift
     * positions. It is called from onResume, from back, and when a download fails.
     */
    private void resetToPresets() {
        backCategoryView.setVisibility(View.GONE);
        imagePaths.clear();
        presetRecycler.setAdapter(categoryAdapter);
        browsing = true;
    }

    /**
     * The click handler reads the imagePaths field, not the parameter. Every call here passes that
     * same field, so positions match what the adapter shows.
     */
    private ImageAdapter createGalleryAdapter(ArrayList<String> imagePaths, boolean isDownloaded) {
        ImageAdapter adapter = new ImageAdapter(this, imagePaths, isDownloaded);
        adapter.setOnImageClickListener(new ImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(int position, String path) {
                if (ImageGalleryScreen.this.imagePaths.get(position).contains("drawable://")) {
                    setPresetImage(Integer.parseInt(removeText(ImageGalleryScreen.this.imagePaths.get(position), "drawable://")));
                } else if (ImageGalleryScreen.this.imagePaths.get(position).contains("file://")) {
                    setMorphImage(ImageGalleryScreen.this.imagePaths.get(position));

                }
            }
        });
        return adapter;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.wtf("KM", "onPurchasesUpdated: null BillingResult");
            return;
        }

        billingResponseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        String debugLog = "onPurchasesUpdated: responseCode:" + billingResponseCode + ",debugMessage" + debugMessage;
        switch (billingResponseCode) {
            case 0:
                if (purchases == null) {
                    PurchaseHelper.handlePurchases(billingClient, null, this);
                } else {

                    // Only a non-empty list counts as having purchases; an empty list leaves the
                    // flag as it was.
                    if (purchases.size() > 0) {
                        hasPurchases = true;
                    }

                    PurchaseHelper.handlePurchases(billingClient, purchases, this);
                }
                break;
            case 1:
                Log.i("KM", "onPurchasesUpdated: User canceled the purchase");
                break;
            case 7:
                Log.i("KM", "onPurchasesUpdated: The user already owns this item");
                break;
            case 8:
                Log.i("KM", "onPurchasesUpdated: The user does not own this item");
                break;
            case 5:
                Log.e("KM", "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            case -2:
                Log.i("KM", "onPurchasesUpdated: The feature is not supported");
                break;
        }
    }

    private void importImage(Uri imageUri) {
        ImportImageTask task = new ImportImageTask(ImageGalleryScreen.this,
                imageUri, (resultUri, cameraFile, deletePreviousMorphedImage) ->
                returnResult(resultUri, cameraFile,
                        deletePreviousMorphedImage)
        );
        //noinspection deprecation
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * PurchaseHelper.ownerTag is a static that initBilling sets to this class's simple name. If
     * another screen has claimed it since, this callback does nothing.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        if (!PurchaseHelper.ownerTag.equals(ImageGalleryScreen.class.getSimpleName())) {
            return;
        }

        int acknowledgeResult = billingResult.getResponseCode();
        String acknowledgeDebug = "onAcknowledgePurchaseResponse: responseCode:" + acknowledgeResult + ",debugMessage" + billingResult.getDebugMessage();
        // Success if the acknowledge code is OK (0) or an earlier update brought purchases. Then
        // the result task gets both codes, and the purchased flag is stored.
        if (billingResult.getResponseCode() == 0 || hasPurchases) {
            new PurchaseHelper.PurchaseResultTask(this, billingResponseCode, acknowledgeResult, true).execute();
            BillingUtils.setPurchased(this, true);
        } else {
            new PurchaseHelper.PurchaseResultTask(this, billingResponseCode, acknowledgeResult, false).execute();
        }
    }

    /**
     * Picks the folder and zip name from the label, downloads the zip into the app data dir, and
     * extracts it into that dir. Images are then listed from dataDir/categoryName, so they are
     * found only if the archive places them under that folder.
     */
    private void downloadCategory(String ctg) {
        if (ctg.equalsIgnoreCase(getString(R.string.animals_pro))) {
            categoryName = "AnimalFace";
            zipFileName = "AnimalFace.zip";
        } else if (ctg.equalsIgnoreCase(getString(R.string.clowns))) {
            categoryName = "Clowns";
            zipFileName = "Clowns.zip";
        } else if (ctg.equalsIgnoreCase(getString(R.string.babies))) {
            categoryName = "Baby";
            zipFileName = "Baby.zip";
        } else if (ctg.equalsIgnoreCase(getString(R.string.ghosts))) {
            categoryName = "Ghosts";
            zipFileName = "Ghosts.zip";
        }

        String dataDir;
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            dataDir = packageInfo.applicationInfo.dataDir;

            // The zip is saved directly under the data dir, where hasDownloadedZip later looks for
            // it.
            final File downloadFile = new File(dataDir, zipFileName);
            extractDir = dataDir + "/" + categoryName;
            FileDownloadCallback callback = new FileDownloadCallback() {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onDownloadFailed() {
                    // Shows an error toast and goes back to the category list. It also runs when
                    // extraction fails.
                    android.widget.Toast.makeText(ImageGalleryScreen.this,
                            R.string.error_downloading, android.widget.Toast.LENGTH_SHORT).show();
                    resetToPresets();
                }

                @Override
                public void onFileDownloaded(String filePath) {
                    Log.e("KM", "onFileDownloaded: " + filePath);
                    try {
                        // Extraction targets the data dir itself, not extractDir.
                        ZipExtractor.extract(new File(filePath), new File(dataDir));
                        // The downloaded flag is saved only after unzip succeeds. On IOException
                        // it stays unset, so the next selection downloads again, and the failure
                        // shows as for a failed download.
                        AppPreferences.setCategoryDownloaded(ImageGalleryScreen.this, true, ctg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        onDownloadFailed();
                        return;
                    }

                    // Same .jpg listing as in selectCategory, now from the freshly extracted
                    // folder.
                    List<File> jpgs = FileUtils.listFiles(extractDir, new FilenameFilter() {
                        @Override
                        public boolean accept(File file, String s) {
                            return s.toLowerCase().endsWith(".jpg");
                        }
                    });
                    // Cleared before refilling so positions match the new files.
                    imagePaths.clear();
                    for (int i = 0; i < jpgs.size(); i++) {
                        imagePaths.add("file://" + jpgs.get(i).getAbsolutePath());
                    }

                    File faceFile = new File(dataDir, categoryName + "/faces.txt");
                    String facesText = TextFileReader.readFile(faceFile);
                    Log.e("KM", "onFileDownloaded: " + facesText);
                    // facePoints must be set before the grid appears; otherwise setMorphImage
                    // ignores taps.
                    facePoints = FaceJsonParser.parseFaces(facesText);

                    backCategoryView.setVisibility(View.VISIBLE);
                    presetRecycler.setAdapter(createGalleryAdapter(imagePaths, true));
                    // Switching the grid and browsing flag here mirrors the stored-pack path in
                    // selectCategory.
                    browsing = false;
                }

                @Override
                public void onNoInternet() {
                    android.widget.Toast.makeText(ImageGalleryScreen.this, getString(R.string.text_check_internet_connection), android.widget.Toast.LENGTH_SHORT).show();
                }
            };

            downloadTask = new ZipDownloadTask(ImageGalleryScreen.this, callback, true, downloadFile);

            // The download URL is the configured base followed by the zip name, e.g. base +
            // "Clowns.zip".
            final String url = getString(R.string.FACES__ZIP_URL) + zipFileName;
            downloadTask.execute(url);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * The order here is relied on. The click handler treats position 0 as the free built-in set,
     * and passes the label at any other position to selectCategory. Position 0's label is never
     * mapped there, and position 4 uses the pro animals label.
     */
    private List<CategoryItem> getCategoryItems() {
        List<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
        categoryItems.add(new CategoryItem(getString(R.string.animals), R.drawable.thumb_animal));
        categoryItems.add(new CategoryItem(getString(R.string.clowns), R.drawable.thumb_clown));
        categoryItems.add(new CategoryItem(getString(R.string.babies), R.drawable.thumb_baby));
        categoryItems.add(new CategoryItem(getString(R.string.ghosts), R.drawable.thumb_ghost));
        categoryItems.add(new CategoryItem(getString(R.string.animals_pro), R.drawable.thumb_more));
        return categoryItems;
    }

    /**
     * Fills the first or second MorphHelper slot from a downloaded image. The res id is set to -1 to
     * mark a non-resource source. The points come from the first facePoints entry whose name
     * occurs in the URL; if none matches, the slot keeps its previous points.
     */
    private void setMorphImage(String imgUrl) {
        if (facePoints != null) {
            if (firstImageMode) {
                // -1 marks the source as not a resource id.
                MorphHelper.sourceFrameIndex = -1;
                // Loaded synchronously, so the bitmap is in MorphHelper before the result is set
                // and the screen finishes.
                MorphHelper.sourceBitmap = imageLoader.loadImageSync(imgUrl);
                for (int i = 0; i < facePoints.size(); i++) {
                    // Substring match in list order, so the first entry whose name occurs anywhere
                    // in the URL wins.
                    if (imgUrl.contains(facePoints.get(i).getName())) {
                        MorphHelper.x1Points = facePoints.get(i).getXs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.x1" + Arrays.toString(MorphHelper.x1Points));

                        MorphHelper.y1Points = facePoints.get(i).getYs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.y1" + Arrays.toString(MorphHelper.y1Points));
                        break;
                    }
                }
                // Only the flag travels in the result; the image itself is in MorphHelper's static
                // fields.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isFromPredefined", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            // A separate if, not else-if, so when both modes are set, the target slot is filled as
            // well.
            if (secondImageMode) {
                MorphHelper.targetFrameIndex = -1;
                MorphHelper.targetBitmap = imageLoader.loadImageSync(imgUrl);
                for (int i = 0; i < facePoints.size(); i++) {
                    if (imgUrl.contains(facePoints.get(i).getName())) {
                        MorphHelper.x2Points = facePoints.get(i).getXs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.x2" + Arrays.toString(MorphHelper.x2Points));

                        MorphHelper.y2Points = facePoints.get(i).getYs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.y2" + Arrays.toString(MorphHelper.y2Points));
                        break;
                    }
                }
                Intent returnIntent = new Intent();
                returnIntent.putExtra("isFromPredefined", true);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Decodes the resource once and uses it for whichever mode is set. FacePoints' row 0 holds
     * the x values and row 1 the y values; a null or empty result leaves the previous points in
     * place.
     */
    public void setPresetImage(int resId) {
        // first image mode
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        // The resource id doubles as the key for FacePoints.getPoints.
        if (firstImageMode) {

            MorphHelper.sourceFrameIndex = resId;
            Log.e("Inside", "First Image");
            MorphHelper.sourceBitmap = bitmap;
            // Row 0 goes to x and row 1 to y; a null or empty array keeps the earlier points.
            int[][] points = FacePoints.getPoints(MorphHelper.sourceFrameIndex);
            if (points != null && points.length > 0) {
                MorphHelper.x1Points = points[0];
                MorphHelper.y1Points = points[1];
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isFromPredefined", true);
            setResult(RESULT_OK, returnIntent);
            finish();
        }

        // second image mode
        if (secondImageMode) {

            MorphHelper.targetFrameIndex = resId;
            Log.e("Inside", "Second Image");
            MorphHelper.targetBitmap = bitmap;
            int[][] points = FacePoints.getPoints(MorphHelper.targetFrameIndex);
            if (points != null && points.length > 0) {
                MorphHelper.x2Points = points[0];
                MorphHelper.y2Points = points[1];
            }
            Intent returnIntent = new Intent();
            returnIntent.putExtra("isFromPredefined", true);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    /**
     * Reads the modes first, so any tap handler sees them. imagePaths is created before any
     * adapter can touch it, and the category list is shown first.
     */
    private void initViews() {
        Intent intent = getIntent();

        firstImageMode = intent.getBooleanExtra("isFirstImage", false);
        secondImageMode = intent.getBooleanExtra("isSecondImage", false);
        loadExtras();

        backCategoryView = findViewById(R.id.back_ctg);
        imagePaths = new ArrayList<String>();
        presetRecycler = findViewById(R.id.recycler_view_preloaded_image);
        GridLayoutManager lLayout = new GridLayoutManager(this, 3);
        presetRecycler.setLayoutManager(lLayout);

        recentRecycler = findViewById(R.id.recycler_recent_photo);
        recentRecycler.setLayoutManager(new GridLayoutManager(this, 3));

        final File imageFolder = new File(StoragePaths.getInstance(this).imageDir);
        // Creates the folder if missing before it is listed.
        if (!imageFolder.exists()) {
            imageFolder.mkdirs();
        }
        // Arrays.asList gives a fixed-size list backed by the array, which can still be sorted in
        // place.
        List<File> recentFiles = Arrays.asList(imageFolder.listFiles());

        // newest first
        Collections.sort(recentFiles, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
        // Items here go back through returnFile, not ImportImageTask.
        RecentPhotoAdapter recentAdapter = new RecentPhotoAdapter(this, recentFiles, (index,
                                                                                      currentFile) -> returnFile(index,
                currentFile));

        recentRecycler.setAdapter(recentAdapter);

        // setup categories
        final List<CategoryItem> categories = getCategoryItems();
        categoryAdapter = new CategoryAdapter(this, categories);

        backCategoryView.setVisibility(View.GONE);
        presetRecycler.setAdapter(categoryAdapter);
        final View searchPanel = findViewById(R.id.ll_search_panel);
        searchPanel.setOnClickListener(this::onSearchPanelClick);
        // While browsing, position indexes the categories. Otherwise it indexes imagePaths and
        // follows the same prefix routing as createGalleryAdapter.
        categoryAdapter.setOnCategoryClickListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(int position, CategoryItem itemData) {

                if (browsing) {
                    if (position == 0) {
                        // resetToPresets always runs before browsing can be true again, so the
                        // list holds exactly these six built-in faces.
                        imagePaths.add("drawable://" + R.drawable.face_true1);
                        imagePaths.add("drawable://" + R.drawable.face_true2);
                        imagePaths.add("drawable://" + R.drawable.face_true3);
                        imagePaths.add("drawable://" + R.drawable.face_true4);
                        imagePaths.add("drawable://" + R.drawable.face_true5);
                        imagePaths.add("drawable://" + R.drawable.face_true6);
                        backCategoryView.setVisibility(View.VISIBLE);
                        presetRecycler.setAdapter(createGalleryAdapter(imagePaths, false));
                        browsing = false;

                    } else {
                        // Without a stored purchase, the IAP screen opens under request code 204.
                        // Its result starts the billing flow, and the user picks the category
                        // again afterwards.
                        if (!BillingUtils.isPurchased(ImageGalleryScreen.this)) {
                            Intent intent = new Intent(ImageGalleryScreen.this, IAPScreen.class);
                            startActivityForResult(intent, 204);
                        } else {
                            selectCategory(categories.get(position).getLabel());
                        }
                    }
                } else {
                    if (imagePaths.get(position).contains("drawable://")) {
                        setPresetImage(Integer.parseInt(removeText(imagePaths.get(position), "drawable://")));
                    } else if (imagePaths.get(position).contains("file://")) {
                        setMorphImage(imagePaths.get(position));
                    }
                }
            }
        });
    }

    /**
     * Sets ownerTag before building, so acknowledge callbacks routed by PurchaseHelper are
     * accepted here. Pending purchases are enabled and this activity is registered as the updates
     * listener. The connection callbacks take no action.
     */
    public void initBilling() {
        PurchaseHelper.ownerTag = ImageGalleryScreen.class.getSimpleName();
        BillingClient.Builder billingBuilder = PurchaseHelper.createBillingBuilder(this);
        billingBuilder.enablePendingPurchases();
        billingBuilder.setListener(this);
        billingClient = billingBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Handles three request codes: 122 from onClickGallery, 204 from the IAP screen and 160 from
     * the search activity. Any result other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Make sure the request was successful
        if (resultCode == RESULT_OK) {
            if (requestCode == 122) {
                try {
                    // A pick with no Uri is ignored; a valid one is imported and returned as a
                    // Uri.
                    Uri imageUri = data.getData();
                    if (imageUri != null) {
                        try {
                            importImage(imageUri);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 204) {
                if (data != null) {
                    try {
                        // The product to buy comes from the IAP screen's extra, with a fixed
                        // subscription id used when the extra is absent.
                        String purchaseType = data.getStringExtra("purcaseType");
                        if (purchaseType == null) {
                            purchaseType = "picmorph.subscription.monthly01";
                        }
                        PurchaseHelper.launchPurchaseFlow(billingClient, this, purchaseType, this);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (requestCode == 160) {
                try {
                    if (data != null) {
                        // The search activity returns a file path. It is wrapped in a FileProvider
                        // Uri and imported.
                        String targetImage = data.getStringExtra("path");
                        if (targetImage != null) {
                            try {
                                // An empty path is skipped.
                                if (!TextUtils.isEmpty(targetImage)) {
                                    Uri selectedImage = FileProvider.getUriForFile(ImageGalleryScreen.this, getPackageName() + ".FileProvider", new File(targetImage));
                                    importImage(selectedImage);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // While a download task is held, back cancels it if still running, drops it and returns
        // to the category list instead of leaving the screen.
        if (downloadTask != null) {
            if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                downloadTask.cancel(true);
            }
            downloadTask = null;

            resetToPresets();
        } else {
            // From a category's images, back returns to the list. From the list, a ready ad is
            // shown and the screen closes.
            if (!browsing) {
                resetToPresets();
            } else {
                if (AdManager.isAdReady(getApplication())) {
                    AdManager.showAd();
                }
                super.onBackPressed();
            }
        }
    }

    public void onClickBack(View view) {
        resetToPresets();
    }

    /**
     * Names the output with the app name plus the current millis. The row is inserted in the media
     * store with that path and a MIME type, and the returned Uri becomes EXTRA_OUTPUT. Below
     * Android Q the file goes to the external storage root instead of cameraDir. Any exception is
     * swallowed.
     */
    public void onClickCamera(View v) {
        try {
            final String FILENAME = getString(R.string.app_name) + System.currentTimeMillis();
            cameraFile = new File(StoragePaths.getInstance(this).cameraDir, FILENAME + ".jpg");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                cameraFile = new File(Environment.getExternalStorageDirectory(), FILENAME + ".jpg");
            }
            Intent camera_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (camera_intent.resolveActivity(getPackageManager()) != null) {
                final ContentValues values = new ContentValues(2);
                values.put(MediaStore.Images.Media.DATA, cameraFile.getAbsolutePath());
                // The MIME type is derived from the ".jpg" extension, through getMimeType.
                values.put(MediaStore.Images.Media.MIME_TYPE, getMimeType(cameraFile.getAbsolutePath()));

                this.cameraUri =
                        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // Notifies observers of the new row before the camera writes to it.
                getContentResolver().notifyChange(cameraUri, null);
                camera_intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                // Lets the camera app read and write the content Uri it is given.
                camera_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                cameraLauncher.launch(camera_intent);

            }
        } catch (Exception ex) {
        }
    }

    /**
     * Prefers a specific photos app package when installed, otherwise any ACTION_GET_CONTENT
     * handler for images. Both use request code 122. If no activity resolves, nothing happens.
     */
    public void onClickGallery(View v) {
        if (PackageUtils.isPackageInstalled(getApplicationContext(), "com.google.android.apps.photos")) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setPackage("com.google.android.apps.photos");
            intent.setType("image/*");

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 122);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 122);
            }
        }
    }

    /**
     * Billing is set up before the views, so billingClient exists before a category tap can lead
     * to the purchase flow. The image loader is initialised before initViews, and ads are shown
     * only for users who have not purchased.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        initBilling();

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // A caller-supplied title replaces the default, and a null value falls back to the
        // add-photo string.
        if (getIntent() != null && getIntent().hasExtra("title")) {
            setTitle(getIntent().getExtras().getString("title", getString(R.string.add_my_photo)));
        }

        imageLoader = ImageLoader.getInstance();

        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        initViews();

        if (!BillingUtils.isPurchased(this)) {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
        }

        // Recent media-store images are loaded only below Android Q; from Q on, their panel is
        // hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            loadRecentImages();
        } else {
            // hide recent images
            final View linearLayoutRecent = findViewById(R.id.ll_recent_images);
            linearLayoutRecent.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_selection_screen, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels the download and the recent task only while they are running, before
        // super.onDestroy.
        if (downloadTask != null) {
            if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                downloadTask.cancel(true);
                downloadTask = null;
            }
        }

        if (recentTask != null) {
            if (recentTask.getStatus() == AsyncTask.Status.RUNNING) {
                recentTask.cancel(true);
                recentTask = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without a result, and the camera action reuses onClickCamera.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }
        if (id == R.id.action_camera) {
            onClickCamera(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after the IAP screen, the camera or a
        // picker, so the grid shows the category list and imagePaths is emptied.
        resetToPresets();
    }

    private void loadExtras() {

    }

    /**
     * Looks in the app data dir for a file named ctg + ".zip", ignoring case, e.g. "Clowns"
     * matches "clowns.zip". True if at least one file matches.
     */
    private boolean hasDownloadedZip(final String ctg) {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        // falls back to the package name when the data dir cannot be resolved
        String dataDir = packageName;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            dataDir = packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Only file names directly in that dir are compared.
        List<File> zips = FileUtils.listFiles(dataDir, new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.equalsIgnoreCase(ctg + ".zip");
            }
        });
        return zips.size() > 0;
    }

}
