/*
 * Runs face detection off the main thread, fills the caller's coordinate arrays in place and
 * reports the outcome on the main thread. The arrays are shared with the caller and written from
 * the background thread, so they should only be read once onFaceChecked arrives. They need room
 * for the landmark points plus the 8 border points that go from index 81.
 */
package com.morphlib.core.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;

import com.km.facemorphing.FaceMorphNdkClass;
import com.km.morph.FileUtils;
import com.km.morph.R;

/**
 * Finds the face in a bitmap with the native detector and writes its 81 landmark points, then 8
 * points on the bitmap's border (corners and edge middles), into the given 89-entry arrays. The
 * callback hears whether a face was found; without one the arrays stay as they were.
 */
public class FaceDetectionTask extends AsyncTask<Void, Void, Boolean> {

    public interface Callback {
        void onFaceChecked(boolean faceFound);
    }

    private final Context context;
    private final Bitmap bitmap;
    private final int[] xs;
    private final int[] ys;
    private final Callback callback;

    public FaceDetectionTask(Context context, Bitmap bitmap, int[] xs, int[] ys, Callback callback) {
        // Keeping the application context means the task does not hold on to a screen while it
        // runs.
        this.context = context.getApplicationContext();
        this.bitmap = bitmap;
        this.xs = xs;
        this.ys = ys;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        String cascadeModelPath = FileUtils.copyResourceToCache(context, R.raw.haarcascade_frontalface_alt2);
        // The cascade model is copied into the cache, and only the folder that holds it is passed
        // to the native call.
        cascadeModelPath = cascadeModelPath.substring(0, cascadeModelPath.lastIndexOf('/'));
        PointF[][] faces = FaceMorphNdkClass.nativeDetectFace(bitmap, "", cascadeModelPath);
        if (faces == null || faces.length == 0) {
            return false;
        }
        // Only the first face found is used.
        PointF[] face = faces[0];
        // Copies every point of the first face, dropping the fractions; the border points follow
        // from index 81.
        for (int i = 0; i < face.length; i++) {
            xs[i] = (int) face[i].x;
            ys[i] = (int) face[i].y;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Corners and edge middles, going down the left edge, along the bottom, up the right edge
        // and along the top: a 640x480 bitmap gives (0,0), (0,239), (0,479), (319,479), (639,479),
        // (639,239), (639,0), (319,0).
        int[][] border = {{0, 0}, {0, h / 2 - 1}, {0, h - 1}, {w / 2 - 1, h - 1},
                {w - 1, h - 1}, {w - 1, h / 2 - 1}, {w - 1, 0}, {w / 2 - 1, 0}};
        for (int i = 0; i < border.length; i++) {
            xs[81 + i] = border[i][0];
            ys[81 + i] = border[i][1];
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean faceFound) {
        callback.onFaceChecked(faceFound);
    }
}
