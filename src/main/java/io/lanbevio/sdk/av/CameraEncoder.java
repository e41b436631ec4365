package io.lanbevio.sdk.av;

import android.hardware.Camera;
import android.util.Log;

import io.lanbevio.sdk.view.GLCameraEncoderView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the camera and the hardware audio and video encoders, which are a device here. Its
 * thread hands the session's muxer one frame of plain data every 1/30 s while recording with the
 * camera open, as much data as the audio and video bitrates give for a frame; frames the thumbnail
 * is asked of are drawn on a plain surface (EglSurfaceBase) and saved, with a GIF preview. No
 * camera is opened and nothing is shown on the preview display.
 */
class CameraEncoder {
    private static final String TAG = "CameraEncoder";
    private static final int FRAME_RATE = 30;
    private static final int GIF_SCALE = 4;

    private final ScheduledExecutorService mThread;
    private volatile SessionConfig mConfig;
    private volatile GLCameraEncoderView mDisplay;
    private volatile EglSurfaceBase.GIFCreationCallback mGIFCreationCallback;
    private volatile int mDesiredCamera;
    private volatile int mFilter;
    private volatile int mVideoBitrate;
    private volatile boolean mCameraOpen;

    // Used on the encoder thread only
    private ScheduledFuture<?> mFrameTask;
    private long mStartNanos;
    private long mFrameCount;
    private int mThumbnailCountdown;
    private int mThumbnailScale;

    CameraEncoder(SessionConfig config) {
        mThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
        reset(config);
    }

    void reset(SessionConfig config) {
        mConfig = config;
        mDesiredCamera = config.getDesiredCameraID();
        mVideoBitrate = config.getVideoBitrate();
    }

    void setPreviewDisplay(GLCameraEncoderView display) {
        mDisplay = display;
    }

    boolean isSurfaceTextureReadyForDisplay() {
        return mDisplay != null && !mThread.isShutdown();
    }

    void applyFilter(int filter) {
        mFilter = filter;
    }

    void requestOtherCamera() {
        mDesiredCamera = mDesiredCamera == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    int getDesiredCamera() {
        return mDesiredCamera;
    }

    void focus(int x, int y) {
        Log.d(TAG, "focus at " + x + "," + y + ": the stand-in camera has a fixed focus");
    }

    void adjustBitrate(int videoBitrate) {
        mVideoBitrate = videoBitrate;
    }

    void setGIFCreationCallback(EglSurfaceBase.GIFCreationCallback callback) {
        mGIFCreationCallback = callback;
    }

    void onHostActivityPaused() {
        mCameraOpen = false;
    }

    void onHostActivityResumed() {
        mCameraOpen = true;
    }

    /**
     * The thumbnail is taken of the frame-th frame from now, at 1/scale of the video size.
     */
    void requestThumbnailOnFrameWithScaling(final int frame, final int scale) {
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                mThumbnailCountdown = frame;
                mThumbnailScale = scale;
            }
        });
    }

    void startRecording() {
        mCameraOpen = true;
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                mStartNanos = System.nanoTime();
                mFrameCount = 0;
                mFrameTask = mThread.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        encodeFrame();
                    }
                }, 0, 1000000 / FRAME_RATE, TimeUnit.MICROSECONDS);
            }
        });
    }

    /**
     * Frames stop after the one being encoded, and the muxer is told the stream has ended.
     */
    void stopRecording() {
        mThread.execute(new Runnable() {
            @Override
            public void run() {
                if (mFrameTask != null) {
                    mFrameTask.cancel(false);
                    mFrameTask = null;
                }
                mConfig.getMuxer().signalEndOfStream();
            }
        });
    }

    /**
     * The thread ends once what has been asked of it is done.
     */
    void releaseThread() {
        mThread.shutdown();
    }

    void release() {
        mCameraOpen = false;
        mDisplay = null;
        releaseThread();
    }

    boolean isShutdown() {
        return mThread.isTerminated();
    }

    private void encodeFrame() {
        if (!mCameraOpen) {
            return;
        }
        byte[] frame = new byte[(mVideoBitrate + mConfig.getAudioBitrate()) / 8 / FRAME_RATE];
        Arrays.fill(frame, (byte) mFrameCount);
        mConfig.getMuxer().writeSampleData(frame, (System.nanoTime() - mStartNanos) / 1000);
        mFrameCount++;
        if (mThumbnailCountdown > 0 && --mThumbnailCountdown == 0) {
            saveThumbnailAndGIF();
        }
    }

    private void saveThumbnailAndGIF() {
        File directory = new File(mConfig.getOutputDirectory());
        EglSurfaceBase surface = new EglSurfaceBase(mConfig.getVideoWidth(), mConfig.getVideoHeight());
        surface.drawFrame(mFrameCount, mFilter);
        try {
            directory.mkdirs();
            File thumbnail = new File(directory, "thumb.jpg");
            surface.saveFrame(thumbnail, Math.max(1, mThumbnailScale));
            HlsFileObserver.reportWritten(thumbnail);
            EglSurfaceBase.GIFCreationCallback callback = mGIFCreationCallback;
            if (callback != null) {
                File gif = new File(directory, "preview.gif");
                surface.saveGIF(gif, GIF_SCALE);
                callback.onGIFCreated(gif.getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't save the thumbnail", e);
        }
    }
}
