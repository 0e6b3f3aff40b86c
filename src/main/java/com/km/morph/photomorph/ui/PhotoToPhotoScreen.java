/*
 * Lets the user pick a start face and an end face, then launches the photo-to-photo morph. Each
 * image comes from ImageGalleryScreen either as a predefined face already held in MorphHelper or
 * as a URI sent to the cropper. A cropped image is scaled to 480 x 480, stored in MorphHelper with
 * fresh point arrays and passed to FaceDetectionTask. selectingFirstImage decides which slot a
 * result fills, and pickSecondAfterFirst chains the end pick after the start pick on the first
 * pass. startMorph checks both slots before opening MorphProcessScreen, and exitScreen clears the
 * shared MorphHelper state.
 */
package com.km.morph.photomorph.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.km.morph.MorphProcessScreen;
import com.km.morph.R;
import com.km.cropperlibrary.CropperLibMainActivity;
import com.km.morph.gallery.ImageGalleryScreen;

import com.km.cropperlibrary.CropperState;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.MorphHelper;
import com.morphlib.core.face.FaceDetectionTask;
import com.morphlib.core.util.CommonUtils;
import com.morphlib.core.util.FaceDetectionAlert;

import lib.ads.client.AdManager;
import lib.ads.client.BannerAdLoader;

public class PhotoToPhotoScreen extends AppCompatActivity {

    /**
     * Both launchers are registered in the constructor because AndroidX requires
     * registerForActivityResult to be called before the activity reaches STARTED.
     * pickImageLauncher receives gallery results and cropLauncher receives cropper results.
     */
    public final ActivityResultLauncher<Intent> pickImageLauncher;
    public final ActivityResultLauncher<Intent> cropLauncher;
    private final String TAG = getClass().getSimpleName();
    public ImageView startImageView;
    public ImageView endImageView;
    public TextView titleText;
    public RadioGroup outputFormatGroup;
    public RadioGroup transitionGroup;
    public FrameLayout adSpace;
    /**
     * Set to true only in onCreate and cleared by either card click, so the end picker opens by
     * itself only during the first start pick.
     */
    public boolean pickSecondAfterFirst;
    /**
     * Written by pickImage and read by onImagePicked, openCropper and onImageCropped to decide
     * whether a result fills the start or the end slot. It has to stay unchanged from the pick
     * until the crop result comes back.
     */
    public boolean selectingFirstImage;
    public CardView startCard;
    public CardView endCard;

    public PhotoToPhotoScreen() {
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onImagePicked(result));

        // START CROPPER ACTIVITY AS A RESULT ACTIVITY
        cropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> onImageCropped(result));
    }

    /**
     * Ignores cancelled results and results without data. Otherwise it either shows an already
     * prepared predefined face or forwards the chosen URI to the cropper.
     */
    private void onImagePicked(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            // A gallery result is one of two kinds. It is either a predefined face already stored
            // in MorphHelper with its points, or a URI that still has to pass through the cropper.
            if (result.getData().getBooleanExtra("isFromPredefined", false)) {
                if (selectingFirstImage) {
                    if (MorphHelper.sourceBitmap != null && !MorphHelper.sourceBitmap.isRecycled() && CommonUtils.hasValues(MorphHelper.x1Points) && CommonUtils.hasValues(MorphHelper.y1Points)) {
                        showStartPreview(MorphHelper.sourceBitmap);
                    }
                } else {
                    if (MorphHelper.targetBitmap != null && !MorphHelper.targetBitmap.isRecycled() && CommonUtils.hasValues(MorphHelper.x2Points) && CommonUtils.hasValues(MorphHelper.y2Points)) {
                        showEndPreview(MorphHelper.targetBitmap);
                    }
                }
                // The chain to the end pick depends only on the two flags, not on whether the
                // predefined start face passed the bitmap and point checks above.
                if (pickSecondAfterFirst && selectingFirstImage) {
                    pickImage(false);
                }
            } else {
                // A non-predefined result without a URI is dropped, leaving the slot and its
                // preview as they were.
                if (result.getData().getData() != null) {
                    openCropper(result.getData().getData());
                }
            }
        }
    }

    /**
     * The cropped image is read from the static CropperState.croppedBitmap, not from the result
     * intent; if it is null, nothing in MorphHelper changes.
     */
    private void onImageCropped(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK && CropperState.croppedBitmap != null) {
            if (selectingFirstImage) {
                MorphHelper.sourceFrameIndex = -1;
                // Fresh zeroed 89-entry arrays are stored in MorphHelper, and the same instances are
                // handed to FaceDetectionTask. Whatever it writes into them is what validateInputs
                // later checks through CommonUtils.hasValues.
                MorphHelper.x1Points = new int[89];
                MorphHelper.y1Points = new int[89];
                // The 480 x 480 bitmap is created before the crop result is recycled, since a
                // recycled bitmap cannot be read; an immutable crop already 480 x 480 comes back
                // as it is and is kept. openCropper asks for a 480:480 aspect, so this scale does
                // not distort.
                MorphHelper.sourceBitmap = Bitmap.createScaledBitmap(CropperState.croppedBitmap,
                        480, 480, false);
                if (CropperState.croppedBitmap != MorphHelper.sourceBitmap) {
                    CropperState.croppedBitmap.recycle();
                }
                new FaceDetectionTask(this, MorphHelper.sourceBitmap, MorphHelper.x1Points, MorphHelper.y1Points,
                        this::onStartFaceChecked).execute();
            } else {
                // Mirrors the start branch for the end slot, using the x2 and y2 arrays and
                // onEndFaceChecked as the callback.
                MorphHelper.targetFrameIndex = -1;
                MorphHelper.x2Points = new int[89];
                MorphHelper.y2Points = new int[89];
                MorphHelper.targetBitmap = Bitmap.createScaledBitmap(CropperState.croppedBitmap,
                        480, 480, false);
                if (CropperState.croppedBitmap != MorphHelper.targetBitmap) {
                    CropperState.croppedBitmap.recycle();
                }
                new FaceDetectionTask(this, MorphHelper.targetBitmap, MorphHelper.x2Points, MorphHelper.y2Points,
                        this::onEndFaceChecked).execute();
            }
        }
    }

    /**
     * The preview is shown whether or not a face was found. Only a found face on the first pass
     * moves on to the end pick; otherwise the alert is shown and the user can choose again.
     */
    private void onStartFaceChecked(boolean isFaceFound) {
        showStartPreview(MorphHelper.sourceBitmap);
        if (isFaceFound && pickSecondAfterFirst) {
            pickImage(false);
        }
        if (!isFaceFound) {
            FaceDetectionAlert.show(this, MorphHelper.MorphType.PHOTO_TO_PHOTO);
        }
    }

    private void onEndFaceChecked(boolean isFaceFound) {
        showEndPreview(MorphHelper.targetBitmap);
        if (!isFaceFound) {
            FaceDetectionAlert.show(this, MorphHelper.MorphType.PHOTO_TO_PHOTO);
        }
    }

    private void onMorphClick(View view) {
        startMorph();
    }

    /**
     * Clearing pickSecondAfterFirst means re-picking the start image from its card does not open
     * the end picker afterwards.
     */
    private void onStartCardClick(View v) {
        pickSecondAfterFirst = false;
        pickImage(true);
    }

    private void onEndCardClick(View v) {
        pickSecondAfterFirst = false;
        pickImage(false);
    }

    /**
     * The ad is shown first, then the screen is finished, then the shared MorphHelper images and
     * points are dropped so the next morph starts empty.
     */
    public final void exitScreen() {
        if (AdManager.isAdReady(this.getApplication())) {
            AdManager.showAd();
        }
        // super.onBackPressed is called directly because this class overrides onBackPressed to
        // call exitScreen, so calling the override here would recurse.
        super.onBackPressed();
        //Clearing face coordinates / images, No need to persist
        MorphHelper.x1Points = null;
        MorphHelper.y1Points = null;
        MorphHelper.x2Points = null;
        MorphHelper.y2Points = null;
        MorphHelper.sourceBitmap = null;
        MorphHelper.targetBitmap = null;
    }

    /**
     * Checks the start slot before the end slot, so only the first incomplete one is reported.
     * With both slots empty, the start card is highlighted and the step 1 message is shown.
     */
    public final boolean validateInputs() {
        if (MorphHelper.sourceBitmap != null && !MorphHelper.sourceBitmap.isRecycled() && CommonUtils.hasValues(MorphHelper.x1Points) && CommonUtils.hasValues(MorphHelper.y1Points)) {
            if (MorphHelper.targetBitmap != null && !MorphHelper.targetBitmap.isRecycled() && CommonUtils.hasValues(MorphHelper.x2Points) && CommonUtils.hasValues(MorphHelper.y2Points)) {
                return true;
            } else {
                CommonUtils.highlight(endCard);
                Toast.makeText(this, getString(R.string.msg_step2_photo), Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            CommonUtils.highlight(startCard);
            Toast.makeText(this, getString(R.string.msg_step1_photo), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * selectingFirstImage is set before launching so the result callback knows which slot to fill.
     * The gallery receives isFirstImage or isSecondImage and the matching step title.
     */
    public final void pickImage(boolean isStart) {
        selectingFirstImage = isStart;
        Intent intent = new Intent(this, ImageGalleryScreen.class);
        if (isStart) {
            intent.putExtra("isFirstImage", true);
            intent.putExtra("title", getString(R.string.msg_step1_photo));
        } else {
            intent.putExtra("isSecondImage", true);
            intent.putExtra("title", getString(R.string.msg_step2_photo));
        }
        pickImageLauncher.launch(intent);
    }

    /**
     * The 480:480 aspect matches the 480 x 480 scaling in onImageCropped, and IS_FROMSELECTED
     * passes on which slot is being filled.
     */
    public final void openCropper(Uri uri) {
        Intent intent = new Intent(this, CropperLibMainActivity.class);
        intent.putExtra("IS_LANDSCAPE", false);
        intent.putExtra("ASPECT_WIDTH", 480);
        intent.putExtra("ASPECT_HEIGHT", 480);
        intent.putExtra("top bar background", getResources().getColor(R.color.colorPrimary));
        intent.putExtra("IS_FROMSELECTED", selectingFirstImage);
        intent.setData(uri);
        cropLauncher.launch(intent);
    }

    /**
     * A real bitmap is stretched with FIT_XY, which keeps its shape for cropped slot bitmaps since
     * they are 480 x 480. A null or recycled bitmap shows the add-face placeholder with
     * CENTER_INSIDE instead.
     */
    public final void showEndPreview(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            endImageView.setImageBitmap(bitmap);
            endImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            endImageView.setImageResource(R.drawable.ic_add_face_pink);
            endImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    public final void showStartPreview(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            startImageView.setImageBitmap(bitmap);
            startImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        } else {
            startImageView.setImageResource(R.drawable.ic_add_face_pink);
            startImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    /**
     * Does nothing beyond validateInputs when a slot is incomplete. For the format, rb_video
     * checked gives MP4 and any other choice, including none, gives GIF; isBoomerang is true only
     * when rb_boomerang is checked.
     */
    public final void startMorph() {
        if (validateInputs()) {
            Intent intent = new Intent(this, MorphProcessScreen.class);
            intent.putExtra("type", MorphHelper.MorphType.PHOTO_TO_PHOTO);
            intent.putExtra("outputFormat",
                    outputFormatGroup.getCheckedRadioButtonId() == R.id.rb_video ? MorphHelper.OutputFormat.MP4 : MorphHelper.OutputFormat.GIF);
            intent.putExtra("isBoomerang",
                    transitionGroup.getCheckedRadioButtonId() == R.id.rb_boomerang);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        exitScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_to_photo_screen);
        adSpace = findViewById(R.id.fl_advance_ad_space);
        titleText = findViewById(R.id.tv_title_photo);
        startImageView = findViewById(R.id.img_start);
        endImageView = findViewById(R.id.img_end);
        outputFormatGroup = findViewById(R.id.rg_output_format);
        transitionGroup = findViewById(R.id.rg_transition_type);
        startCard = findViewById(R.id.card_photo_start);
        endCard = findViewById(R.id.card_photo_end);

        findViewById(R.id.btn_start_morph).setOnClickListener(this::onMorphClick);
        startCard.setOnClickListener(this::onStartCardClick);
        endCard.setOnClickListener(this::onEndCardClick);

        Toolbar toolbar = findViewById(R.id.toolbar_photo_to_photo);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleText.setText(R.string.title_photo_to_photo);

        // A purchased user gets no banner, and the ad space is removed from the layout.
        if (BillingUtils.isPurchased(this)) {
            adSpace.setVisibility(View.GONE);
        } else {
            BannerAdLoader.loadBanner(adSpace, this);
        }

        // Each onCreate sets the chain flag and opens the gallery for the start image at once, so
        // the screen begins by asking for both faces in turn.
        pickSecondAfterFirst = true;

        pickImage(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow leaves through exitScreen, the same path as Back, so the ad and the
        // MorphHelper cleanup match Back.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            exitScreen();
        }
        return super.onOptionsItemSelected(item);
    }
}
