package io.lanbevio.sdk.av;

import android.content.Context;
import android.hardware.Camera;

import io.lanbevio.sdk.view.GLCameraEncoderView;

import java.io.IOException;

/**
 * Records audio and video from the camera and microphone through the session's muxer: the camera
 * encoder (the stand-in CameraEncoder here) hands the muxer the encoded frames while recording.
 * One recorder serves several sessions one after the other (reset); release ends it.
 */
public class AVRecorder {

    protected CameraEncoder mCamEncoder;
    private SessionConfig mConfig;
    private volatile boolean mIsRecording;
    private volatile long mRecordingStartNanos;

    public AVRecorder(SessionConfig config, Context context) throws IOException {
        mConfig = config;
        mCamEncoder = new CameraEncoder(config);
    }

    public SessionConfig getSessionConfig() {
        return mConfig;
    }

    public void setPreviewDisplay(GLCameraEncoderView display) {
        mCamEncoder.setPreviewDisplay(display);
    }

    /**
     * Draws the frames with the filter of that index from now on.
     */
    public void applyFilter(int filter) {
        mCamEncoder.applyFilter(filter);
    }

    /**
     * Switches between the front and the back camera.
     */
    public void requestOtherCamera() {
        mCamEncoder.requestOtherCamera();
    }

    /**
     * The camera recorded with, as a Camera.CameraInfo facing.
     */
    public int getDesiredCamera() {
        return mCamEncoder.getDesiredCamera();
    }

    public boolean isFrontCamera() {
        return getDesiredCamera() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Focuses the camera on that point of the preview.
     */
    public void focus(int x, int y) {
        mCamEncoder.focus(x, y);
    }

    public void adjustVideoBitrate(int bitrate) {
        mCamEncoder.adjustBitrate(bitrate);
    }

    public void startRecording() {
        mIsRecording = true;
        mRecordingStartNanos = System.nanoTime();
        mCamEncoder.startRecording();
    }

    /**
     * Recording stops at once; the encoder and the muxer then write the last segment.
     */
    public void stopRecording() {
        mIsRecording = false;
        mCamEncoder.stopRecording();
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Seconds since recording started, which is the position in the recorded video; 0 while not
     * recording.
     */
    public float getVideoTimeOffsetInSeconds() {
        return mIsRecording ? (System.nanoTime() - mRecordingStartNanos) / 1000000000f : 0;
    }

    /**
     * Prepares the next session, after the last one has finished.
     */
    public void reset(SessionConfig config) throws IOException {
        mCamEncoder.reset(config);
        mConfig = config;
        mIsRecording = false;
    }

    public void onHostActivityPaused() {
        mCamEncoder.onHostActivityPaused();
    }

    public void onHostActivityResumed() {
        mCamEncoder.onHostActivityResumed();
    }

    /**
     * Stops a recording still going, releases the camera and the preview display, and ends the
     * encoder thread.
     */
    public void release() {
        if (mIsRecording) {
            stopRecording();
        }
        mCamEncoder.release();
    }

    /**
     * Ends the encoder thread once what it has been asked is done (a recording stopped before
     * still finishes).
     */
    public void releaseCameraEncoderThread() {
        mCamEncoder.releaseThread();
    }

    /**
     * True once the encoder thread has ended.
     */
    public boolean isShutdown() {
        return mCamEncoder.isShutdown();
    }
}
