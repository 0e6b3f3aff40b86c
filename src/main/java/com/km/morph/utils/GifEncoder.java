/*
 * Turns a sequence of bitmaps into an animated GIF. start() takes the stream, each addFrame()
 * reads the frame's pixels, maps them to a palette of at most 256 colours and passes them to the
 * library writer, and finish() ends the file and closes the stream. The writer is made lazily at
 * the first frame after start(), so the repeat count and the picture size are fixed then, and
 * setRepeat() after that frame changes nothing. The delay is read for each frame, so it can change
 * between frames. finish() clears both the stream and the writer, so addFrame() returns false
 * until start() is called again.
 */
package com.km.morph.utils;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Writes an animated GIF: set the options, start on a stream, add the frames in order, finish.
 * The first frame fixes the picture's size. Each frame is reduced to its 256 most frequent colours
 * here; the writing is handed on to com.squareup.gifencoder.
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
     * The colour reduction: the frame's colours are counted at every quality-th pixel, so 1 is best
     * and slowest; 10 is the default.
     */
    public void setQuality(int quality) {
        this.quality = Math.max(1, quality);
    }

    public boolean start(OutputStream os) {
        out = os;
        // Clearing the writer makes the next frame open a new GIF on the new stream instead of
        // continuing the old one.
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
        // The pixels are reduced in place before being written, so each frame gets a palette of
        // its own.
        reduceColours(pixels);
        try {
            if (writer == null) {
                writer = new com.squareup.gifencoder.GifEncoder(out, w, h, repeat);
            }
            writer.addImage(pixels, w, new ImageOptions().setDelay(delay, TimeUnit.MILLISECONDS));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces each pixel by the nearest of at most 256 colours: the most frequent cells (5 bits a
     * channel) among the sampled pixels, each the mean of the pixels counted in it.
     */
    private void reduceColours(int[] pixels) {
        // There are 2^15 cells, one per mix of 5 bits of red, green and blue. sum keeps three
        // running channel totals per cell, at 3*cell, 3*cell+1 and 3*cell+2 for red, green and
        // blue.
        int[] count = new int[1 << 15];
        long[] sum = new long[3 << 15];
        // Only every quality-th pixel is counted: with quality 10, a 100x100 frame adds 1000 of
        // its 10000 pixels. Pixel 0 is always counted, so a frame with any pixels never ends up
        // with an empty palette.
        for (int i = 0; i < pixels.length; i += quality) {
            int cell = cell(pixels[i]);
            count[cell]++;
            for (int c = 0; c < 3; c++) {
                sum[3 * cell + c] += pixels[i] >> (16 - 8 * c) & 0xff;
            }
        }
        long[] ranked = new long[count.length];
        for (int cell = 0; cell < count.length; cell++) {
            // The count sits in the high bits and the cell in the low 16, so a single sort ranks
            // the cells by count; equal counts fall back to the cell number, and the walk from the
            // top then takes the higher cell first.
            ranked[cell] = (long) count[cell] << 16 | cell;
        }
        Arrays.sort(ranked);
        int[] palette = new int[256];
        int size = 0;
        // Walks from the largest key down, taking at most 256 cells and stopping at the first cell
        // that no sample fell in.
        for (int k = ranked.length - 1; k >= 0 && size < 256 && ranked[k] >> 16 > 0; k--) {
            int cell = (int) (ranked[k] & 0xffff);
            // Starting at 0xff and shifting in three bytes leaves an opaque alpha over the mean
            // red, green and blue: a cell whose two samples had red 200 and 202 gets red 201.
            int rgb = 0xff;
            for (int c = 0; c < 3; c++) {
                rgb = rgb << 8 | (int) (sum[3 * cell + c] / count[cell]);
            }
            palette[size++] = rgb;
        }
        int[] nearest = new int[count.length];
        Arrays.fill(nearest, -1);
        for (int i = 0; i < pixels.length; i++) {
            int cell = cell(pixels[i]);
            // The nearest palette entry is searched once per cell, using the first pixel met in
            // that cell, and is reused for every later pixel of the cell, so all pixels in one
            // cell get the same colour.
            if (nearest[cell] < 0) {
                int best = 0;
                long bestDistance = Long.MAX_VALUE;
                for (int k = 0; k < size; k++) {
                    long d = 0;
                    // Shifts 0, 8 and 16 cover blue, green and red, and alpha is ignored; the
                    // squared differences are summed, so differences of 3, 4 and 0 give 25.
                    for (int shift = 0; shift <= 16; shift += 8) {
                        int diff = (pixels[i] >> shift & 0xff) - (palette[k] >> shift & 0xff);
                        d += diff * diff;
                    }
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = k;
                    }
                }
                nearest[cell] = best;
            }
            pixels[i] = palette[nearest[cell]];
        }
    }

    private static int cell(int rgb) {
        // Keeps the top five bits of each channel, putting red in bits 14-10, green in 9-5 and
        // blue in 4-0; opaque pure red 0xffff0000 lands in cell 0x7c00.
        return (rgb >> 9 & 0x7c00) | (rgb >> 6 & 0x3e0) | (rgb >> 3 & 0x1f);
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
            // True only when at least one frame was written; a started stream with no frames is
            // still closed but gives false.
            return writer != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Cleared even on failure, so a later addFrame cannot write to the closed stream.
            out = null;
            writer = null;
        }
    }
}
