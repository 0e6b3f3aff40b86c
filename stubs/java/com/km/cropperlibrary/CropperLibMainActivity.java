/*
 * Stand-in for the maker's cropper library: shows the image of the intent's data with a crop frame
 * at ASPECT_WIDTH:ASPECT_HEIGHT that the user moves (drag inside it) and resizes (drag a corner).
 * Done leaves the crop in CropperState.croppedBitmap and returns RESULT_OK; Cancel or back returns
 * RESULT_CANCELED.
 */
package com.km.cropperlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.km.morph.R;

import java.io.IOException;
import java.io.InputStream;

public class CropperLibMainActivity extends AppCompatActivity {

    private static final int MAX_SIDE = 2048;
    CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropper_main);
        findViewById(R.id.cropper_top_bar).setBackgroundColor(getIntent().getIntExtra("top bar background", Color.DKGRAY));
        int buttonBackground = getIntent().getIntExtra("background color for shape", 0);
        if (buttonBackground != 0) {
            findViewById(R.id.cropper_cancel).setBackgroundResource(buttonBackground);
            findViewById(R.id.cropper_done).setBackgroundResource(buttonBackground);
        }
        Bitmap bitmap = loadBitmap(getIntent().getData());
        if (bitmap == null) {
            finish();
            return;
        }
        cropView = new CropView(this, bitmap,
                getIntent().getIntExtra("ASPECT_WIDTH", 1), getIntent().getIntExtra("ASPECT_HEIGHT", 1));
        ((FrameLayout) findViewById(R.id.cropper_frame)).addView(cropView);
    }

    private Bitmap loadBitmap(Uri uri) {
        if (uri == null) return null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void onClickCropDone(View v) {
        CropperState.croppedBitmap = cropView.crop();
        setResult(RESULT_OK);
        finish();
    }

    public void onClickCropCancel(View v) {
        finish();
    }

    /** The image fitted in the view, with the crop frame kept in the image's own pixels. */
    static class CropView extends View {
        private static final float MIN_SIZE = 32f;
        private final Bitmap bitmap;
        private final float aspect;
        final RectF cropRect = new RectF();
        private final RectF shown = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean moving, resizing;
        private float lastX, lastY, anchorX, anchorY;

        CropView(Context context, Bitmap bitmap, int aspectWidth, int aspectHeight) {
            super(context);
            this.bitmap = bitmap;
            aspect = (float) aspectWidth / aspectHeight;
            float w = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspect);
            float h = w / aspect;
            cropRect.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2,
                    (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
            shown.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
        }

        private float scale() {
            return shown.width() / bitmap.getWidth();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float s = scale();
            RectF frame = new RectF(shown.left + cropRect.left * s, shown.top + cropRect.top * s,
                    shown.left + cropRect.right * s, shown.top + cropRect.bottom * s);
            canvas.drawBitmap(bitmap, null, shown, null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            canvas.drawRect(shown.left, shown.top, shown.right, frame.top, paint);
            canvas.drawRect(shown.left, frame.bottom, shown.right, shown.bottom, paint);
            canvas.drawRect(shown.left, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, shown.right, frame.bottom, paint);
            paint.setColor(Color.WHITE);
            float r = 8 * getResources().getDisplayMetrics().density;
            for (float x : new float[]{frame.left, frame.right}) {
                canvas.drawCircle(x, frame.top, r, paint);
                canvas.drawCircle(x, frame.bottom, r, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 3);
            canvas.drawRect(frame, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float s = scale();
            if (s <= 0) return false;
            float x = (event.getX() - shown.left) / s, y = (event.getY() - shown.top) / s;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float slop = 24 * getResources().getDisplayMetrics().density / s;
                    resizing = false;
                    for (float cx : new float[]{cropRect.left, cropRect.right}) {
                        for (float cy : new float[]{cropRect.top, cropRect.bottom}) {
                            if (Math.abs(x - cx) < slop && Math.abs(y - cy) < slop) {
                                resizing = true;
                                anchorX = cx == cropRect.left ? cropRect.right : cropRect.left;
                                anchorY = cy == cropRect.top ? cropRect.bottom : cropRect.top;
                            }
                        }
                    }
                    moving = !resizing && cropRect.contains(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (moving) {
                        float dx = Math.max(-cropRect.left, Math.min(x - lastX, bitmap.getWidth() - cropRect.right));
                        float dy = Math.max(-cropRect.top, Math.min(y - lastY, bitmap.getHeight() - cropRect.bottom));
                        cropRect.offset(dx, dy);
                    } else if (resizing) {
                        float maxW = x < anchorX ? anchorX : bitmap.getWidth() - anchorX;
                        float maxH = y < anchorY ? anchorY : bitmap.getHeight() - anchorY;
                        float w = Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspect);
                        w = Math.min(Math.max(w, MIN_SIZE), Math.min(maxW, maxH * aspect));
                        float h = w / aspect;
                        float left = x < anchorX ? anchorX - w : anchorX;
                        float top = y < anchorY ? anchorY - h : anchorY;
                        cropRect.set(left, top, left + w, top + h);
                    }
                    invalidate();
                    break;
                default:
                    moving = resizing = false;
            }
            lastX = x;
            lastY = y;
            return moving || resizing;
        }

        Bitmap crop() {
            Rect r = new Rect();
            cropRect.round(r);
            r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        }
    }
}
