/*
 * Runs a photo morph on a background task and saves the result as a GIF or MP4 in the device
 * gallery. onCreate sets up the progress views and banner, then readIntentAndStart reads the morph
 * type, output format, boomerang flag and, for photo-to-video, a VideoTemplate, and starts
 * MorphTask only when the required extras are present. MorphTask clears the frame directory and
 * has MorphHelper render frames into it. collectFrames then orders those frames. After that,
 * saveAsGif streams them into a GIF, or encodeVideo builds an MP4 that saveVideo copies out. The
 * task shares outputUri, outputPath and the watermark bitmap between these steps, and
 * onPostExecute checks outputPath to choose between an error toast and the share screen.
 */
package com.km.morph;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import com.km.inapppurchase.BillingUtils;
import com.km.morph.storage.StoragePaths;
import com.km.morph.utils.GifEncoder;
import com.morphlib.core.model.VideoTemplate;

import lib.ads.client.BannerAdLoader;
import lib.morph.app.util.AudioMuxer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the morph parameters from the Intent and runs the morphing on a background task.
 * Saves the result to the gallery and opens the matching share screen.
 */
public class MorphProcessScreen extends AppCompatActivity {

    /**
     * Log tag for every message written by this screen and its task.
     */
    public final String tag = getClass().getSimpleName();

    public LinearProgressIndicator progressBar;
    public TextView progressMessage;
    public FrameLayout adContainer;

    /**
     * Defaults that readIntentAndStart overwrites from the Intent; if getIntent() returns null, no
     * extra is read and the task runs with these values.
     */
    public MorphHelper.MorphType morphType = MorphHelper.MorphType.PHOTO_TO_PHOTO;
    public MorphHelper.OutputFormat outputFormat = MorphHelper.OutputFormat.GIF;
    /**
     * Set only for photo-to-video; MorphTask reads it only for that type, for step count, frame
     * rate, template frames and audio.
     */
    public VideoTemplate mediaData;
    /**
     * Picks morph flag 1 and shorter step counts in doInBackground, and frame padding in
     * collectFrames.
     */
    public boolean isBoomerang = false;

    /**
     * Validates the launch extras and either starts the morph or shows a toast and closes the
     * screen.
     */
    public final void readIntentAndStart() {
        Intent data = getIntent();
        boolean isValid = true;

        if (data != null) {

            // "type" and "outputFormat" are required; a missing one clears isValid, so the screen
            // closes instead of running.
            if (getIntent().hasExtra("type")) {
                morphType = (MorphHelper.MorphType) getIntent().getSerializableExtra("type");
            } else isValid = false;

            if (getIntent().hasExtra("outputFormat")) {
                outputFormat = (MorphHelper.OutputFormat) getIntent().getSerializableExtra("outputFormat");
            } else isValid = false;

            // Optional extra; a missing value means a normal, non-boomerang morph.
            isBoomerang = getIntent().getBooleanExtra("isBoomerang", false);

            // The "data" extra is required only for photo-to-video, because every later use of
            // mediaData is limited to that type.
            if (morphType == MorphHelper.MorphType.PHOTO_TO_VIDEO) {
                if (getIntent().hasExtra("data"))
                    mediaData = (VideoTemplate) getIntent().getSerializableExtra("data");
                else
                    isValid = false;
            }

        }

        if (isValid) {
            startMorphTask();
        } else {
            Toast.makeText(this, getString(R.string.msg_invalid_params), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each call builds a new MorphTask, whose fields take the current outputFormat at
     * construction.
     */
    public final void startMorphTask() {
        new MorphTask().execute();
    }

    /**
     * super is not called, so back presses only show a message and the screen stays open while the
     * task runs.
     */
    @Override
    public void onBackPressed() {
        Toast.makeText(this, getString(R.string.msg_morph_in_progress), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_morph_progress_screen);

        progressBar = findViewById(R.id.pb_morph_process);
        progressMessage = findViewById(R.id.tv_progress_msg);
        adContainer = findViewById(R.id.fl_advance_ad_space);

        // Stays indeterminate until the first publishProgress, which onProgressUpdate turns into a
        // determinate percentage.
        progressBar.setIndeterminate(true);

        // A purchase hides the ad space instead of loading a banner into it.
        if (BillingUtils.isPurchased(this)) {
            adContainer.setVisibility(View.GONE);
        } else {
            BannerAdLoader.loadBanner(adContainer, this);
        }
        // Runs last so the views above are bound before any progress callback touches them.
        readIntentAndStart();
    }

    /**
     * Does the morph, frame collection and saving off the main thread, then opens the share screen
     * or reports failure.
     */
    public class MorphTask extends AsyncTask<Void, Integer, Void> {
        /**
         * Built once per task from the app name and the current time, e.g.
         * "<app_name>_1700000000000.mp4", with the extension taken from outputFormat.
         */
        public final String outputFileName = getString(R.string.app_name) + "_" + System.currentTimeMillis() +
                (outputFormat == MorphHelper.OutputFormat.MP4 ? ".mp4" : ".gif");

        public final File outputDir = new File(StoragePaths.getRootDir() + File.separator + getString(R.string.app_name));

        /**
         * Filled in by saveAsGif or saveVideo; outputPath stays null unless a save completes,
         * which onPostExecute treats as failure.
         */
        public Uri outputUri;
        public String outputPath;
        public Bitmap watermark;

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        public Void doInBackground(Void... voids) {
            // Always 1 here; the second publishProgress value is the step number shown out of 3.
            int step = 1;
            long startTime = System.currentTimeMillis();
            File frameDir = new File(StoragePaths.getInstance(MorphProcessScreen.this).frameDir);
            // Clears frames left by an earlier run so collectFrames picks up only this run's
            // output.
            FileUtils.clearDirectory(frameDir);

            publishProgress(25, step);
            Log.d(tag, "doInBackground: Morphing Started");

            // Step counts passed to MorphHelper: MP4 photo-to-photo uses 120, or 90 with
            // boomerang; photo-to-video uses four per template frame with a floor of 20 (30 frames
            // give 120) and always flag 0; GIF uses 40, or 30 with boomerang.
            if (outputFormat == MorphHelper.OutputFormat.MP4) {
                int steps = 120;
                if (morphType == MorphHelper.MorphType.PHOTO_TO_VIDEO) {
                    steps = Math.max(20, mediaData.getFrameCount() * 4);
                    MorphHelper.morph(MorphProcessScreen.this, 0, steps);
                } else {
                    MorphHelper.morph(MorphProcessScreen.this, isBoomerang ? 1 : 0, isBoomerang ? 90 : steps);
                }
            } else {
                int steps = 40;
                MorphHelper.morph(MorphProcessScreen.this, isBoomerang ? 1 : 0, isBoomerang ? 30 : steps);
            }

            publishProgress(50, step);
            Log.d(tag, "doInBackground: Morphing Complete");

            /*
             * Collect the frames to encode.
             * For GIF, take only every n-th frame of the source video.
             * For Video, take all frames to play smooth video.
             * */

            List<File> frames = collectFrames();
            publishProgress(75, step);

            // Decoded once per run; applyWatermark returns frames unchanged when this is null.
            watermark = BitmapFactory.decodeResource(getResources(), R.drawable.watermark); // Watermark

            try {
                File videoFile = null;
                // GIF frames go straight into the gallery entry, while MP4 is first encoded to a
                // temp file that saveVideo then copies.
                if (outputFormat == MorphHelper.OutputFormat.GIF) {
                    saveAsGif(frames);
                } else {
                    videoFile = encodeVideo(frames);
                }

                if (outputFormat == MorphHelper.OutputFormat.MP4)
                    saveVideo(videoFile);

                // Releases the bitmap after the MP4 path; saveAsGif already recycles and nulls it,
                // so the null check skips it there.
                if (watermark != null) {
                    watermark.recycle();
                    watermark = null;
                }

            } catch (IOException e) {
                // An IOException from encoding leaves outputPath null, so onPostExecute reports
                // that nothing was saved.
                Log.e(tag, "IO", e);
            }

            Log.d(tag, "doInBackground: Finished processing in " + (System.currentTimeMillis() - startTime) + "ms");

            return null;
        }


        @SuppressWarnings("ConstantConditions")
        public final List<File> collectFrames() {
            List<File> frames = new ArrayList<>();
            File internalDir = new File(StoragePaths.getInstance(MorphProcessScreen.this).frameDir);
            // The length check skips an empty directory; subdirectories are left out of the list.
            if (internalDir.exists() && internalDir.isDirectory() && internalDir.list().length > 0) {
                for (File file : internalDir.listFiles()) {
                    if (!file.isDirectory())
                        frames.add(file);
                }
            }
            // Orders by the first run of digits in each name, compared as integers, so "f10" comes
            // after "f9"; a name with no digits counts as 0.
            Collections.sort(frames, (o1, o2) -> {
                Pattern pattern = Pattern.compile("\\d+");
                Matcher m1 = pattern.matcher(o1.getName());
                String number1 = "0";
                if (m1.find()) {
                    number1 = m1.group();
                }

                Matcher m2 = pattern.matcher(o2.getName());
                String number2 = "0";
                if (m2.find()) {
                    number2 = m2.group();
                }
                return Integer.compare(Integer.parseInt(number1), Integer.parseInt(number2));
            });

            if (isBoomerang && (frames.size() > 2)) {

                // Even sizes take the lower of the two middle indices and odd sizes the true
                // middle: 10 frames give 4, 9 frames give floor(4.5) = 4.
                int midIndex;
                if ((frames.size() % 2.f) == 0)
                    midIndex = (frames.size() / 2) - 1;
                else
                    midIndex = (int) Math.floor((frames.size() / 2.f));

                Log.d(tag, "collectFrames: Total : " + frames.size() + ", MidIndex : " + midIndex);

                // Both references are taken before inserting, because the inserts shift indices.
                File middle = frames.get(midIndex);
                File last = frames.get(frames.size() - 1);

                // Repeat the middle and last frames so they are held a little longer.
                int pad = outputFormat == MorphHelper.OutputFormat.GIF ? 2 : 6;
                // Inserting at midIndex puts copies just before the original, so with 10 GIF
                // frames the middle shows three times, the last shows three times and the list
                // grows to 14.
                for (int i = 0; i < pad; i++)
                    frames.add(midIndex, middle);

                for (int i = 0; i < pad; i++)
                    frames.add(last);
            }

            // Template frames come after the morph frames, so the output plays the morph first and
            // then the template clip.
            if (morphType == MorphHelper.MorphType.PHOTO_TO_VIDEO) {
                File source = new File(StoragePaths.getTemplateDir(MorphProcessScreen.this, mediaData.getFolderName()),
                        mediaData.getSubFolder());
                if (source.exists() && source.isDirectory() && source.list().length > 0) {
                    File[] files = source.listFiles();
                    // Plain string order, so "f10" sorts before "f2", unlike the numeric sort used
                    // for the morph frames.
                    Arrays.sort(files, (o1, o2) -> o1.getName().compareTo(o2.getName()));
                    if (outputFormat == MorphHelper.OutputFormat.GIF) { // Lesser frames for GIF than video.
                        // Keeps every step-th source frame by index. With 45 frames, step is 4, so
                        // indices 0, 4, 8, and so on are kept. The index counts directory entries
                        // too. Fewer than 10 frames give step 1, so every frame is kept.
                        int step = Math.max(1, (int) (mediaData.getFrameCount() / 10.f));
                        for (int i = 0; i < files.length; i++) {
                            if (!files[i].isDirectory() && (i % step == 0)) {
                                frames.add(files[i]);
                            }
                        }
                    } else {
                        for (File file : files) {
                            if (!file.isDirectory()) {
                                frames.add(file);
                            }
                        }
                    }
                }
            }
            return frames;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(values[0]);
            progressMessage.setText(getString(R.string.lbl_analyzing_photo, values[1], 3));
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // Nothing was saved: the output could not be written.
            if (outputPath == null) {
                Toast.makeText(MorphProcessScreen.this, R.string.msg_result_not_saved, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // Reaching here means a save set outputPath.
            Toast.makeText(MorphProcessScreen.this, R.string.morphing_completed, Toast.LENGTH_LONG).show();
            openShareScreen();
        }

        /**
         * Sends the saved file to the share screen that matches the output format.
         */
        public final void openShareScreen() {
            Intent shareIntent;
            if (outputFormat == MorphHelper.OutputFormat.GIF) {
                shareIntent = new Intent(MorphProcessScreen.this, GifSharingActivity.class);
            } else {
                shareIntent = new Intent(MorphProcessScreen.this, VideoShareScreen.class);
            }

            // The share screen gets both the file path and the content URI.
            // GifSharingActivity reads the path as "videopath", VideoShareScreen as "data".
            shareIntent.putExtra(outputFormat == MorphHelper.OutputFormat.GIF ? "videopath" : "data", outputPath);
            // On Android 10 and later this is the MediaStore content URI; on earlier versions it
            // is a FileProvider URI for the file in outputDir.
            shareIntent.setData(outputUri);

            // Finishing before starting removes this screen from the back stack, so leaving the
            // share screen does not return to the progress view.
            finish();
            startActivity(shareIntent);
        }

        @SuppressWarnings("ConstantConditions")
        public final File encodeVideo(List<File> frames) throws IOException {


            BitmapVideoEncoder encoder;
            int index = 0;
            int total = frames.size();
            Bitmap frame;
            File outputDir = new File(StoragePaths.getInstance(MorphProcessScreen.this).tempDir);
            if (!outputDir.exists())
                outputDir.mkdirs();

            File outputFile = new File(outputDir, "temp.mp4");
            File audioMuxedVideo = new File(outputDir, "temp_with_audio.mp4");

            // Photo-to-video uses the template frame count as the rate, with a floor of 5; other
            // morphs use 30.
            if (morphType == MorphHelper.MorphType.PHOTO_TO_VIDEO)
                encoder = new BitmapVideoEncoder(outputFile, Math.max(5, mediaData.getFrameCount()));
            else
                encoder = new BitmapVideoEncoder(outputFile, 30);

            for (File frameFile : frames) {
                frame = BitmapFactory.decodeFile(frameFile.getAbsolutePath());

                // The watermark is drawn only when the ad-free state is not active.
                if (!BillingUtils.isAdFreeActive(MorphProcessScreen.this)) {
                    if (frame != null) {
                        frame = applyWatermark(frame);
                    }
                }

                // Frames that fail to decode are skipped, but index still advances so progress
                // stays proportional: frame 30 of 60 reports 50.
                if (frame != null) {
                    encoder.encodeBitmap(frame);
                }
                publishProgress((int) (((float) index / total) * 100), 2);
                index++;
            }

            // The encoder must finish before the file is muxed or copied.
            encoder.finish();

            Log.d(tag, "encodeVideo: Encoding complete");
            publishProgress(50, 3);
            // With audio, the muxed file replaces temp.mp4, which is deleted; without it the
            // silent video is returned.
            if (morphType == MorphHelper.MorphType.PHOTO_TO_VIDEO) {
                File audioFile = new File(StoragePaths.getTemplateDir(MorphProcessScreen.this, mediaData.getFolderName()),
                        mediaData.getAudioName());
                if (audioFile.exists()) { // Merge the audio only if the audio file exists
                    AudioMuxer.mux(audioMuxedVideo, outputFile, audioFile);
                    outputFile.delete();
                    return audioMuxedVideo;
                }
            }

            return outputFile;
        }

        /**
         * Draws watermark to bottom right corner of the image.
         *
         * @param frame Image to watermark.
         * @return Watermarked image.
         */
        public final Bitmap applyWatermark(Bitmap frame) {
            if (watermark != null) {
                Bitmap result = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                canvas.drawBitmap(frame, 0, 0, null);
                // Keeps the watermark aspect ratio at 40% of frame width with an 8 px margin: a
                // 1000x1000 frame and a 400x100 watermark give ratio 0.25, a 400x100 box, placed
                // from (592, 892) to (992, 992).
                float ratio = (float) watermark.getHeight() / (float) watermark.getWidth();
                float hiddenSpace = 8f;
                float watermarkWidth = frame.getWidth() / 2.5f;
                float watermarkHeight = ratio * watermarkWidth;
                RectF rect = new RectF(0, 0, watermarkWidth, watermarkHeight);
                rect.offsetTo(frame.getWidth() - watermarkWidth - hiddenSpace, frame.getHeight() - watermarkHeight - hiddenSpace);
                canvas.drawBitmap(watermark, null, rect, null);

                return result;
            } else {
                return frame;
            }
        }

        @SuppressWarnings("ConstantConditions")
        public void saveAsGif(List<File> files) {
            GifEncoder encoder = new GifEncoder();
            encoder.setRepeat(0);
            encoder.setDelay(100);

            if (!outputDir.exists())
                outputDir.mkdirs();

            File outputFile = new File(outputDir, outputFileName);

            OutputStream outputStream = null;
            try {
                // Android 10 and later inserts a MediaStore row under DCIM/<app name> and writes
                // through the resolver; earlier versions write the file in outputDir and register
                // its path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFile.getName());
                    // The MIME type comes from the ".gif" extension in outputFileName.
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(outputFile.getAbsolutePath()));
                    contentValues.put(MediaStore.MediaColumns.ALBUM, getString(R.string.app_name));

                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM
                            + File.separator + getString(R.string.app_name));
                    outputUri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                    outputStream = resolver.openOutputStream(outputUri);
                } else {
                    outputStream = new FileOutputStream(outputFile);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, outputFile.getPath());
                    values.put(MediaStore.Images.Media.DATE_TAKEN, outputFile.lastModified());
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                    outputUri = androidx.core.content.FileProvider.getUriForFile(MorphProcessScreen.this, getPackageName() + ".FileProvider", outputFile);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }

            encoder.start(outputStream);

            Bitmap frame;
            int index = 0;
            int total = files.size();
            for (int i = 0; i < files.size(); i++) {
                frame = BitmapFactory.decodeFile(files.get(i).getAbsolutePath());
                if (!BillingUtils.isAdFreeActive(MorphProcessScreen.this)) {
                    if (frame != null) {
                        frame = applyWatermark(frame);
                    }
                }

                encoder.addFrame(frame);

                publishProgress((int) (((float) index / total) * 100), 2);
                index++;
            }

            encoder.finish();

            if (watermark != null) {
                watermark.recycle();
                watermark = null;
            }

            // Setting outputPath only after the encoder finishes is what marks success for
            // onPostExecute.
            outputPath = outputFile.getAbsolutePath();
            // Notifies content observers that the new gallery entry has changed.
            getContentResolver().notifyChange(outputUri, null);

        }

        /**
         * Maps a path's extension to a MIME type, e.g. "x.mp4" to "video/mp4"; an unknown
         * extension gives null.
         */
        public final String getMimeType(String url) {
            String type = null;
            String extension = MimeTypeMap.getFileExtensionFromUrl(url);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                type = mime.getMimeTypeFromExtension(extension);
            }
            return type;
        }

        /**
         * Copies the encoded temp video into a new gallery entry, using the same version split as
         * saveAsGif but the Video collection.
         */
        public final void saveVideo(File videoFile) {
            if (!outputDir.exists())
                outputDir.mkdirs();

            File outputFile = new File(outputDir, outputFileName);

            try {
                OutputStream outputStream;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, outputFile.getName());
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(outputFile.getAbsolutePath()));
                    contentValues.put(MediaStore.MediaColumns.ALBUM, getString(R.string.app_name));

                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM
                            + File.separator + getString(R.string.app_name));
                    outputUri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
                    outputStream = resolver.openOutputStream(outputUri);
                } else {
                    outputStream = new FileOutputStream(outputFile);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, outputFile.getPath());
                    values.put(MediaStore.Video.Media.DATE_TAKEN, outputFile.lastModified());
                    getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    outputUri = androidx.core.content.FileProvider.getUriForFile(MorphProcessScreen.this, getPackageName() + ".FileProvider", outputFile);
                }

                // Copies in 1 KB chunks; the finally block closes both streams even if a write
                // fails.
                InputStream inputStream = new FileInputStream(videoFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    outputStream.close();
                    inputStream.close();
                }

                // The temp video is deleted only after a full copy, since an exception skips this
                // line.
                videoFile.delete();

                outputPath = outputFile.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }
}
