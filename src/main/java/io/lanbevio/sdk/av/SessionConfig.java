package io.lanbevio.sdk.av;

import android.hardware.Camera;

import java.io.File;
import java.util.UUID;

/**
 * The settings of one recording session: its id, the folder its output goes to, the muxer that
 * writes it, the video size, the bitrates and the HLS segment duration. A new session (a new
 * broadcast) gets a new config.
 */
public class SessionConfig {

    /**
     * The playlist the muxer writes in the output folder; its segments are named after it
     * (index0.ts, index1.ts, ...).
     */
    private static final String PLAYLIST_NAME = "index.m3u8";

    private final String mUUID;
    private final String mOutputDirectory;
    private final Muxer mMuxer;
    private final int mVideoWidth;
    private final int mVideoHeight;
    private final int mVideoBitrate;
    private final int mAudioBitrate;
    private final float mHlsSegmentDuration;
    // HLS sessions adapt their video bitrate to the segment sizes and the upload speed.
    private final boolean mIsAdaptiveBitrate = true;
    private int mDesiredCameraID = Camera.CameraInfo.CAMERA_FACING_BACK;
    private byte[] mThumbnailData;

    private SessionConfig(Builder builder) {
        mUUID = builder.mUUID;
        mOutputDirectory = builder.mOutputDirectory;
        mVideoWidth = builder.mVideoWidth;
        mVideoHeight = builder.mVideoHeight;
        mVideoBitrate = builder.mVideoBitrate;
        mAudioBitrate = builder.mAudioBitrate;
        mHlsSegmentDuration = builder.mHlsSegmentDuration;
        mMuxer = Muxer.create(new File(mOutputDirectory, PLAYLIST_NAME).getAbsolutePath(), builder.mFormat, mHlsSegmentDuration);
    }

    public String getUUID() {
        return mUUID;
    }

    public String getOutputDirectory() {
        return mOutputDirectory;
    }

    public Muxer getMuxer() {
        return mMuxer;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    /**
     * Seconds per HLS segment.
     */
    public float getHlsSegmentDuration() {
        return mHlsSegmentDuration;
    }

    public boolean isAdaptiveBitrate() {
        return mIsAdaptiveBitrate;
    }

    /**
     * The camera to record with, as a Camera.CameraInfo facing (CAMERA_FACING_BACK or
     * CAMERA_FACING_FRONT).
     */
    public int getDesiredCameraID() {
        return mDesiredCameraID;
    }

    public void setDesiredCameraID(int desiredCameraID) {
        mDesiredCameraID = desiredCameraID;
    }

    /**
     * The JPEG bytes of the session's thumbnail, once it has been written; null before.
     */
    public byte[] getThumbnailData() {
        return mThumbnailData;
    }

    public void setThumbnailData(byte[] thumbnailData) {
        mThumbnailData = thumbnailData;
    }

    public static class Builder {
        private final String mOutputDirectory;
        private final Muxer.FORMAT mFormat;
        private String mUUID = UUID.randomUUID().toString();
        private int mVideoWidth = 1280;
        private int mVideoHeight = 720;
        private int mVideoBitrate = 2000000;
        private int mAudioBitrate = 128000;
        private float mHlsSegmentDuration = 2.0f;

        /**
         * @param outputDirectory the folder the session's playlist and segments are written to
         * @param format          the muxer's output format
         */
        public Builder(String outputDirectory, Muxer.FORMAT format) {
            mOutputDirectory = outputDirectory;
            mFormat = format;
        }

        public Builder withVideoResolution(int width, int height) {
            mVideoWidth = width;
            mVideoHeight = height;
            return this;
        }

        public Builder withVideoBitrate(int bitrate) {
            mVideoBitrate = bitrate;
            return this;
        }

        public Builder withAudioBitrate(int bitrate) {
            mAudioBitrate = bitrate;
            return this;
        }

        public Builder withUUID(String uuid) {
            mUUID = uuid;
            return this;
        }

        public Builder withHlsSegmentDuration(float seconds) {
            mHlsSegmentDuration = seconds;
            return this;
        }

        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
