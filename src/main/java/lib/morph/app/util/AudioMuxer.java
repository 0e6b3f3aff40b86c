/*
 * Reads both inputs with jcodec demuxers and copies the first video track and the first audio
 * track into one new MP4, sample by sample and without decoding, writing the header last. All
 * three channels are closed whether or not the copy succeeds.
 */
package lib.morph.app.util;

import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Puts the video track of one MP4 and the audio track of another MP4 file (a template's .m4a)
 * together into a new MP4, copying their samples as they are (jcodec).
 */
public class AudioMuxer {

    public static void mux(File output, File video, File audio) throws IOException {
        SeekableByteChannel videoIn = null;
        SeekableByteChannel audioIn = null;
        SeekableByteChannel out = null;
        try {
            videoIn = NIOUtils.readableFileChannel(video);
            audioIn = NIOUtils.readableFileChannel(audio);
            out = NIOUtils.writableFileChannel(output);
            MP4Demuxer videoDemuxer = new MP4Demuxer(videoIn);
            MP4Demuxer audioDemuxer = new MP4Demuxer(audioIn);
            // Checked before anything is muxed, so a template without sound fails with a message
            // that names the file.
            if (audioDemuxer.getAudioTracks().isEmpty()) {
                throw new IOException("no audio track in " + audio);
            }
            MP4Muxer muxer = new MP4Muxer(out, Brand.MP4);
            // Video first, then sound: the tracks are added to the output in this order.
            copyTrack(videoDemuxer.getVideoTrack(), muxer, TrackType.VIDEO);
            copyTrack(audioDemuxer.getAudioTracks().get(0), muxer, TrackType.SOUND);
            // Called only after both tracks are copied, because the header describes the samples
            // already written.
            muxer.writeHeader();
        } finally {
            NIOUtils.closeQuietly(videoIn);
            NIOUtils.closeQuietly(audioIn);
            NIOUtils.closeQuietly(out);
        }
    }

    private static void copyTrack(AbstractMP4DemuxerTrack source, MP4Muxer muxer, TrackType type) throws IOException {
        // The source's timescale is kept so that sample times mean the same in the output.
        FramesMP4MuxerTrack track = muxer.addTrack(type, (int) source.getTimescale());
        track.addSampleEntries(source.getSampleEntries());
        MP4Packet packet;
        // nextFrame gives null after the last sample.
        while ((packet = (MP4Packet) source.nextFrame()) != null) {
            track.addFrame(packet);
        }
    }
}
