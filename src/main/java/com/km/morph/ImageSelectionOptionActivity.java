/*
 * Lets the user choose one of the two faces to morph: built-in samples, paid downloadable
 * categories, the ten newest device photos, the gallery, the camera or an image search. The choice
 * is written into static MorphHelper fields (bitmap, frame index and point arrays), and the
 * activity finishes once a usable face is stored. Photos from the gallery, camera, search or
 * recent strip go through the cropper (request 150), are scaled to 480x480 and have their
 * landmarks found by a native detector on a background task. The intent extras isFirstImage and
 * isSecondImage decide which MorphHelper slot is filled. Billing is bound in onCreate and unbound
 * in onDestroy; onResume always returns the grid to the category list.
 */
package com.km.morph;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IInAppBillingService;
import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.cropperlibrary.CropperState;
import com.km.facemorphing.FaceMorphNdkClass;
import com.km.gallerywithstickerlibrary.gallery.GalleryIntentKeys;
import com.km.gallerywithstickerlibrary.gallery.GalleryPermissionHelper;
import com.km.gallerywithstickerlibrary.gallery.GalleryTabActivity;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.adapter.CategoryAdapter;
import com.km.morph.adapter.ImageAdapter;
import com.km.morph.common.Marker;
import com.km.morph.facejson.FaceData;
import com.km.morph.facejson.FaceJsonParser;
import com.km.morph.imagesearch.FlickerSearchActivity;
import com.km.morph.inapppurchase.IAPScreen;
import com.km.morph.model.CategoryItem;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.ConfigFetchTask;
import com.km.morph.utils.DataStore;
import com.km.morph.utils.FileDownloadCallback;
import com.km.morph.utils.LicenceInfo;
import com.km.morph.utils.TextFileReader;
import com.km.morph.utils.ZipDownloadTask;
import com.km.morph.utils.ZipExtractor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.ads.client.AdManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick the image to morph from samples, downloadable categories,
 * recent photos, the gallery, the camera or an image search.
 */

public class ImageSelectionOptionActivity extends AppCompatActivity implements Marker {

    /**
     * Fixed once per activity instance from the creation time and passed to the native face
     * detector for every crop made in this instance.
     */
    String croppedFileName = "croppedOriginal" + System.currentTimeMillis() + ".jpg";
    private ArrayList<String> imageSources;
    /**
     * Read from the launching intent; they decide whether a choice fills the MorphHelper source
     * (first) or target (second) slot.
     */
    private boolean pickingFirstImage, pickingSecondImage;
    /**
     * True while the grid shows the category list. In that state a click opens a category;
     * otherwise a click picks an image.
     */
    private boolean isInitialState = true;

    private ImageView backButton;
    private RecyclerView recyclerView;
    private CategoryAdapter categoryAdapter;

    private ImageLoader imageLoader;
    private ZipDownloadTask downloadTask;
    private AsyncTask<Void, Void, Void> loadRecentTask;
    /**
     * Points of the first detected face, kept from the last detectFaces run.
     */
    private PointF[] facePoints;
    /**
     * categoryName is the folder and zip base name in the app data directory; categoryDirPath is
     * that folder's full path, used after extraction.
     */
    private String categoryDirPath, categoryName, categoryZipName;
    /**
     * Landmark data parsed from a category's faces.txt. applyFilePath does nothing while this is
     * null, so file images can only be applied after a category has been opened.
     */
    private ArrayList<FaceData> faceInfos;
    /**
     * Filled on the background thread of loadRecentImages and read in onPostExecute; it is
     * replaced with a new list before each load.
     */
    private ArrayList<String> recentImagePaths;
    /**
     * Target file for the camera capture, set in onClickCamera and read again when result 140
     * arrives.
     */
    private File cameraFile;
    private IInAppBillingService billingService;
    // Whether the billing service was bound, connected or not yet.
    private boolean billingBound;

    /**
     * Keeps billingService current: set when the Play billing service connects, cleared on
     * disconnect. Purchase launches read whatever value it holds at that moment.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // fetchRemoteData runs first. The ImageLoader is set up before setupViews and
        // loadRecentImages because showRecentImages uses it to fill the thumbnails.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selection_online);

        fetchRemoteData();

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Only a true return leads onDestroy to unbind, so the result is kept even if the
        // connection never completes.
        billingBound = bindService(serviceIntent, billingConnection, BIND_AUTO_CREATE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is wrapped in an HTML font tag so that it shows in white.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#ffffff\">" + getString(R.string.msg_choosephoto) + "</font>"));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back_button);

        imageLoader = ImageLoader.getInstance();
        //Initialise with default config
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        setupViews();

        try {
            // Any exception from starting the recent-photo load is swallowed, so the screen still
            // opens without thumbnails.
            loadRecentImages();
        } catch (Exception e) {
            // ignored
        }

        if (AdManager.isAdReady(getApplication())) {
            AdManager.showAd();
        }
    }

    /**
     * Starts a background licence/config fetch only when the gallery permissions are already held
     * and either no tier is stored or no licence object is cached. The listener ignores the
     * result, so any effect comes from the task itself.
     */
    private void fetchRemoteData() {
        // only proceed if the permissions are already granted
        if (!GalleryPermissionHelper.hasPermissions(this)) return;

        // fetch only when there is no cached licence
        LicenceInfo cached = (LicenceInfo) DataStore.readObject(this, DataStore.LICENCE_KEY);
        if (TextUtils.isEmpty(AppPreferences.getTier(this)) || cached == null) {
            new ConfigFetchTask(this, new ConfigFetchTask.LicenceFetchListener() {
                @Override public void onLicenceFetched(LicenceInfo info) { }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ConfigFetchTask.LICENCE_REQUEST});
        }
    }

    /**
     * List order matters: the click handler treats position 0 as the free built-in samples. The
     * other four positions need an ad-free purchase or tier "tier2" and are opened as downloadable
     * categories by their label.
     */
    private List<CategoryItem> buildCategories() {
        List<CategoryItem> list = new ArrayList<>();

        list.add(new CategoryItem(getString(R.string.animals), R.drawable.thumb_animal));
        list.add(new CategoryItem(getString(R.string.clowns), R.drawable.thumb_clown));
        list.add(new CategoryItem(getString(R.string.babies), R.drawable.thumb_baby));
        list.add(new CategoryItem(getString(R.string.ghosts), R.drawable.thumb_ghost));
        list.add(new CategoryItem(getString(R.string.animals_pro), R.drawable.thumb_more));
        return list;
    }

    /**
     * Reads which slot is being filled, builds a three-column grid showing the categories, and
     * wires the search box, the search button and category clicks.
     */
    private void setupViews() {
        Intent intent = getIntent();
        pickingFirstImage = intent.getBooleanExtra("isFirstImage", false);
        pickingSecondImage = intent.getBooleanExtra("isSecondImage", false);

        initHook();

        backButton = (ImageView) findViewById(R.id.back_ctg);

        imageSources = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view_preloaded_image);
        GridLayoutManager lm = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(lm);


        final List<CategoryItem> categories = buildCategories();
        categoryAdapter = new CategoryAdapter(this, categories);

        backButton.setVisibility(View.GONE);
        recyclerView.setAdapter(categoryAdapter);

        // Search box & button

        final EditText searchEdit = (EditText) findViewById(R.id.edittext_search);
        // Only the IME search action starts a search; other editor actions return false so the
        // system handles them.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearch(searchEdit);
                    return true;
                }
                return false;
            }
        });

        ImageView searchBtn = (ImageView) findViewById(R.id.imageview_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSearch(searchEdit);
            }
        });

        // Category click (download/display category)
        categoryAdapter.setOnCategoryClickListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(int position, CategoryItem item) {
                // First click in category mode. Position 0 lists six built-in sample drawables.
                // Other positions open the purchase screen (request 204) unless the user is
                // ad-free or on tier2, in which case the category is opened or downloaded. The
                // flag is cleared in every branch, even when only the purchase screen was
                // launched; onResume later restores category mode.
                if (isInitialState) {
                    if (position == 0) {
                        //preloaded images

                        imageSources.add("drawable://" + R.drawable.face_true1);
                        imageSources.add("drawable://" + R.drawable.face_true2);
                        imageSources.add("drawable://" + R.drawable.face_true3);
                        imageSources.add("drawable://" + R.drawable.face_true4);
                        imageSources.add("drawable://" + R.drawable.face_true5);
                        imageSources.add("drawable://" + R.drawable.face_true6);
                        backButton.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(createImageAdapter(imageSources, false));
                    } else if (!BillingUtils.isAdFreeActive(ImageSelectionOptionActivity.this) &&
                            !AppPreferences.getTier(ImageSelectionOptionActivity.this).equals("tier2")) {
                        Intent i = new Intent(ImageSelectionOptionActivity.this, IAPScreen.class);
                        startActivityForResult(i, 204);
                    } else {
                        // online category
                        openCategory(categories.get(position).getLabel());
                    }
                    isInitialState = false;
                } else {
                    if (imageSources.get(position).contains("drawable://")) {
                        applyResourceImage(
                                Integer.parseInt(removeSubstring(imageSources.get(position), "drawable://")));
                    } else if (imageSources.get(position).contains("file://")) {
                        applyFilePath(imageSources.get(position));
                    }
                }
            }
        });
    }

    /**
     * Wraps a source list in an ImageAdapter whose clicks use the same prefix dispatch as the
     * category listener. isOnline is only passed through to the adapter.
     */
    private ImageAdapter createImageAdapter(final ArrayList<String> imageSources, final boolean isOnline) {
        ImageAdapter adapter = new ImageAdapter(this, imageSources, isOnline);
        adapter.setOnImageClickListener(new ImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(int position, String path) {
                if (imageSources.get(position).contains("drawable://")) {
                    applyResourceImage(
                            Integer.parseInt(removeSubstring(imageSources.get(position), "drawable://")));
                } else if (imageSources.get(position).contains("file://")) {
                    applyFilePath(imageSources.get(position));
                }
            }
        });

        return adapter;
    }

    /**
     * Binds each recent path to one of the ten fixed thumbnail views, stopping at whichever list
     * ends first, so 4 paths fill views 1 to 4 and leave the rest untouched. A tap sends that path
     * to the cropper; startCropper then picks the slot from the activity flags, not from the false
     * argument.
     */
    private void showRecentImages() {
        if (recentImagePaths != null && recentImagePaths.size() > 0) {
            final AppCompatImageView[] imageViews = getRecentImageViews();

            for (int i = 0; i < recentImagePaths.size() && i < imageViews.length; i++) {
                final String path = recentImagePaths.get(i);
                imageLoader.displayImage("file://" + path, imageViews[i]);
                imageViews[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCropper(path, false);
                    }
                });
            }
        }
    }

    /**
     * Runs the query off the main thread. onPreExecute replaces the list on the UI thread first,
     * so the background loop always adds to a fresh list, and onPostExecute shows the results.
     */
    private void loadRecentImages() {
        loadRecentTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String[] columns = {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID};
                // Newest first, so the first ten accepted rows are the latest photos.
                final String orderBy = MediaStore.Images.Media.DATE_ADDED + " DESC";
                final Cursor cursor = ImageSelectionOptionActivity.this.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        columns,
                        null,
                        null,
                        orderBy
                );

                if (cursor != null) {
                    // An empty result leaves getCount at 0, so the loop never reads the cursor.
                    cursor.moveToFirst();

                    /*
                    stop after getting 10 images
                     */
                    for (int i = 0; i < cursor.getCount(); i++) {
                        String path = cursor.getString(0);

                        // Paths containing ".gif" or ".mp4" anywhere, in any case, are skipped,
                        // and so are rows whose file no longer exists. The cap of 10 matches the
                        // ten thumbnail views.
                        if (!TextUtils.isEmpty(path) && !path.toLowerCase().contains(".gif") &&
                                !path.toLowerCase().contains(".mp4")) {

                            File file = new File(path);
                            if (file.exists())
                                recentImagePaths.add(path);
                            // The size is checked only after a path passes the filter, so skipped
                            // rows never end the scan early.
                            if (recentImagePaths.size() >= 10)
                                break;
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                recentImagePaths = new ArrayList<>();
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showRecentImages();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the ten recent-photo views in layout order; index i shows recentImagePaths element
     * i.
     */
    private AppCompatImageView[] getRecentImageViews() {
        AppCompatImageView iv1 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_1);
        AppCompatImageView iv2 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_2);
        AppCompatImageView iv3 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_3);
        AppCompatImageView iv4 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_4);
        AppCompatImageView iv5 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_5);
        AppCompatImageView iv6 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_6);
        AppCompatImageView iv7 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_7);
        AppCompatImageView iv8 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_8);
        AppCompatImageView iv9 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_9);
        AppCompatImageView iv10 = (AppCompatImageView) findViewById(R.id.iv_recent_gallery_10);

        return new AppCompatImageView[]{
                iv1, iv2, iv3, iv4, iv5, iv6, iv7, iv8, iv9, iv10
        };
    }

    /**
     * Returns to category mode: hides the back button, empties the shared source list and puts the
     * category adapter back. Because onResume calls this, coming back from any launched screen
     * shows categories again.
     */
    private void resetToCategories() {
        backButton.setVisibility(View.GONE);
        imageSources.clear();
        recyclerView.setAdapter(categoryAdapter);
        isInitialState = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes used here: 204 purchase screen, 2001 purchase result, 122 gallery, 140
        // camera, 150 cropper, 160 image search. Only RESULT_OK results are handled, apart from a
        // failed 2001, which is reported in the else branch.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 204:
                    if (data == null) return;

                    try {
                        // The purchase screen may name a product under the extra key
                        // "purcaseType"; without it the monthly subscription id is used. Failures
                        // launching the purchase are only printed.
                        String pt = data.getStringExtra("purcaseType");
                        if (pt == null)
                            pt = "picmorph.subscription.monthly01";

                        BillingUtils.launchPurchase(billingService, this, pt);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2001:
                    if (data == null) return;

                    try {
                        // A successful purchase result is parsed as JSON; its productId is read,
                        // ad-free status is stored in BillingUtils and AdManager, and the same
                        // JSON, tagged with RESULT, RESPONSE_CODE and launchNumber, is sent with
                        // ServerRequestTask. Unparseable purchase data skips all of this silently.
                        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            String sku = jo.getString("productId");

                            String msg = "Success in purchasing :" + sku;

                            BillingUtils.setPurchased(this, true);
                            AdManager.setAdFree(true);

                            // report the purchase result
                            jo.put("RESULT", "SUCCESS");
                            jo.put("RESPONSE_CODE", responseCode);
                            jo.put("launchNumber", MainScreen.launchNumber);
                            new BillingUtils.ServerRequestTask(jo).execute();
                        } catch (JSONException e) {
                            // ignored
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 122:

                    try {
                        // The gallery returns a path. It is added to the picked-path history. For
                        // the first image it is also saved as the last picked path, then it goes
                        // to the cropper.
                        String path = data.getStringExtra("path");

                        if (path != null) {
                            try {
                                savePickedPath(path);

                                if (pickingFirstImage) {
                                    // remember the first selected path
                                    AppPreferences.setLastPickedPath(this, path);

                                    startCropper(path, true);
                                } else if (pickingSecondImage) {
                                    startCropper(path, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 140:
                    try {
                        // The camera wrote into cameraFile, chosen in onClickCamera, so its path
                        // is read from there and not from the result intent.
                        String path = cameraFile.getAbsolutePath();
                        savePickedPath(path);
                        startCropper(path, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 150:

                    try {

                        // The cropper hands back its result in the static
                        // CropperState.croppedBitmap. The bitmap is scaled to 480x480 to match the
                        // crop aspect, and fresh 89-entry point arrays are filled by detectFaces
                        // in the background. A frame index of -1 marks an image that is not a
                        // built-in resource.
                        if (CropperState.croppedBitmap != null) {

                            if (pickingFirstImage) {

                                MorphHelper.sourceFrameIndex = -1;
                                MorphHelper.x1Points = new int[89];
                                MorphHelper.y1Points = new int[89];

                                MorphHelper.sourceBitmap =
                                        Bitmap.createScaledBitmap(
                                                CropperState.croppedBitmap, 480, 480, false);

                                detectFaces(MorphHelper.sourceBitmap, croppedFileName, MorphHelper.x1Points, MorphHelper.y1Points);
                            }

                            if (pickingSecondImage) {
                                MorphHelper.targetFrameIndex = -1;
                                MorphHelper.x2Points = new int[89];
                                MorphHelper.y2Points = new int[89];
                                MorphHelper.targetBitmap =
                                        Bitmap.createScaledBitmap(
                                                CropperState.croppedBitmap, 480, 480, false);

                                detectFaces(MorphHelper.targetBitmap, croppedFileName, MorphHelper.x2Points, MorphHelper.y2Points);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 160:
                    try {
                        if (data != null) {
                            // Image-search results are handled like gallery results: added to the
                            // history, remembered when they fill the first slot, then cropped.
                            final String path = data.getStringExtra("path");

                            if (path != null) {
                                try {
                                    savePickedPath(path);
                                    if (pickingFirstImage) {
                                        // remember the first selected path
                                        AppPreferences.setLastPickedPath(this, path);
                                        startCropper(path, true);
                                    } else if (pickingSecondImage) {
                                        startCropper(path, false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

        } else if (requestCode == 2001) {
            try {
                // Failed or cancelled purchase: a FAIL record with the response code and launch
                // number is sent. Any error, including missing extras, is swallowed.
                String msg = "Second Purchase failed result :" + resultCode + ", data=" + data.getExtras();

                // report the failed purchase
                JSONObject jo = new JSONObject();
                jo.put("RESPONSE_CODE", data.getExtras().getInt("RESPONSE_CODE"));
                jo.put("RESULT", "FAIL");
                jo.put("launchNumber", MainScreen.launchNumber);
                new BillingUtils.ServerRequestTask(jo).execute();
                return;
            } catch (Throwable e) {
                // ignored
            }
        }
    }

    private void initHook() {
    }

    @Override
    public void onBackPressed() {
        // Back first stops a category download and returns to categories. Otherwise it leaves an
        // open image list. Only in category mode does it show a ready ad and close the screen.
        if (downloadTask != null) {
            if (downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                downloadTask.cancel(true);
            }
            downloadTask = null;
            resetToCategories();
        } else if (!isInitialState) {
            resetToCategories();
        } else {
            if (AdManager.isAdReady(getApplication())) {
                AdManager.showAd();
            }
            super.onBackPressed();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it returns the grid to the category list.
     */
    public void onClickBack(View v) {
        resetToCategories();
    }

    /**
     * Names a file in external storage after the app name plus the current time, inserts a
     * MediaStore row pointing at it and asks the camera to write to that row's Uri. Nothing
     * happens when no camera app resolves the intent, and exceptions are swallowed.
     */
    public void onClickCamera(View v) {
        try {
            String fileName = getString(R.string.app_name) + System.currentTimeMillis();
            cameraFile = new File(Environment.getExternalStorageDirectory(), fileName + ".jpg");

            Intent takeImageFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (takeImageFromCameraIntent.resolveActivity(getPackageManager()) != null) {
                ContentValues contentValues = new ContentValues(2);
                contentValues.put(MediaStore.Images.Media.DATA, cameraFile.getAbsolutePath());
                contentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
                Uri fileUri = ImageSelectionOptionActivity.this.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues
                );

                ImageSelectionOptionActivity.this.getContentResolver().notifyChange(fileUri, null);
                takeImageFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                // Grants the camera app read and write access to the output Uri.
                takeImageFromCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent
                        .FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takeImageFromCameraIntent, 140);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public void onClickGallery(View v) {
        // Single-image gallery pick with its camera and crop options off, since cropping is done
        // here afterwards through startCropper.
        final Intent intent = new Intent(this, GalleryTabActivity.class);
        intent.putExtra(GalleryIntentKeys.EXTRA_TITLE, getString(R.string.select_photo));
        intent.putExtra(GalleryIntentKeys.EXTRA_ALLOW_MULTIPLE, false);
        intent.putExtra(GalleryIntentKeys.EXTRA_SHOW_CAMERA, false);
        intent.putExtra(GalleryIntentKeys.EXTRA_CROP, false);

        startActivityForResult(intent, 122);
    }

    @Override
    protected void onDestroy() {
        // Cancels background work that is still running so its callbacks do not touch a destroyed
        // activity, and unbinds billing only if binding succeeded.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
            downloadTask = null;
        }

        if (loadRecentTask != null && loadRecentTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadRecentTask.cancel(true);
            loadRecentTask = null;
        }


        if (billingBound) {
            unbindService(billingConnection);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen directly, without the ad and reset steps of
        // onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {

        super.onResume();
        resetToCategories();
    }

    /**
     * Applies a downloaded category image: loads the bitmap synchronously and takes the landmark
     * arrays from the first FaceData whose name occurs in the path; with no match the previous
     * arrays stay. Frame index -1 marks a non-resource image, and the activity finishes after
     * either slot is filled.
     */
    private void applyFilePath(String path) {
        if (faceInfos != null) {

            if (pickingFirstImage) {
                MorphHelper.sourceFrameIndex = -1;

                MorphHelper.sourceBitmap = imageLoader.loadImageSync(path);
                for (int j = 0; j < faceInfos.size(); j++) {
                    if (path.contains(faceInfos.get(j).getName())) {
                        MorphHelper.x1Points = faceInfos.get(j).getXs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.x1" + Arrays.toString(MorphHelper.x1Points));
                        MorphHelper.y1Points = faceInfos.get(j).getYs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.y1" + Arrays.toString(MorphHelper.y1Points));
                        break;
                    }

                }
                finish();
            }
            if (pickingSecondImage) {
                MorphHelper.targetFrameIndex = -1;
                MorphHelper.targetBitmap = imageLoader.loadImageSync(path);
                for (int j = 0; j < faceInfos.size(); j++) {
                    if (path.contains(faceInfos.get(j).getName())) {
                        MorphHelper.x2Points = faceInfos.get(j).getXs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.x2" + Arrays.toString(MorphHelper.x2Points));
                        MorphHelper.y2Points = faceInfos.get(j).getYs();
                        Log.e("KM", "getBitmapForAnimalImage: Morpher.y2" + Arrays.toString(MorphHelper.y2Points));
                        break;
                    }

                }
                finish();
            }
        }
    }

    /**
     * Looks in the app data directory for "<category>.zip", ignoring case. openCategory also needs
     * the preference flag, so a zip left without a completed extraction does not count on its own.
     */
    private boolean isCategoryDownloaded(final String category) {
        PackageManager m = getPackageManager();
        String s = getPackageName();
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            s = p.applicationInfo.dataDir;

        } catch (PackageManager.NameNotFoundException e) {

        }

        List<File> files = FileUtils.listFiles(s, new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.equalsIgnoreCase(category + ".zip");
            }
        });

        return files.size() > 0;
    }

    // open (and if needed, download) a category of online images
    private void openCategory(String category) {
        // Maps the visible label to the folder and zip base name. A label that matches none of the
        // four leaves categoryName as it was.
        if (category.equalsIgnoreCase(getString(R.string.animals_pro))) {
            categoryName = "AnimalFace";
        } else if (category.equalsIgnoreCase(getString(R.string.clowns))) {
            categoryName = "Clowns";
        } else if (category.equalsIgnoreCase(getString(R.string.babies))) {
            categoryName = "Baby";
        } else if (category.equalsIgnoreCase(getString(R.string.ghosts))) {
            categoryName = "Ghosts";
        }
        if (isCategoryDownloaded(categoryName) &&
                AppPreferences.isCategoryDownloaded(this, category)) {
            PackageManager m = getPackageManager();
            String s = getPackageName();
            try {
                PackageInfo p = m.getPackageInfo(s, 0);
                s = p.applicationInfo.dataDir;
                List<File> files = FileUtils.listFiles(s + "/" + categoryName, new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.toLowerCase().endsWith(".jpg");
                    }
                });
                imageSources.clear();
                for (int i = 0; i < files.size(); i++) {
                    imageSources.add("file://" + files.get(i).getAbsolutePath());
                }
                File faceListFile = new File(s, categoryName + "/faces.txt");
                String json;
                json = TextFileReader.readFile(faceListFile);
                faceInfos = FaceJsonParser.parseFaces(json);
                backButton.setVisibility(View.VISIBLE);
                recyclerView.setAdapter(createImageAdapter(imageSources, true));
            } catch (PackageManager.NameNotFoundException e) {
            }

        } else {
            // Download images for selected category
            downloadCategory(category);
        }
    }

    /**
     * Downloads "<name>.zip" from the URL prefix in R.string.FACES__ZIP_URL into the data
     * directory, then extracts it there. The zip is expected to contain the category folder
     * holding the .jpg images and faces.txt. The task is stored in downloadTask so back and
     * onDestroy can cancel it.
     */
    private void downloadCategory(final String category) {

        if (category.equalsIgnoreCase(getString(R.string.animals_pro))) {
            categoryName = "AnimalFace";
            categoryZipName = "AnimalFace.zip";

        } else if (category.equalsIgnoreCase(getString(R.string.clowns))) {
            categoryName = "Clowns";
            categoryZipName = "Clowns.zip";

        } else if (category.equalsIgnoreCase(getString(R.string.babies))) {
            categoryName = "Baby";
            categoryZipName = "Baby.zip";

        } else if (category.equalsIgnoreCase(getString(R.string.ghosts))) {
            categoryName = "Ghosts";
            categoryZipName = "Ghosts.zip";

        }
        PackageManager m = getPackageManager();
        String s = getPackageName();


        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            final String dataDir = p.applicationInfo.dataDir;

            File categoryZipFile = new File(dataDir, categoryZipName);
            categoryDirPath = dataDir + "/" + categoryName;
            FileDownloadCallback downloadCallback = new FileDownloadCallback() {
                @Override
                public void onFileDownloaded(String filePath) {
                    Log.e("KM", "onFileDownloaded: " + filePath);
                    // extract it
                    try {
                        // The downloaded flag is set only after extraction succeeds. An
                        // IOException is sent to onDownloadFailed, which shows an error and
                        // returns to categories.
                        ZipExtractor.extract(new File(filePath), new File(dataDir));

                        AppPreferences.setCategoryDownloaded(ImageSelectionOptionActivity.this, true, category);
                    } catch (IOException e) {
                        e.printStackTrace();
                        onDownloadFailed();
                        return;
                    }
                    // now list the new JPGs
                    List<File> files = FileUtils.listFiles(categoryDirPath, new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.toLowerCase().endsWith(".jpg");
                        }
                    });
                    imageSources.clear();
                    for (int i = 0; i < files.size(); i++) {
                        imageSources.add("file://" + files.get(i).getAbsolutePath());
                    }

                    File faceListFile = new File(dataDir, categoryName + "/faces.txt");
                    String json;
                    json = TextFileReader.readFile(faceListFile);
                    Log.e("KM", "onFileDownloaded: " + json);
                    faceInfos = FaceJsonParser.parseFaces(json);
                    backButton.setVisibility(View.VISIBLE);
                    recyclerView.setAdapter(createImageAdapter(imageSources, true));
                }

                @Override
                public void onNoInternet() {
                    Toast.makeText(ImageSelectionOptionActivity.this, getString(R.string.text_check_internet_connection), Toast.LENGTH_SHORT).show();
                    resetToCategories();
                }

                @Override
                public void onDownloadFailed() {
                    Toast.makeText(ImageSelectionOptionActivity.this, R.string.error_downloading, Toast.LENGTH_SHORT).show();

                    resetToCategories();
                }

                @Override
                public void onProgress(int p) {
                }
            };

            downloadTask = new ZipDownloadTask(this, downloadCallback, true,categoryZipFile);
            String zipUrl = getString(R.string.FACES__ZIP_URL) + categoryZipName;
            downloadTask.execute(zipUrl);
        } catch (PackageManager.NameNotFoundException e) {
        }

    }

    /**
     * Applies a built-in sample. The drawable id itself is stored as the frame index, which
     * separates it from the -1 used for photos; no landmark arrays are set here. The activity
     * finishes once a slot is filled.
     */
    public void applyResourceImage(int id) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), id);
        if (pickingFirstImage) {

            MorphHelper.sourceFrameIndex = id;
            Log.e("Inside","First Image");
            MorphHelper.sourceBitmap = b;

            finish();
        }
        if (pickingSecondImage) {
            MorphHelper.targetFrameIndex = id;
            Log.e("Inside","Second Image");
            MorphHelper.targetBitmap = b;

            finish();
        }



    }

    /**
     * Finds faces natively and writes the first face's points into xs and ys in place; these are
     * the MorphHelper arrays passed in by the cropper result. A blocking progress dialog stays up
     * until the task ends.
     */
    private void detectFaces(final Bitmap b, final String path, final int[] xs, final int[] ys) {
        new AsyncTask<Void, Void, Void>() {
            private ProgressDialog progressDialog;
            PointF[][] detectedFaces;

            @Override
            protected Void doInBackground(Void... params) {
                String cascadeModelPath = FileUtils.copyResourceToCache(
                        ImageSelectionOptionActivity.this,
                        R.raw.haarcascade_frontalface_alt2
                );
                // The native call is given the folder of the cached cascade file, not the file:
                // for example "a/b/model.xml" becomes "a/b".
                cascadeModelPath = cascadeModelPath.substring(0, cascadeModelPath.lastIndexOf('/'));

                detectedFaces = FaceMorphNdkClass.nativeDetectFace(b, path, cascadeModelPath);
                if (detectedFaces.length > 0) {
                    facePoints = detectedFaces[0];
                    //Taking only the first face found in image
                    for (int ind = 0; ind < facePoints.length; ind++) {
                        xs[ind] = (int) facePoints[ind].x;
                        ys[ind] = (int) facePoints[ind].y;
                    }

                    int h = b.getHeight();
                    int w = b.getWidth();

                    // Border anchors go around the image: top-left, left middle, bottom-left,
                    // bottom middle, bottom-right, right middle, top-right, top middle. For a
                    // 480x480 bitmap the middles are at 239 and the far edges at 479.
                    xs[81] = 0;
                    ys[81] = 0;

                    xs[82] = 0;
                    ys[82] = (h / 2) - 1;

                    xs[83] = 0;
                    ys[83] = h - 1;

                    xs[84] = (w / 2) - 1;
                    ys[84] = h - 1;

                    xs[85] = w - 1;
                    ys[85] = h - 1;

                    xs[86] = w - 1;
                    ys[86] = (h / 2) - 1;

                    xs[87] = w - 1;
                    ys[87] = 0;

                    xs[88] = (w / 2) - 1;
                    ys[88] = 0;
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(ImageSelectionOptionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getString(R.string.please_wait));
                progressDialog.setMessage(ImageSelectionOptionActivity.this.getString(R.string.detecting_face));
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // With no face found, the bitmap of the slot being filled is recycled and cleared
                // and a toast is shown, so the user can pick again. When a face was found, the
                // screen finishes with the points already stored.
                if (detectedFaces.length <= 0) {
                    if (pickingFirstImage) {
                        if (MorphHelper.sourceBitmap != null) {
                            MorphHelper.sourceBitmap.recycle();
                            MorphHelper.sourceBitmap = null;
                        }

                    }
                    if (pickingSecondImage) {
                        if (MorphHelper.targetBitmap != null) {
                            MorphHelper.targetBitmap.recycle();
                            MorphHelper.targetBitmap = null;
                        }
                    }

                    Toast.makeText(ImageSelectionOptionActivity.this, R.string.face_not_detected_toast, Toast.LENGTH_LONG)
                            .show();
                } else {
                    finish();
                }
            }
        }.execute();

    }

    /**
     * Keeps a three-entry history of picked paths, newest in slot 1. Empty slots are filled in
     * order. When all three are used the entries shift down: for example A,B,C plus D becomes
     * D,A,B, and C is dropped.
     */
    public void savePickedPath(String path) {

        if (TextUtils.isEmpty(AppPreferences.getPickedPath1(this)))
            AppPreferences.setPickedPath1(this, path);
        else if (TextUtils.isEmpty(AppPreferences.getPickedPath2(this)))
            AppPreferences.setPickedPath2(this, path);
        else if (TextUtils.isEmpty(AppPreferences.getPickedPath3(this)))
            AppPreferences.setPickedPath3(this, path);
        else {
            AppPreferences.setPickedPath3(this, AppPreferences.getPickedPath2(this));
            AppPreferences.setPickedPath2(this, AppPreferences.getPickedPath1(this));
            AppPreferences.setPickedPath1(this, path);
        }
    }

    /**
     * Opens the cropper with a 480x480 aspect for the given file. The isFirstImage argument is
     * overridden by the activity's picking flags whenever either is set. The result returns as
     * request 150.
     */
    private void startCropper(String path, boolean isFirstImage) {
        Uri fileUri = Uri.fromFile(new File(path));
        Intent cropIntent = new Intent(this, CropperLibMainActivity.class);
        cropIntent.putExtra("IS_LANDSCAPE", false);
        cropIntent.putExtra("ASPECT_WIDTH", 480);
        cropIntent.putExtra("ASPECT_HEIGHT", 480);
        cropIntent.putExtra("extra_cropper_rect", true);
        cropIntent.putExtra("background color for shape", R.drawable.selector_cropper_button);
        cropIntent.putExtra("top bar background", getResources().getColor(R.color.colorPrimary));

        if (pickingFirstImage) {
            isFirstImage = true;
        } else if (pickingSecondImage) {
            isFirstImage = false;
        }
        cropIntent.putExtra("IS_FROMSELECTED", isFirstImage);
        cropIntent.setData(fileUri);
        startActivityForResult(cropIntent, 150);
    }

    public static String removeSubstring(String s, String subString) {
        return s.replace(subString, "");
    }

    /**
     * Sends the typed text and the stored search type to the image search screen; a chosen image
     * returns as request 160 with a "path" extra.
     */
    private void startSearch(EditText searchEdit) {
        Intent intent = new Intent(this, FlickerSearchActivity.class);
        intent.putExtra(FlickerSearchActivity.EXTRA_SEARCH_TYPE, AppPreferences.getSearchType(this));
        intent.putExtra(FlickerSearchActivity.EXTRA_SEARCH_VALUES, searchEdit.getText().toString());
        startActivityForResult(intent, 160);
    }
}
