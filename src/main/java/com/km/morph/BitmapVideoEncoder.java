package com.km.morph;

import android.graphics.Bitmap;

import d.b.b.j;
import d.b.b.k;
import d.b.c.a.e;
import d.b.d.f;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Call encodeBitmap or encodeFrame once per frame in playback order, then call finish exactly
 * once.
 */
public class BitmapVideoEncoder {

    private k container;
    private d.b.c.a.g.c_2 muxer;
    private d.b.c.a.g.b_2 videoTrack;
    private f pixelConverter;
    /**
     * This default is always replaced by the constructor argument.
     */
    private int frameRate = 25;
    private ByteBuffer outputBuffer;
    private d.b.a.a.c_2 frameConverter;
    private int frameIndex;
    private ArrayList<ByteBuffer> frameBuffersA;
    private ArrayList<ByteBuffer> frameBuffersB;
    private d.b.b.p.d_2 pendingFrame;

    public BitmapVideoEncoder(File outputFile, int frameRate) throws IOException {
        this.frameRate = frameRate;
        container = j.a(outputFile);

        //This tells the muxer to mux to an .mov container
        muxer = new d.b.c.a.g.c_2(container, d.b.c.a.a_2.MOV);

        //Add the video track to the muxer
        videoTrack = muxer.a(e.VIDEO, frameRate);
        //Allocate a buffer to hold our output frame. This needs to be big
        //enough to support the largest image size you expect to input to this encoder.
        outputBuffer = ByteBuffer.allocate(12441600);

        //The encoder that compresses the converted frames
        frameConverter = new d.b.a.a.c_2();

        //Converts input frames to the color space the encoder expects
        pixelConverter = d.b.d.b_2.a(d.b.b.p.b_2.f, frameConverter.a()[0]);

        frameBuffersA = new ArrayList<>();
        frameBuffersB = new ArrayList<>();
    }

    /**
     * Encodes a frame and adds it to the video track.
     */
    public void encodeFrame(d.b.b.p.d_2 frame) throws IOException {
        //The converted frame is allocated once, sized like the first input frame.
        if (pendingFrame == null) {
            // Later frames are converted into this same frame, so every input should match the
            // first frame's width and height.
            pendingFrame = d.b.b.p.d_2.a(frame.f(), frame.e(), frameConverter.a()[0]);
        }

        // transform the color format.
        pixelConverter.a(frame, pendingFrame);

        //Encode the frame
        outputBuffer.clear();

        //Make the encoder encode the image.
        ByteBuffer data = frameConverter.a(pendingFrame, outputBuffer);

        // Cleared on every frame, so the lists hold only the latest frame's contents when finish()
        // reads them.
        frameBuffersA.clear();
        frameBuffersB.clear();
        d.b.a.a.d_2.a(data, frameBuffersA, frameBuffersB);

        d.b.a.a.d_2.a(data);
        // frameIndex starts at 0 and rises by one per call, so frames are numbered consecutively
        // in call order.
        videoTrack.a(new d.b.c.a.b_2(data, frameIndex, frameRate, 1, frameIndex, true, null, frameIndex, 0));

        //increment the frameIndex.
        frameIndex++;
    }

    /**
     * Writes the track header, finishes the muxer and closes the output.
     */
    public void finish() throws IOException {
        // Must run after the last encoded frame, since it reads the lists that frame filled.
        // Before any frame they are empty.
        videoTrack.a(d.b.a.a.d_2.a(frameBuffersA, frameBuffersB, 4));
        muxer.c();
        j.a(container);
    }

    /**
     * The first bitmap's size fixes the size for all later bitmaps.
     */
    public void encodeBitmap(Bitmap bitmap) throws IOException {
        d.b.b.p.d_2 picture = d.b.d.a_2.a(bitmap);
        encodeFrame(picture);
    }
}
