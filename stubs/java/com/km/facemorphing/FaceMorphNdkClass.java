/*
 * Stand-in for the native face-morph library (face detection and morphing in C++, not available
 * here). Detection lays one face of 81 landmark points on the bitmap from its size (the face
 * filling the bitmap), and finds none in a bitmap of one flat colour. Morphing writes the frames
 * image<i>.jpg into the folder it is given, each a cross-fade of the two bitmaps computed from
 * their pixels (the second sampled to the first's size); the landmarks are not used for warping.
 */
package com.km.facemorphing;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FaceMorphNdkClass {

    /** Landmarks of a face filling the unit square [-1, 1] x [-1, 1], 81 (x, y) pairs. */
    private static final float[] FACE_81 = face81();

    /** 20 frames for counter 0, 40 for counter 1, from the first bitmap to the second. */
    public static void nativeFaceMorph(Bitmap first, Bitmap second, int[] x1, int[] y1, int[] x2, int[] y2,
                                       String folder, int counter) {
        nativeFaceMorph(first, second, x1, y1, x2, y2, folder, 0, counter == 1 ? 40 : 20);
    }

    /** steps frames from the first bitmap to the second; mode 1 adds steps frames back again. */
    public static void nativeFaceMorph(Bitmap first, Bitmap second, int[] x1, int[] y1, int[] x2, int[] y2,
                                       String folder, int mode, int steps) {
        int w = first.getWidth();
        int h = first.getHeight();
        int[] a = new int[w * h];
        int[] b = new int[w * h];
        first.getPixels(a, 0, w, 0, 0, w, h);
        Bitmap scaled = Bitmap.createScaledBitmap(second, w, h, false);
        scaled.getPixels(b, 0, w, 0, 0, w, h);
        new File(folder).mkdirs();
        int total = mode == 1 ? 2 * steps : steps;
        int[] frame = new int[w * h];
        for (int i = 0; i < total; i++) {
            int k = i < steps ? i : total - 1 - i;
            float t = steps > 1 ? k / (float) (steps - 1) : 1f;
            for (int p = 0; p < frame.length; p++) {
                frame[p] = 0xff000000 | mix(a[p], b[p], 16, t) | mix(a[p], b[p], 8, t) | mix(a[p], b[p], 0, t);
            }
            Bitmap out = Bitmap.createBitmap(frame, w, h, Bitmap.Config.ARGB_8888);
            try (OutputStream os = new FileOutputStream(new File(folder, "image" + i + ".jpg"))) {
                out.compress(Bitmap.CompressFormat.JPEG, 95, os);
            } catch (IOException e) {
                e.printStackTrace();
            }
            out.recycle();
        }
    }

    private static int mix(int a, int b, int shift, float t) {
        int ca = (a >> shift) & 0xff;
        int cb = (b >> shift) & 0xff;
        return Math.round(ca + (cb - ca) * t) << shift;
    }

    /**
     * The faces found in the bitmap: one face of 81 points when its pixels are not all one colour,
     * none otherwise. path and cascadeFolder (the detector's model) are not read.
     */
    public static PointF[][] nativeDetectFace(Bitmap bitmap, String path, String cascadeFolder) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean flat = true;
        for (int p : pixels) {
            flat &= p == pixels[0];
        }
        if (flat) {
            return new PointF[0][];
        }
        PointF[] face = new PointF[81];
        for (int i = 0; i < 81; i++) {
            face[i] = new PointF((FACE_81[2 * i] + 1) * (w - 1) / 2f, (FACE_81[2 * i + 1] + 1) * (h - 1) / 2f);
        }
        return new PointF[][]{face};
    }

    /**
     * Jaw 0-16 along the lower edge, brows 17-26, nose 27-35, eyes 36-47, mouth 48-67, forehead
     * 68-80 along the upper edge.
     */
    private static float[] face81() {
        float[] p = new float[162];
        int n = 0;
        for (int i = 0; i <= 16; i++) {
            double a = Math.PI - i * Math.PI / 16;
            p[n++] = (float) Math.cos(a) * 0.95f;
            p[n++] = (float) Math.sin(a) * 0.95f;
        }
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 5; i++) {
                float u = side < 0 ? -0.7f + i * 0.13f : 0.18f + i * 0.13f;
                p[n++] = u;
                p[n++] = -0.38f - 0.06f * (float) Math.sin(Math.PI * i / 4);
            }
        }
        for (int i = 0; i < 4; i++) {
            p[n++] = 0f;
            p[n++] = -0.25f + i * 0.13f;
        }
        for (int i = 0; i < 5; i++) {
            p[n++] = -0.2f + i * 0.1f;
            p[n++] = 0.22f + (i == 2 ? 0.03f : 0f);
        }
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 6; i++) {
                double a = Math.PI + i * Math.PI / 3;
                p[n++] = side * 0.4f + (float) Math.cos(a) * 0.15f * -side;
                p[n++] = -0.15f + (float) Math.sin(a) * 0.07f;
            }
        }
        for (int i = 0; i < 12; i++) {
            double a = Math.PI + i * Math.PI / 6;
            p[n++] = (float) Math.cos(a) * 0.35f;
            p[n++] = 0.5f + (float) Math.sin(a) * 0.12f;
        }
        for (int i = 0; i < 8; i++) {
            double a = Math.PI + i * Math.PI / 4;
            p[n++] = (float) Math.cos(a) * 0.25f;
            p[n++] = 0.5f + (float) Math.sin(a) * 0.05f;
        }
        for (int i = 0; i < 13; i++) {
            double a = Math.PI + (i + 1) * Math.PI / 14;
            p[n++] = (float) Math.cos(a) * 0.95f;
            p[n++] = (float) Math.sin(a) * 0.95f;
        }
        return p;
    }
}
