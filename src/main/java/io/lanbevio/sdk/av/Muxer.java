package io.lanbevio.sdk.av;

import com.google.common.eventbus.EventBus;

/**
 * Writes the encoded frames of a session to its output.
 */
public abstract class Muxer {

    public enum FORMAT {
        HLS
    }

    protected final String mOutputPath;
    protected EventBus mEventBus;

    protected Muxer(String outputPath) {
        mOutputPath = outputPath;
    }

    /**
     * The muxer for the format. HLS, the only one, is muxed as FFmpeg's hls muxer does.
     */
    static Muxer create(String outputPath, FORMAT format, float hlsSegmentDuration) {
        return new FFmpegMuxer(outputPath, hlsSegmentDuration);
    }

    /**
     * The bus MuxerFinishedEvent is posted on; without one it isn't posted.
     */
    public void setEventBus(EventBus eventBus) {
        mEventBus = eventBus;
    }

    /**
     * Hands over one encoded frame (audio and video) with its presentation time.
     */
    abstract void writeSampleData(byte[] data, long presentationTimeUs);

    /**
     * No more frames come: the last segment and the final playlist are written.
     */
    abstract void signalEndOfStream();

    /**
     * Stops at once, without writing what is still pending.
     */
    public abstract void forceStop();
}
