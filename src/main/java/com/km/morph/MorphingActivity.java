/*
 * Collects the output type and transition length on a screen showing the two face bitmaps held in
 * MorphHelper's static fields, then runs the morph and encodes numbered frames into a GIF or MP4.
 * Pressing create stores the choices in AppPreferences and calls startMorphing, whose background
 * task loads face points and calls MorphHelper.morphFaces. Its onPostExecute starts
 * CreateMediaTask, which reads 20 or 40 JPEG frames from external storage, watermarks them unless
 * ad-free is active, encodes them and registers the file in MediaStore. Meanwhile a timer thread
 * fills three progress bars through progressHandler, and outputPath carries the result from the
 * encoder to the sharing screen.
 */
package com.km.morph;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import lib.ads.client.AdManager;

import com.km.cropperlibrary.CropperState;
import com.km.inapppurchase.BillingUtils;
import com.km.morph.utils.AppPreferences;
import com.km.morph.utils.CustomProvider;
import com.km.morph.utils.FacePoints;
import com.km.morph.utils.GifEncoder;
import com.km.morph.utils.ProgressIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Screen to choose the morphing type {Video, Gif } and the two images selected to morph
 */

public class MorphingActivity extends AppCompatActivity
{

    private Button fabButton;
    private RadioGroup morphTypeGroup, imageTransitionGroup;
    private RadioButton option1Radio, option2Radio;
    private ImageView image1View, image2View;
    private ProgressIndicator progressIndicator;
    private LinearLayout progressLayout;

    /**
     * Resolved once, when the activity object is built; createVideo writes into it, while
     * createGif looks the directory up again itself.
     */
    private File cameraDir = FileUtils.findCameraDirectory();
    /**
     * Set once in onCreate, so every video made while this screen instance lives is written under
     * the same name.
     */
    String outputFileName;
    /**
     * Written on the background thread by createGif or createVideo and read in
     * CreateMediaTask.onPostExecute; null there means nothing was saved.
     */
    private String outputPath;
    /**
     * Must be decoded before applyWatermark runs, because applyWatermark reads its size; both
     * encoders load it first and recycle it when they finish.
     */
    private Bitmap logoBitmap;

    /**
     * Non-null only while a timer runs; startProgressTimer creates one only when this is null, so
     * stopScheduler must clear it before another timer can start.
     */
    private ScheduledExecutorService progressScheduler = null;
    private int maxProgress = 100;
    /**
     * progress1 to progress3 are the percentages of the three bars, changed on the timer thread
     * and cleared on the main thread by resetProgress.
     */
    private int progress1;
    private int progress2;
    private int progress3;
    /**
     * Simulated time that caps each stage: it grows by 300 per tick, and the stages end once it
     * passes 2000, 4000 and 6000 in turn.
     */
    private int elapsedMillis;
    private int stageOffsetMillis;

    /**
     * Shuts down the timer without waiting for a tick already running, and drops the reference so
     * a later startProgressTimer builds a new executor.
     */
    private void stopScheduler()
    {
        if (null != progressScheduler && !progressScheduler.isShutdown())
        {
            progressScheduler.shutdown();
            progressScheduler = null;
        }
    }

    /**
     * Created with the activity on the main thread, so it runs there; message codes 4, 5 and 6
     * from the timer carry a percentage in arg1 for bars 1, 2 and 3.
     */
    private Handler progressHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what)
            {
                case 4:
                    if (null != progressIndicator)
                    {
                        progressIndicator.setProgress(msg.arg1, 1);
                        break;
                    }

                case 5:
                    if (null != progressIndicator)
                    {
                        progressIndicator.setProgress(msg.arg1, 2);
                        break;
                    }

                case 6:
                    if (null != progressIndicator)
                    {
                        progressIndicator.setProgress(msg.arg1, 3);
                    }

                    break;

                default:
                    break;
            }

            // Only a stage-three message can end the display: once the third bar is full or the
            // simulated time passes 6000, the progress UI is reset from here.
            if (6 == msg.what && (progress3 >= maxProgress || elapsedMillis > 30 * 200))
            {
                resetProgress();
            }


            return true;
        }
    });


    /**
     * Chooses GIF or video from the saved preference and runs that encoder off the main thread;
     * the Bitmap parameters are not read, since frames are loaded from files.
     */
    private class CreateMediaTask extends AsyncTask<Bitmap, Void, Void> {

        @Override
        protected Void doInBackground(Bitmap... params) {

            if (AppPreferences.isVideoOutput(MorphingActivity.this))
            {
                createVideo();
            }
            else
            {
                createGif();
            }

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            if (AppPreferences.isVideoOutput(MorphingActivity.this))
            {
                getString(R.string.creating_video);
            }
            else
            {
                getString(R.string.creating_gif);
            }
        }

        /**
         * Hides the progress UI first, then opens the sharing screen with outputPath, or says that
         * nothing was saved when outputPath is null.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);
            // The timer may still be running at this point, so it is stopped and the bars hidden
            // before a toast or the next screen appears.
            resetProgress();
            if (outputPath == null)
            {
                Toast.makeText(MorphingActivity.this, R.string.msg_result_not_saved, Toast.LENGTH_LONG).show();
                return;
            }

            if (AppPreferences.isVideoOutput(MorphingActivity.this))
            {
                Toast.makeText(MorphingActivity.this, R.string.video_creation_completed, Toast.LENGTH_LONG).show();
                openVideoSharing();
            }
            else
            {
                Toast.makeText(MorphingActivity.this, R.string.gif_creation_completed, Toast.LENGTH_LONG).show();
                openGifSharing();
            }
        }
    }

    private void disableFab()
    {
        fabButton.setEnabled(false);
        fabButton.setClickable(false);
    }

    /**
     * Binds the views, shows the two shared bitmaps, enables create only when both are usable and
     * restores the saved output type and transition into the radio groups.
     */
    private void setupViews()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //noinspection RestrictedApi
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        //initialize views
        morphTypeGroup = (RadioGroup) findViewById(R.id.radio_group_morph_type);
        option1Radio   = (RadioButton) findViewById(R.id.radioOption1);
        option2Radio   = (RadioButton) findViewById(R.id.radioOption2);

        imageTransitionGroup = (RadioGroup) findViewById(R.id.radio_group_image_transition);
        fabButton      = (Button) findViewById(R.id.fab_button);
        disableFab();

        // image views
        image1View = (ImageView) findViewById(R.id.image1);
        image2View = (ImageView) findViewById(R.id.image2);

        //setting progress layout
        progressLayout = (LinearLayout) findViewById(R.id.progress);

        //set selected images
        if (null != MorphHelper.sourceBitmap)
        {
            image1View.setImageBitmap(MorphHelper.sourceBitmap);

        }
        else
        {
            Toast.makeText(this, getString(R.string.please_select_proper_face_image), Toast.LENGTH_LONG).show();
            // finish only schedules the close; the rest of this method still runs, and
            // updateFabState then keeps the button disabled because a bitmap is missing.
            finish();
        }

        if (null != MorphHelper.targetBitmap)
        {
            // The target bitmap in MorphHelper is replaced by a 480 by 480 copy, stretched without
            // filtering, so later code sees that size whatever the chosen photo was.
            MorphHelper.targetBitmap = Bitmap.createScaledBitmap(MorphHelper.targetBitmap, 480, 480, false);
            image2View.setImageBitmap(MorphHelper.targetBitmap);
        }
        else
        {
            Toast.makeText(this, getString(R.string.please_select_proper_face_image), Toast.LENGTH_LONG).show();
            finish();
        }

        //enabled morphing /create button
        updateFabState();

        //set selected options
        selectMorphType(AppPreferences.isVideoOutput(this));

        // selectOption also writes the long-morph flag, so the stored frame count matches the
        // checked radio button.
        selectOption(AppPreferences.getTransitionOption(this));

    }

    /**
     * Must run on the main thread because it changes views; both the handler and the timer's final
     * branch call it that way.
     */
    private void resetProgress()
    {
        stopScheduler();
        progressLayout.setVisibility(View.GONE);
        progress1 = 0;
        progress2 = 0;
        progress3 = 0;
        elapsedMillis = 0;
        stageOffsetMillis = 0;

        if (null != progressIndicator)
        {
            progressIndicator.reset();
        }
    }

    /**
     * Both sharing screens receive the path under the same "videopath" key, the GIF screen
     * included.
     */
    private void openGifSharing()
    {
        Intent intent = new Intent(MorphingActivity.this, GifSharingActivity.class);
        intent.putExtra("videopath", outputPath);
        startActivity(intent);

    }

    private void openVideoSharing()
    {

        Intent intent = new Intent(MorphingActivity.this, ShareActivity.class);
        intent.putExtra("videopath", outputPath);
        startActivity(intent);

    }

    /**
     * Ticks every 300 ms from time zero and moves the first unfinished stage by 5 percent.
     * Example: stage one runs while elapsedMillis is 0, 300 and so on up to 1800, which is 7
     * ticks, so bar 1 stops at 35 and elapsedMillis reaches 2100. Stages two and three behave the
     * same, ending at 4200 and 6300, so the display lasts about 21 ticks, or roughly 6.3 seconds.
     */
    private void startProgressTimer()
    {
        if (null == progressScheduler)
        {
            progressScheduler = Executors.newSingleThreadScheduledExecutor();
            progressScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if (progress1 < maxProgress && elapsedMillis <= 10 * 200)
                    {
                        progress1 += 5;
                        // 500 * 0.6f is 300.0; the compound assignment converts the float sum back
                        // to int, so each tick adds exactly 300.
                        elapsedMillis += 500 * 0.6f;

                        if (progress1 >= maxProgress)
                        {
                            progress1 = maxProgress;
                        }

                        if (null != progressHandler)
                        {
                            Message msg = new Message();
                            msg.what = 4;
                            msg.arg1 = progress1;
                            progressHandler.sendMessage(msg);
                        }
                    }
                    else
                    {
                        // Reached when bar 1 is full or elapsedMillis has passed 2000, so stage
                        // two can start with bar 1 only partly filled.
                        if (progress2 < maxProgress && elapsedMillis <= 20 * 200)
                        {
                            progress2 += 5;
                            elapsedMillis += 500 * 0.6f;

                            if (progress2 >= maxProgress)
                            {
                                progress2 = maxProgress;
                            }
                            else
                            {
                                stageOffsetMillis += 500 * 0.6f;
                            }

                            if (null != progressHandler)
                            {
                                Message msg = new Message();
                                msg.what = 5;
                                msg.arg1 = progress2;
                                progressHandler.sendMessage(msg);
                            }
                        }
                        else
                        {
                            // Each stage limit is checked before adding, so the last tick of a
                            // stage can push elapsedMillis 300 past the limit.
                            if (progress3 < maxProgress && elapsedMillis <= 30 * 200)
                            {
                                progress3 += 5;
                                elapsedMillis += 500 * 0.6f;

                                if (progress3 >= maxProgress)
                                {
                                    progress3 = maxProgress;
                                }

                                if (null != progressHandler)
                                {
                                    Message msg = new Message();
                                    msg.what = 6;
                                    msg.arg1 = progress3;
                                    progressHandler.sendMessage(msg);
                                }
                            }
                            else
                            {
                                // The views and counters belong to the main thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        resetProgress();
                                    }
                                });
                            }
                        }
                    }

                }
            }, 0, 300, TimeUnit.MILLISECONDS);
        }

    }


    /**
     * Recycles and clears the two shared bitmaps so a later visit starts with no selection, then
     * shows a ready ad before the normal back handling closes the screen.
     */
    @Override
    public void onBackPressed() {

        if (null != MorphHelper.targetBitmap)
        {
            MorphHelper.targetBitmap.recycle();
            MorphHelper.targetBitmap = null;
        }

        if (null != MorphHelper.sourceBitmap)
        {
            MorphHelper.sourceBitmap.recycle();
            MorphHelper.sourceBitmap = null;
        }

        if (AdManager.isAdReady(MorphingActivity.this.getApplication())) {
            AdManager.showAd();
        }

        super.onBackPressed();
    }

    /**
     * Saves the checked output type and transition before morphing; a group with nothing checked
     * leaves its stored preference unchanged. Option 1 means 20 frames and option 2 means 40,
     * through the long-morph flag.
     */
    public void onClickMorph(View view)
    {
        // morphing type selection /////////

        int morph_type = morphTypeGroup.getCheckedRadioButtonId();
        if (morph_type == R.id.radioVideo)
        {
            AppPreferences.setVideoOutput(this, true);
        }
        if (morph_type == R.id.radioGif)
        {
            AppPreferences.setVideoOutput(this, false);

        }

        // image transition selection //////
        int image_transition = imageTransitionGroup.getCheckedRadioButtonId();
        if (image_transition == R.id.radioOption1)
        {
            AppPreferences.setTransitionOption(this, 1);
            AppPreferences.setLongMorph(this, false);

        }
        if (image_transition == R.id.radioOption2)
        {
            AppPreferences.setTransitionOption(this, 2);
            AppPreferences.setLongMorph(this, true);
        }


        // start function to morphing selection on click {create}
        startMorphing(AppPreferences.isLongMorph(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The video name is made from the app name and the current time in milliseconds, with an
        // .mp4 extension.
        setContentView(R.layout.activity_morphing);

        // file for create video
        outputFileName = getString(R.string.app_name) + System.currentTimeMillis() + ".mp4";


        //calling setup views
        setupViews();

        if (AdManager.isAdReady(MorphingActivity.this.getApplication())) {
            AdManager.showAd();
        }

    }

    /**
     * Frees the cropper's shared bitmap once this screen is destroyed, and only if it has not
     * already been recycled.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (null != CropperState.croppedBitmap && !CropperState.croppedBitmap.isRecycled())
        {
            CropperState.croppedBitmap.recycle();
            CropperState.croppedBitmap = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar up arrow closes the screen without the cleanup and ad done in onBackPressed.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-reads the shared bitmaps each time the screen returns to the front, so a picture chosen
     * on another screen is shown here.
     */
    @Override
    protected void onResume()
    {
        if (null != MorphHelper.targetBitmap)
        {
            image2View.setImageBitmap(MorphHelper.targetBitmap);
        }

        if (null != MorphHelper.sourceBitmap)
        {
            image1View.setImageBitmap(MorphHelper.sourceBitmap);
        }

        super.onResume();
    }

    /**
     * The two extras tell the selection screen which slot, first or second, the chosen picture
     * belongs to; onSelectPhoto2 sends the opposite pair.
     */
    public void onSelectPhoto1(View view)
    {
        Intent intent = new Intent(MorphingActivity.this, ImageSelectionOptionActivity.class);
        intent.putExtra("isFirstImage", true);
        intent.putExtra("isSecondImage", false);
        startActivity(intent);
    }

    public void onSelectPhoto2(View view)
    {
        Intent intent = new Intent(MorphingActivity.this, ImageSelectionOptionActivity.class);
        intent.putExtra("isFirstImage", false);
        intent.putExtra("isSecondImage", true);
        startActivity(intent);
    }

    /**
     * Builds the GIF from the morph frames saved as saved_images/image0.jpg up to
     * image(count-1).jpg on external storage, then registers it in MediaStore. Returns its
     * absolute path, also stored in outputPath; null in both when the file cannot be opened.
     */
    public String createGif()
    {
        // Loaded before any frame is read because applyWatermark draws this logo on each frame.
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setQuality(10);
        //Storing saved GIF on SDCard path
        String pathGIF;
        pathGIF = FileUtils.findCameraDirectory().getPath();

        File file = new File(pathGIF);
        if (!file.exists())
            file.mkdirs();
        // The file is named after the current time in milliseconds, in the camera directory, which
        // is created first if it is absent.
        File photoFileGIF = new File(file, System.currentTimeMillis() + ".gif");
        try {
            photoFileGIF.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;
        // Only a failure to open the stream aborts; a failed createNewFile is just logged, because
        // opening the stream can still create the file.
        try {
            fos = new FileOutputStream(photoFileGIF);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            outputPath = null;
            return null;
        }

        encoder.start(fos);

        Bitmap bmp;
        File f;
        String path = Environment.getExternalStorageDirectory().toString() + "/saved_images" + "/image";
        int count;
        // The long transition uses 40 frames (image0.jpg to image39.jpg) and the short one 20.
        if (AppPreferences.isLongMorph(this))
            count = 40;
        else
            count = 20;

        for (int i = 0; i < count; i++)
        {
            f = new File(path + i + ".jpg");
            bmp  = BitmapFactory.decodeFile(f.getAbsolutePath());

            if (!BillingUtils.isAdFreeActive(this)) {
                if (bmp != null) {
                    bmp = applyWatermark(bmp);
                }
            }
            encoder.addFrame(bmp);

            // In long mode frame 20 is added two more times, so the GIF shows it for three frame
            // slots.
            if (AppPreferences.isLongMorph(this))
            {
                if (i == 20 || i == 40)
                {
                    encoder.addFrame(bmp);
                }
                if (i == 20 || i == 40)
                {
                    encoder.addFrame(bmp);
                }
            }

            // Each frame file is deleted right after being read, so a second run finds no frames
            // unless new ones are written.
            f.delete();
        }
        encoder.finish();
        if (null != logoBitmap)
        {
            logoBitmap.recycle();
            logoBitmap = null;
        }
        outputPath = photoFileGIF.getAbsolutePath();
        insertMedia(this, new File(outputPath));
        return outputPath;

    }

    /**
     * Same frame source and watermark rule as createGif, but encoded to an .mp4 in cameraDir. Null
     * frames are skipped here.
     */
    public void createVideo()
    {
        // Loaded first for the same reason as in createGif: applyWatermark needs it.
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        try
        {
            File output = new File(cameraDir, outputFileName);
            // outputPath is set before encoding and cleared again when an IOException is logged
            // below, so onPostExecute then opens no sharing.
            outputPath = output.getAbsolutePath();

            BitmapVideoEncoder ve = new BitmapVideoEncoder(output, 5);

            Bitmap bmp;
            File f;
            String path = Environment.getExternalStorageDirectory().toString() + "/saved_images" + "/image";

            int count;
            if (AppPreferences.isLongMorph(this))
                count = 40;
            else
                count = 20;

            for (int i = 0; i < count; i++)
            {
                f = new File(path + i + ".jpg");
                bmp = BitmapFactory.decodeFile(f.getAbsolutePath());

                if (!BillingUtils.isAdFreeActive(this)) {
                    if (bmp != null) {
                        bmp = applyWatermark(bmp);
                    }
                }

                // Unlike the GIF path, a frame that fails to decode is left out of the video
                // instead of being passed to the encoder.
                if (bmp != null)
                {
                    ve.encodeBitmap(bmp);
                    if (AppPreferences.isLongMorph(this))
                    {
                        // In long mode frame 20 is encoded three times in total, as in createGif.
                        if (i == 20 || i == 40) {
                            ve.encodeBitmap(bmp);
                        }
                        if (i == 20 || i == 40) {
                            ve.encodeBitmap(bmp);
                        }
                    }
                }

                f.delete();
            }

            ve.finish();

            // Registers the finished file in MediaStore's video table with its path and
            // modification time, then notifies observers of the provider's URI for it.
            ContentValues values = new ContentValues();

            values.put(MediaStore.Video.Media.DATA, output.getPath());
            values.put(MediaStore.Video.Media.DATE_TAKEN, output.lastModified());

            getContentResolver().insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values);

            Uri mediaUri = CustomProvider.getUri(output);
            getContentResolver().notifyChange(mediaUri, null);

            if (null != logoBitmap)
            {
                logoBitmap.recycle();
                logoBitmap = null;
            }
        } catch (IOException e)
        {
            Log.e(ContentValues.TAG, "IO", e);
            outputPath = null;
        }
    }

    public void enableFab()
    {
        fabButton.setEnabled(true);
        fabButton.setClickable(true);
    }

    /**
     * Allows morphing only when both shared bitmaps exist and have not been recycled; for example,
     * after onBackPressed has recycled them, the button stays disabled.
     */
    public void updateFabState()
    {
        if (null != MorphHelper.sourceBitmap && !MorphHelper.sourceBitmap.isRecycled() &&
             null != MorphHelper.targetBitmap && !MorphHelper.targetBitmap.isRecycled())
        {
            enableFab();
        }
        else
        {
          disableFab();
        }

    }

    /**
     * Shows the saved output type; a stored false checks GIF.
     */
    private void selectMorphType(boolean isVideoOption)
    {
        if (isVideoOption)
        {
            morphTypeGroup.check(R.id.radioVideo);
        }
        else
        {
            morphTypeGroup.check(R.id.radioGif);
        }
    }

    /**
     * Clears both transition buttons, then checks the stored one and writes the matching
     * long-morph flag; any value other than 1 or 2 leaves both unchecked and the flag unchanged.
     */
    private void selectOption(int option)
    {
        option1Radio.setChecked(false);
        option2Radio.setChecked(false);

        switch (option)
        {
            case 1:
                option1Radio.setChecked(true);
                AppPreferences.setLongMorph(this, false);
                break;

            case 2:
                option2Radio.setChecked(true);
                AppPreferences.setLongMorph(this, true);
                break;

            default:
                break;
        }
    }

    /**
     * Runs the morph in the background and chains the media task from onPostExecute, so encoding
     * starts on the main thread only after morphFaces has returned. forward is the long-morph
     * flag.
     */
    private void startMorphing(final boolean forward)
    {
        new AsyncTask<Void, Void, Void>() {
            Bitmap[] frames = new Bitmap[20]; // frames array to hold frames

            @Override
            protected Void doInBackground(Void... voids)
            {
                if (forward)
                {
                    // A frame index of -1 skips the lookup; points are also kept when the lookup
                    // returns null or an empty array, so MorphHelper's earlier points are used.
                    if (-1 != MorphHelper.sourceFrameIndex)
                    {
                        int[][] resultSource = FacePoints.getPoints(MorphHelper.sourceFrameIndex);

                        if (null != resultSource && resultSource.length > 0)
                        {
                            MorphHelper.x1Points = resultSource[0];
                            MorphHelper.y1Points = resultSource[1];
                        }
                    }

                    if (-1 != MorphHelper.targetFrameIndex)
                    {
                        int[][] resultTarget = FacePoints.getPoints(MorphHelper.targetFrameIndex);
                        if (null != resultTarget && resultTarget.length > 0)
                        {
                            MorphHelper.x2Points  = resultTarget[0];
                            MorphHelper.y2Points  = resultTarget[1];
                        }
                    }

                    //Morph the faces!!
                    MorphHelper.morphFaces(
                            MorphHelper.sourceBitmap,
                            MorphHelper.targetBitmap,
                            MorphHelper.x1Points,
                            MorphHelper.y1Points,
                            MorphHelper.x2Points,
                            MorphHelper.y2Points, 1);
                }
                else
                {
                    // Identical to the branch above except for the final morphFaces argument,
                    // which is 1 for the long morph and 0 for the short one.
                    if (-1 != MorphHelper.sourceFrameIndex)
                    {
                        int[][] resultSource = FacePoints.getPoints(MorphHelper.sourceFrameIndex);

                        if (null != resultSource && resultSource.length > 0)
                        {
                            MorphHelper.x1Points = resultSource[0];
                            MorphHelper.y1Points = resultSource[1];
                        }
                    }

                    if (-1 != MorphHelper.targetFrameIndex)
                    {
                        int[][] resultTarget = FacePoints.getPoints(MorphHelper.targetFrameIndex);
                        if (null != resultTarget && resultTarget.length > 0)
                        {
                            MorphHelper.x2Points  = resultTarget[0];
                            MorphHelper.y2Points  = resultTarget[1];
                        }
                    }

                    //Morph the faces!!
                    MorphHelper.morphFaces(
                            MorphHelper.sourceBitmap,
                            MorphHelper.targetBitmap,
                            MorphHelper.x1Points,
                            MorphHelper.y1Points,
                            MorphHelper.x2Points,
                            MorphHelper.y2Points, 0);
                }

                return null;
            }

            @Override
            protected void onPreExecute()
            {
                // Built on the main thread before the background work, with the purchase state
                // passed in; the timer then drives its three bars.
                progressIndicator = new ProgressIndicator(MorphingActivity.this, progressLayout, BillingUtils.isPurchased(MorphingActivity.this));
                startProgressTimer();
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                new CreateMediaTask().execute(frames);

            }
        }.execute();
    }

    /**
     * Returns a new ARGB_8888 copy of the frame with the logo drawn in its lower right half,
     * leaving the input bitmap unchanged.
     */
    private Bitmap applyWatermark(Bitmap bitmap) {
        Bitmap composedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composedBitmap);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        float imgRatio = ((float) logoBitmap.getHeight() / (float) logoBitmap.getWidth());
        // The logo is drawn at half the frame width, using integer division, and its height
        // follows the logo's own aspect ratio.
        float targetWidth = (bitmap.getWidth() / 2);

        RectF rect = new RectF(0, 0, targetWidth, targetWidth * imgRatio);
        // Example: for a 480 by 480 frame and a 200 by 100 logo the rect is 240 by 120, moved to
        // (235, 352), so the logo spans x 235 to 475 and ends 8 pixels above the bottom.
        rect.offsetTo(bitmap.getWidth() / 2 - 5, bitmap.getHeight() - rect.height() - 8);
        if (logoBitmap != null)
            canvas.drawBitmap(logoBitmap, null, rect, null);
        return composedBitmap;
    }

    /**
     * Registers the file in MediaStore's image table with its path and modification time, then
     * notifies observers of the URI that CustomProvider gives for it; createGif uses this for the
     * GIF.
     */
    private static void insertMedia(Context context, File file) {
        ContentValues values = new ContentValues();

        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);

        Uri mediaUri = CustomProvider.getUri(file);
        context.getContentResolver().notifyChange(mediaUri, null);
    }


}
