package com.km.morph.utils;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ColorQuantizer;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.KMeansQuantizer;
import com.squareup.gifencoder.MedianCutQuantizer;
import com.squareup.gifencoder.UniformQuantizer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF: set the options, start on a stream, add the frames in order, finish.
 * The first frame fixes the picture's size. The writing is handed on to com.squareup.gifencoder.
 */
public class GifEncoder {

    private int repeat = 0;
    private int delay = 0;
    private int quality = 10;
    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder writer;

    /** How many times the animation plays again; 0 = for ever. */
    public void setRepeat(int repeat) {
        this.repeat = Math.max(0, repeat);
    }

    /** The time each following frame is shown, in milliseconds. */
    public void setDelay(int ms) {
        delay = ms;
    }

    /**
     * The colour reduction: 1 is best and slowest; below 10 k-means, from 10 (the default) median
     * cut, from 20 a uniform palette.
     */
    public void setQuality(int quality) {
        this.quality = Math.max(1, quality);
    }

    public boolean start(OutputStream os) {
        out = os;
        writer = null;
        return os != null;
    }

    /** Adds the frame at the current delay; a null frame, or one before start, is not added. */
    public boolean addFrame(Bitmap frame) {
        if (frame == null || out == null) {
            return false;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        ColorQuantizer quantizer = quality < 10 ? KMeansQuantizer.INSTANCE
                : quality < 20 ? MedianCutQuantizer.INSTANCE : UniformQuantizer.INSTANCE;
        try {
            if (writer == null) {
                writer = new com.squareup.gifencoder.GifEncoder(out, w, h, repeat);
            }
            writer.addImage(pixels, w, new ImageOptions().setColorQuantizer(quantizer)
                    .setDelay(delay, TimeUnit.MILLISECONDS));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Ends the GIF and closes the stream. */
    public boolean finish() {
        if (out == null) {
            return false;
        }
        try {
            if (writer != null) {
                writer.finishEncoding();
            }
            out.close();
            return writer != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            out = null;
            writer = null;
        }
    }
}
