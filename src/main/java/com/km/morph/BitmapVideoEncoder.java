package com.km.morph;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.BitmapUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Call encodeBitmap or encodeFrame once per frame in playback order, then call finish exactly
 * once.
 */
public class BitmapVideoEncoder {

    private SeekableByteChannel container;
    private MP4Muxer muxer;
    private FramesMP4MuxerTrack videoTrack;
    private Transform pixelConverter;
    /**
     * This default is always replaced by the constructor argument.
     */
    private int frameRate = 25;
    private ByteBuffer outputBuffer;
    private H264Encoder h264Encoder;
    private int frameIndex;
    private ArrayList<ByteBuffer> spsList;
    private ArrayList<ByteBuffer> ppsList;
    private Picture convertedFrame;

    public BitmapVideoEncoder(File outputFile, int frameRate) throws IOException {
        this.frameRate = frameRate;
        container = NIOUtils.writableFileChannel(outputFile);

        //This tells the muxer to mux to an .mov container
        muxer = new MP4Muxer(container, Brand.MOV);

        //Add the video track to the muxer
        videoTrack = muxer.addTrack(TrackType.VIDEO, frameRate);
        //Allocate a buffer to hold our output frame. This needs to be big
        //enough to support the largest image size you expect to input to this encoder.
        outputBuffer = ByteBuffer.allocate(12441600);

        //The encoder that compresses the converted frames
        h264Encoder = new H264Encoder();

        //Converts input frames to the color space the encoder expects
        pixelConverter = ColorUtil.getTransform(ColorSpace.RGB, h264Encoder.getSupportedColorSpaces()[0]);

        spsList = new ArrayList<>();
        ppsList = new ArrayList<>();
    }

    /**
     * Encodes a frame and adds it to the video track.
     */
    public void encodeFrame(Picture frame) throws IOException {
        //The converted frame is allocated once, sized like the first input frame.
        if (convertedFrame == null) {
            // Later frames are converted into this same frame, so every input should match the
            // first frame's width and height.
            convertedFrame = Picture.create(frame.getWidth(), frame.getHeight(), h264Encoder.getSupportedColorSpaces()[0]);
        }

        // transform the color format.
        pixelConverter.transform(frame, convertedFrame);

        //Encode the frame
        outputBuffer.clear();

        //Make the encoder encode the image.
        ByteBuffer data = h264Encoder.encodeFrame(convertedFrame, outputBuffer);

        // Cleared on every frame, so the lists hold only the latest frame's contents when finish()
        // reads them.
        spsList.clear();
        ppsList.clear();
        H264Utils.wipePS(data, spsList, ppsList);

        H264Utils.encodeMOVPacket(data);
        // frameIndex starts at 0 and rises by one per call, so frames are numbered consecutively
        // in call order.
        videoTrack.addFrame(new MP4Packet(data, frameIndex, frameRate, 1, frameIndex, true, null, frameIndex, 0));

        //increment the frameIndex.
        frameIndex++;
    }

    /**
     * Writes the track header, finishes the muxer and closes the output.
     */
    public void finish() throws IOException {
        // Must run after the last encoded frame, since it reads the lists that frame filled.
        // Before any frame they are empty.
        videoTrack.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));
        muxer.writeHeader();
        NIOUtils.closeQuietly(container);
    }

    /**
     * The first bitmap's size fixes the size for all later bitmaps.
     */
    public void encodeBitmap(Bitmap bitmap) throws IOException {
        Picture picture = BitmapUtil.fromBitmap(bitmap);
        encodeFrame(picture);
    }
}
