package com.km.morph.videomorph.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.km.morph.MorphProcessScreen;
import com.km.morph.R;
import com.km.morph.MorphHelper;
import com.km.morph.gallery.ImageGalleryScreen;
import com.morphlib.core.data.LandmarkData;
import com.morphlib.core.face.FaceDetectionTask;
import com.morphlib.core.model.VideoTemplate;
import com.morphlib.core.util.CommonUtils;
import com.morphlib.core.util.FaceDetectionAlert;
import com.km.morph.storage.StoragePaths;
import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.cropperlibrary.CropperState;
import com.km.inapppurchase.BillingUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import lib.ads.client.AdManager;
import lib.ads.client.BannerAdLoader;

/**
 * The PhotoToVideoScreen class represents the screen for performing the photo-to-video morphing process.
 */
public class PhotoToVideoScreen extends AppCompatActivity {

    /**
     * The name of the class.
     */
    public final String className = getClass().getSimpleName();
    public TextView titleText;
    /**
     * Selected video template
     */
    public VideoTemplate selectedTemplate;
    public FrameLayout adContainer;
    public VideoView videoView;
    /**
     * startImage - ImageView to display start image
     * endImage - ImageView to display end image
     * <p>
     * outputFormatGroup - Radio group to select output format
     * startCard - CardView to display start photo card
     * endCard - CardView to display end photo card
     * awaitingFirstPhoto flag defines the flow for first photo selection
     */
    public ImageView startImage, endImage;
    /**
     * Set in onCreate and cleared by either card tap. While it is true, a start photo that
     * finishes loading leads straight into the video gallery, which gives the photo-then-video
     * first-run flow.
     */
    public boolean awaitingFirstPhoto;
    public RadioGroup outputFormatGroup;
    public CardView startCard, endCard;
    /**
     * ActivityResultLauncher for receiving the first image from the gallery.
     */
    public final ActivityResultLauncher<Intent> firstImageLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onFirstImageResult);
    /**
     * ActivityResultLauncher for receiving the cropped image from the cropping activity.
     */
    public final ActivityResultLauncher<Intent> cropLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onCropResult);
    /**
     * ActivityResultLauncher for receiving the selected video from the gallery.
     */
    public final ActivityResultLauncher<Intent> videoGalleryLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(), this::onVideoPicked);

    /**
     * A predefined image arrives already in MorphHelper with its points, so it is only shown. A
     * gallery image goes to the cropper first. A cancelled result, or one without data, does
     * nothing.
     */
    private void onFirstImageResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            if (result.getData().getBooleanExtra("isFromPredefined", false)) {
                // Processing the predefined image
                Bitmap startBitmap = MorphHelper.sourceBitmap;
                // The predefined start is used only if the bitmap is live and both point arrays
                // have values; otherwise nothing is shown and the flow stops here.
                if (startBitmap != null && !startBitmap.isRecycled()
                        && CommonUtils.hasValues(MorphHelper.x1Points) && CommonUtils.hasValues(MorphHelper.y1Points)) {
                    showStartImage(MorphHelper.sourceBitmap);
                    if (awaitingFirstPhoto) {
                        openVideoGallery();
                    }
                }
            } else if (result.getData().getData() != null) {
                // Processing a selected image
                openCropper(result.getData().getData());
            }
        }
    }

    /**
     * Only an OK result that left a bitmap in CropperState is processed; anything else keeps the
     * previous start photo.
     */
    private void onCropResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && CropperState.croppedBitmap != null) {
            // New point arrays are created before detection so points from an earlier photo are
            // never paired with the new bitmap.
            MorphHelper.sourceFrameIndex = -1;
            MorphHelper.x1Points = new int[89];
            MorphHelper.y1Points = new int[89];
            // 480x480 matches the crop aspect requested in openCropper. The cropped bitmap is
            // recycled right after, so from here on only the scaled copy in MorphHelper may be used;
            // an immutable crop already 480x480 comes back as it is and is kept.
            MorphHelper.sourceBitmap = Bitmap.createScaledBitmap(CropperState.croppedBitmap, 480, 480, false);
            if (CropperState.croppedBitmap != MorphHelper.sourceBitmap)
                CropperState.croppedBitmap.recycle();
            new FaceDetectionTask(this, MorphHelper.sourceBitmap, MorphHelper.x1Points, MorphHelper.y1Points,
                    this::onFaceDetectionDone).execute();
        }
    }

    /**
     * The start image is shown whatever the outcome. A found face continues to the video gallery
     * in the first-run flow; otherwise the face-detection alert shows.
     */
    private void onFaceDetectionDone(boolean faceFound) {
        // Update ui and open next screen
        showStartImage(MorphHelper.sourceBitmap);
        if (faceFound && awaitingFirstPhoto)
            openVideoGallery();
        if (!faceFound)
            FaceDetectionAlert.show(this, MorphHelper.MorphType.PHOTO_TO_PHOTO);
    }

    /**
     * Reads the chosen template's landmark JSON into MorphHelper.x2Points/Y. The template is
     * usable only when both the X and Y lists are non-empty; for example, 10 X values with an
     * empty Y list still counts as no face.
     */
    private void onVideoPicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData().hasExtra("data")) {
            // Read the selected template from the Intent extra data
            final VideoTemplate template = (VideoTemplate) result.getData().getSerializableExtra("data");
            // Load the landmarks of the selected video
            Gson gson = new Gson();
            // Starts true so a missing landmarks file is handled the same way as a template
            // without a face.
            boolean noFaceDetected = true;
            Reader reader;
            try {
                reader = new FileReader(
                        StoragePaths.getTemplateDir(this, template.getFolderName())
                                + File.separator
                                + template.getLandmarksFile());
                LandmarkData data = gson.fromJson(reader, LandmarkData.class);
                reader.close();

                if (data.pointsX.size() > 0) {
                    noFaceDetected = false;
                    MorphHelper.x2Points = new int[data.pointsX.size()];
                    for (int i = 0; i < data.pointsX.size(); i++) {
                        MorphHelper.x2Points[i] = data.pointsX.get(i);
                    }
                }
                if (data.pointsY.size() > 0) {
                    MorphHelper.y2Points = new int[data.pointsY.size()];
                    for (int i = 0; i < data.pointsY.size(); i++) {
                        MorphHelper.y2Points[i] = data.pointsY.get(i);
                    }
                } else {
                    noFaceDetected = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Dropping selectedTemplate and showing the empty end card makes validateInputs reject
            // the morph until another video is picked, even if end points from an earlier pick
            // remain.
            if (noFaceDetected) {
                Toast.makeText(this,
                        getString(R.string.face_not_detected_toast), Toast.LENGTH_SHORT).show();
                selectedTemplate = null;
                showVideo(null);
                return;
            }

            // The asset preview, capped at 480x480 like the start photo, becomes the end bitmap.
            // selectedTemplate is set only after endBitmap is in place, and only if the load
            // yields a BitmapDrawable.
            Glide.with(this)
                    .load(Uri.parse("file:///android_asset/preview/" + template.getPreviewFile()))
                    .apply(new RequestOptions().override(480, 480))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            if (resource instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                MorphHelper.targetFrameIndex = -1;
                                MorphHelper.targetBitmap = bitmap;
                                selectedTemplate = template;
                                showVideo(selectedTemplate);
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_to_video_screen);
        adContainer = findViewById(R.id.fl_advance_ad_space);
        titleText = findViewById(R.id.tv_title_photo);
        videoView = findViewById(R.id.video_end);
        startImage = findViewById(R.id.img_start);
        endImage = findViewById(R.id.img_end);
        outputFormatGroup = findViewById(R.id.rg_output_format);
        startCard = findViewById(R.id.card_photo_start);
        endCard = findViewById(R.id.card_photo_end);
        findViewById(R.id.btn_start_morph).setOnClickListener(this::onMorphClick);

        startCard.setOnClickListener(this::onStartCardClick);

        endCard.setOnClickListener(this::onEndCardClick);

        Toolbar mToolbar = findViewById(R.id.toolbar_photo_to_video);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleText.setText(getString(R.string.title_photo_to_video));

        // Starts the step flow: the image picker opens right away, and this flag makes a
        // successful pick continue to the video gallery.
        awaitingFirstPhoto = true;

        if (BillingUtils.isPurchased(this)) {
            adContainer.setVisibility(View.GONE);
        } else {
            BannerAdLoader.loadBanner(adContainer, this);
        }
        openImagePicker();
    }

    private void onMorphClick(View view) {
        startMorph();
    }

    private void onStartCardClick(View view) {
        // A card tap edits one side only, so clearing the flag stops the pick from chaining into
        // the other picker.
        awaitingFirstPhoto = false;
        openImagePicker();
    }

    private void onEndCardClick(View view) {
        awaitingFirstPhoto = false;
        openVideoGallery();
    }

    @Override
    public void onBackPressed() {
        resetAndExit();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (videoView != null && !videoView.isPlaying()) {
                videoView.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (videoView != null && videoView.isPlaying()) {
                videoView.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            resetAndExit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The interstitial is shown only when AdManager reports it ready. MorphHelper is static state
     * shared with other screens, so its points and bitmaps are cleared here so the next visit does
     * not start with this one's photo and video.
     */
    public final void resetAndExit() {
        if (AdManager.isAdReady(getApplication()))
            AdManager.showAd();
        super.onBackPressed();
        // Reset and clear data from the MorphHelper class
        MorphHelper.x1Points = null;
        MorphHelper.y1Points = null;
        MorphHelper.x2Points = null;
        MorphHelper.y2Points = null;
        MorphHelper.sourceBitmap = null;
        MorphHelper.targetBitmap = null;
    }

    /**
     * The start side is checked first, so at most one card is highlighted and one toast shown per
     * tap.
     */
    public final boolean validateInputs() {
        // Validate start image
        if (MorphHelper.sourceBitmap == null || MorphHelper.sourceBitmap.isRecycled()
                || !CommonUtils.hasValues(MorphHelper.x1Points) || !CommonUtils.hasValues(MorphHelper.y1Points)) {
            CommonUtils.highlight(startCard);
            Toast.makeText(this, getString(R.string.msg_step1_photo), Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        // Validate end image and video
        if (MorphHelper.targetBitmap == null || MorphHelper.targetBitmap.isRecycled()
                || !CommonUtils.hasValues(MorphHelper.x2Points) || !CommonUtils.hasValues(MorphHelper.y2Points)
                || selectedTemplate == null) {
            CommonUtils.highlight(endCard);
            Toast.makeText(this, getString(R.string.msg_step2_video), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public final void openImagePicker() {
        Intent intent = new Intent(this, ImageGalleryScreen.class);
        intent.putExtra("isFirstImage", true);
        intent.putExtra("title", getString(R.string.msg_step1_photo));
        firstImageLauncher.launch(intent);
    }

    public final void openVideoGallery() {
        videoGalleryLauncher.launch(
                new Intent(this, VideoGalleryActivity.class));
    }

    /**
     * A null template shows the placeholder image and stops any playback. Otherwise the template's
     * video plays from its folder and loops, because the completion listener restarts the same
     * player.
     */
    public final void showVideo(VideoTemplate videoTemplate) {
        if (videoTemplate != null) {
            endImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(
                    StoragePaths.getTemplateDir(this, videoTemplate.getFolderName())
                            .getAbsolutePath()
                            + File.separator
                            + videoTemplate.getVideoFile());
            videoView.setOnCompletionListener(MediaPlayer::start);
            videoView.start();
        } else {
            endImage.setVisibility(View.VISIBLE);
            if (videoView.isPlaying())
                videoView.stopPlayback();
            videoView.setVisibility(View.GONE);
        }
    }

    public final void openCropper(Uri imageUri) {
        Intent intent = new Intent(this, CropperLibMainActivity.class);
        intent.putExtra("IS_LANDSCAPE", false);
        // The 480x480 aspect matches the size the cropped bitmap is scaled to in onCropResult.
        intent.putExtra("ASPECT_WIDTH", 480);
        intent.putExtra("ASPECT_HEIGHT", 480);
        intent.putExtra("top bar background", getResources().getColor(R.color.colorPrimary));
        intent.putExtra("IS_FROMSELECTED", true);
        intent.setData(imageUri);
        cropLauncher.launch(intent);
    }

    public final void showStartImage(Bitmap startImg) {
        if (startImg != null && !startImg.isRecycled()) {
            startImage.setImageBitmap(startImg);
            startImage.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            startImage.setImageResource(R.drawable.ic_add_face_orange);
            startImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    public final void startMorph() {
        if (validateInputs()) {
            Intent i = new Intent(this, MorphProcessScreen.class);
            i.putExtra("data", selectedTemplate);
            i.putExtra("type", MorphHelper.MorphType.PHOTO_TO_VIDEO);
            // MP4 only when rb_video is checked; any other state, including no selection, gives
            // GIF.
            i.putExtra("outputFormat",
                    outputFormatGroup.getCheckedRadioButtonId() == R.id.rb_video ?
                            MorphHelper.OutputFormat.MP4 : MorphHelper.OutputFormat.GIF);
            startActivity(i);
        }
    }
}
