/*
 * Runs a camera screen that shows the live preview through OpenGL, takes a photo when the capture
 * button is released within about a second and records a clip when it is held longer, then shows
 * the result with drawing, save, timer and send controls. Camera frames land in a SurfaceTexture
 * whose frame callback posts a message to MainHandler, which calls drawFrame to draw the frame to
 * the SurfaceView's window surface and, while recording, to the CircularEncoder's input surface.
 * initEncoder builds the texture, encoder and encoder surface once an EglCore and display surface
 * are current, and deinitEncoder tears them down; surfaceCreated, onResume and switchCamera repeat
 * that build order. A photo comes from mDisplaySurface.getFrame(), and a clip is shown once the
 * encoder reports its save complete through the handler. The send button either returns the path,
 * timer value and drawing flag as the activity result or passes them to an OnChatActionsCallback.
 */
package com.zalleria.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.grafika.CameraUtils;
import com.android.grafika.CircularEncoder;
import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.zalleria.R;
import com.zalleria.tasks.SaveImageTask;
import com.zalleria.tasks.SaveVideoTask;
import com.zalleria.ui.OrientationManager;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.widget.ColorPickerView;
import com.zalleria.ui.widget.DrawView;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static com.zalleria.ui.utils.AnimationHelper.startFadeInAnim;
import static com.zalleria.ui.utils.AnimationHelper.startFadeOutAnim;
import static com.zalleria.ui.utils.AnimationHelper.startJolting;
import static com.zalleria.ui.utils.AnimationHelper.startMiniJolting;
import static com.zalleria.ui.utils.AnimationHelper.startRotate;
import static com.zalleria.ui.utils.AnimationHelper.startScaleOut;

/**
 * Acts as the SurfaceHolder callback for surfaceView and as the frame listener of mCameraTexture,
 * so both the surface lifecycle and every new camera frame enter through this object.
 */
public class CustomCameraFragment extends BaseProximityFragment implements SurfaceHolder.Callback, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Intent extra read in initUI to seed disappearingTimeValue; a missing extra gives 0, shown as
     * the plain timer icon.
     */
    public static final String DISAPPEARING_TIMER = "disappearing timer";
    /**
     * Preference key written true on the first press of the capture button and read back in initUI
     * into photoOrVideoHasBeenTakenBefore.
     */
    public static final String PHOTO_VIDEO_TAKEN = "photo_video_taken";
    /**
     * Keys for the extras the send button puts on the result Intent: whether strokes exist, the
     * file path, and the disappearing-time value in seconds.
     */
    public static final String RESULT_DRAWINGS = "result_drawings";
    public static final String RESULT_PATH = "result_path";
    public static final String RESULT_TIME = "result_time";

    private FrameLayout root;
    private FrameLayout cameraTake;
    private FrameLayout cameraInnerWhiteCircle;
    private FrameLayout cameraInnerRedCircle;
    private CircularProgressBar cameraTakeProgress;
    private ImageView cameraFlash;
    private ImageView cameraSwitch;
    private ImageView cameraBack;
    private ImageView cameraChat;

    private ImageView previewClose;
    private ImageView previewSave;
    private ImageView previewTime;
    private FrameLayout sendButton;

    private ImageView ccimagePreview;
    private VideoView videoPreviewView;

    private DrawView drawView;
    private ImageView colorPickerButton;
    private ImageView colorPickerUndoButton;
    private ColorPickerView colorPickerView;

    /**
     * Starts on the first back-facing camera; getFacingCameraId yields -1 when no camera has that
     * facing.
     */
    private int currentCameraId = getBackFacingCameraId();
    /**
     * Toggled by the flash button; refreshFlash turns it into torch mode where supported, and when
     * currentCameraId equals CAMERA_FACING_FRONT the capture press also lights the screen through
     * the flash-simulation view.
     */
    private boolean flash;

    /**
     * Set by startVideo's background task and cleared by stopVideo; drawFrame copies frames into
     * the encoder only while it is true.
     */
    private boolean recordingInProgress;
    private Camera camera;
    /**
     * Drives the progress ring about 60 times a second while recording; cancelled and purged in
     * stopVideoProgress.
     */
    private Timer cameraTakeProgressTimer;
    private View flashSimulation;
    /**
     * Cleared on every capture press and set only by startVideo's background task, so it stays
     * null when the press ended before recording began, which sends the release handling to the
     * photo path.
     */
    private String videoPath;
    /**
     * Path the send button reports: the saved photo file, or videoPath once the video preview is
     * shown.
     */
    private String resultPath;
    /**
     * Seconds the result should stay visible; the timer button cycles it through 0, 3, 5 and 10.
     */
    private int disappearingTimeValue = 0;
    /**
     * Last action seen on the capture button; the mini-jolt end callback reads it to learn whether
     * the finger is still down and recording should begin.
     */
    private int latestTouchAction;
    /**
     * Finger travel in pixels above the capture button that maps to the camera's whole zoom range.
     */
    private int zoomYDistance;
    /**
     * False until the first onStart finishes, so only later starts reopen the camera there; the
     * first open happens in surfaceCreated.
     */
    private boolean initialLoadingCompleted;
    private OnChatActionsCallback onChatActionsCallback;
    private boolean withChatButton;
    private boolean withBackButton = true;
    /**
     * Mirrors the PHOTO_VIDEO_TAKEN preference so the preference is written at most once per
     * fragment.
     */
    private boolean photoOrVideoHasBeenTakenBefore;
    private int rotationDegrees;
    /**
     * Receives the SurfaceTexture transform for each frame; reused so drawFrame allocates nothing
     * per frame.
     */
    private final float[] mTmpMatrix = new float[16];

    /**
     * Inflates the layout holding the SurfaceView, registers this fragment for its surface
     * callbacks, builds the controls and starts the handler before returning the view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        minXDistance = ViewUtils.getPxFromDP(getContext(), 32);

        root = (FrameLayout) inflater.inflate(R.layout.custom_camera, container, false);
        surfaceView = (SurfaceView) root.findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);
        // onCreateView runs on the main thread, where runOnUiThread executes the Runnable at once,
        // so initUI has finished before root is returned.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initUI(inflater);
            }
        });

        // Created on the main thread, so every message it handles, including frame drawing and
        // encoder callbacks, runs there; it must exist before initEncoder hands it to
        // CircularEncoder.
        mHandler = new MainHandler();
        // After 1500 ms the blink message starts rescheduling itself every 200 ms while the
        // fragment is added and stops once it is not.
        mHandler.sendEmptyMessageDelayed(MainHandler.MSG_BLINK_TEXT, 1500);
        return root;

    }

    /**
     * Buffer status reports from the encoder are ignored.
     */
    private void updateBufferStatus(long packedBufferStatus) {
    }

    /**
     * Draws a frame onto the SurfaceView and, while recording, onto the encoder surface.
     * <p>
     * Called for every new preview frame from the camera, on the UI thread.
     * <p>
     * If there was a pending frame available notification when we shut down, we might get
     * here after onPause().
     */
    private void drawFrame() {
        if (mEglCore == null) {
            Log.d(TAG, "Skipping drawFrame after shutdown");
            return;
        }

        // Latch the next frame from the camera.
        mDisplaySurface.makeCurrent();
        // updateTexImage latches the newest camera frame into mTextureId and needs an EGL context
        // current, hence makeCurrent first; the matrix read next belongs to that same frame.
        mCameraTexture.updateTexImage();
        mCameraTexture.getTransformMatrix(mTmpMatrix);

        // Fill the SurfaceView with it.
        int viewWidth = surfaceView.getWidth();
        int viewHeight = surfaceView.getHeight();
        // The preview pass covers the whole view; the encoder pass below resets the viewport to
        // the encoded PREFFERED_WIDTH by PREFFERED_HEIGHT size.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
        mDisplaySurface.swapBuffers();

        // Send it to the video encoder.
        if (!mFileSaveInProgress && recordingInProgress) {
            mEncoderSurface.makeCurrent();
            GLES20.glViewport(0, 0, PREFFERED_WIDTH, PREFFERED_HEIGHT);
            mFullFrameBlit.drawFrame(mTextureId, mTmpMatrix);
            mCircEncoder.frameAvailableSoon();
            // The camera timestamp becomes the presentation time, so the encoded clip keeps the
            // timing of capture rather than of drawing.
            mEncoderSurface.setPresentationTime(mCameraTexture.getTimestamp());
            mEncoderSurface.swapBuffers();
        }
        mFrameNum++;
    }

    /**
     * Inflates the controls into root and wires every listener; reads withBackButton and
     * withChatButton once, so hideBackButton and addChatButton only take effect if called before
     * the view is created.
     */
    private void initUI(LayoutInflater inflater) {
        // With a parent given, inflate attaches the controls and returns that same parent, so this
        // local root names the same view as the field.
        final View root = inflater.inflate(R.layout.custom_camera_elements, this.root);

        ccimagePreview = (ImageView) root.findViewById(R.id.image_preview_view);
        videoPreviewView = (VideoView) root.findViewById(R.id.video_preview_view);
        drawView = (DrawView) root.findViewById(R.id.draw_view);
        colorPickerButton = (ImageView) root.findViewById(R.id.color_picker_button);
        colorPickerUndoButton = (ImageView) root.findViewById(R.id.color_picker_undo_button);
        colorPickerView = (ColorPickerView) root.findViewById(R.id.picker_view);
        cameraFlash = (ImageView) root.findViewById(R.id.camera_flash);
        cameraSwitch = (ImageView) root.findViewById(R.id.camera_switch);
        cameraBack = (ImageView) root.findViewById(R.id.camera_back);
        cameraChat = (ImageView) root.findViewById(R.id.camera_chat);
        cameraTake = (FrameLayout) root.findViewById(R.id.camera_take);
        cameraInnerWhiteCircle = (FrameLayout) root.findViewById(R.id.camera_take_inner_white_circle);
        cameraInnerRedCircle = (FrameLayout) root.findViewById(R.id.camera_take_inner_red_circle);
        cameraTakeProgress = (CircularProgressBar) root.findViewById(R.id.camera_take_progress);

        previewClose = (ImageView) root.findViewById(R.id.preview_close);
        previewSave = (ImageView) root.findViewById(R.id.preview_save);
        previewTime = (ImageView) root.findViewById(R.id.preview_time);
        sendButton = (FrameLayout) root.findViewById(R.id.send_button);
        flashSimulation = root.findViewById(R.id.flash_simulation);

        colorPickerView.setWithoutBackground(true);
        colorPickerView.setColorPickerButton(colorPickerButton);
        colorPickerView.setAnchor(colorPickerButton);
        // A new colour goes both to the DrawView stroke and to the picker button's tint, keeping
        // the button showing the active colour.
        colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int currentColor) {
                drawView.setColor(currentColor);
                colorPickerButton.setColorFilter(currentColor);
            }
        });

        // A value outside 0, 3, 5 and 10 shows the 10 icon until the timer button is tapped, which
        // then moves it to 0.
        disappearingTimeValue = getActivity().getIntent().getIntExtra(DISAPPEARING_TIMER, 0);
        refreshDisappearingUI(disappearingTimeValue);

        // While a stroke is drawn the preview controls fade out so they do not cover it and fade
        // back in when it ends; the undo button follows only when undo data exists, matching
        // refreshColorPickerUndoButton.
        drawView.setOnDrawingStateChangeListener(new DrawView.OnDrawingStateChangeListener() {
            @Override
            public void onLineStarted() {
                startFadeOutAnim(previewClose);
                startFadeOutAnim(colorPickerButton);
                startFadeOutAnim(colorPickerView);
                startFadeOutAnim(previewSave);
                startFadeOutAnim(previewTime);
                startFadeOutAnim(sendButton);
                if (drawView.isUndoDataExists()) {
                    startFadeOutAnim(colorPickerUndoButton);
                }
            }

            @Override
            public void onLineFinished() {
                startFadeInAnim(previewClose);
                startFadeInAnim(colorPickerButton);
                startFadeInAnim(colorPickerView);
                startFadeInAnim(previewSave);
                startFadeInAnim(previewTime);
                startFadeInAnim(sendButton);
                if (drawView.isUndoDataExists()) {
                    startFadeInAnim(colorPickerUndoButton);
                }
            }
        });
        // Every touch on the root goes to the gesture detector: double tap switches camera, single
        // tap focuses, and a horizontal fling changes the shader program.
        root.setOnTouchListener(new View.OnTouchListener() {

            private android.view.GestureDetector gestureDetector = new android.view.GestureDetector(getActivity(), new android.view.GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    switchCamera();
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    focusOnTouch(e);
                    return super.onSingleTapUp(e);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    Texture2dProgram.ProgramType programType;
                    // A leftward fling (negative velocityX) picks the next program type and a
                    // rightward one the previous; the new FullFrameRect is used from the next
                    // drawFrame on.
                    if (velocityX < 0) {
                        programType = getNextProgram();
                    } else {
                        programType = getPrevProgram();
                    }
                    mFullFrameBlit = new FullFrameRect(
                            new Texture2dProgram(programType));
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
            });

            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning true keeps the root receiving the rest of each gesture's events.
                return true;
            }
        });
        cameraFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flash = !flash;

                if (flash) {
                    startJolting(cameraFlash, getResources().getDrawable(R.drawable.camera_flash_icon_2));
                } else {
                    startJolting(cameraFlash, getResources().getDrawable(R.drawable.camera_noflash_icon_2));
                }

                // Applies the new flash value to the open camera right away, switching the torch
                // on or off.
                refreshFlash();
            }
        });
        cameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        // Press-and-release logic of the capture button: a press starts the animation, holding
        // past it starts recording, and the release decides between photo and video by elapsed
        // time.
        cameraTake.setOnTouchListener(new View.OnTouchListener() {

            // Time of the last ACTION_DOWN, used for the release delay, the photo-or-video choice
            // and the zoom guard.
            private long start;
            // Window brightness saved before the flash simulation forces it to full, restored
            // after capture.
            private float prevScreenBrightnesslayout;

            public boolean isFlashSimulationNeeded() {
                return flash && (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT);
            }

            // Saves the window brightness and sets the maximum of 1 so the lit screen acts as a
            // light for the front camera.
            public void screenBrightnessON() {
                WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                prevScreenBrightnesslayout = layout.screenBrightness;
                layout.screenBrightness = 1F;
                getActivity().getWindow().setAttributes(layout);
            }

            public void screenBrightnessOFF() {
                WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                layout.screenBrightness = prevScreenBrightnesslayout;
                getActivity().getWindow().setAttributes(layout);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stored before the switch so the mini-jolt callback started on ACTION_DOWN can
                // see a later ACTION_UP.
                latestTouchAction = event.getAction();
                long delay = 0;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        start = System.currentTimeMillis();

                        // Clears the previous capture so a new photo or clip never reports an old
                        // file.
                        videoPath = null;
                        resultPath = null;

                        if (!photoOrVideoHasBeenTakenBefore) {
                            PreferenceUtils.setBooleanPreference(getActivity(), PHOTO_VIDEO_TAKEN, true);
                            photoOrVideoHasBeenTakenBefore = true;
                        }
                        if (isFlashSimulationNeeded()) {
                            flashSimulation.setVisibility(View.VISIBLE);
                            startFadeInAnim(flashSimulation);
                            screenBrightnessON();
                        }
                        // Recording starts only after the mini jolt finishes and only if no
                        // ACTION_UP arrived meanwhile, so a quick tap never starts the encoder.
                        startMiniJolting(cameraInnerWhiteCircle, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (latestTouchAction != MotionEvent.ACTION_UP) {
                                    startScaleOut(cameraInnerRedCircle, null);
                                    cameraInnerRedCircle.setVisibility(View.VISIBLE);
                                    startVideo();
                                }
                            }
                        });

                        break;
                    case MotionEvent.ACTION_UP:
                        // Holds the release handling until at least 350 ms after the press; a
                        // release at 120 ms waits 230 ms, and with the flash simulation 500 ms
                        // more, 730 ms in all.
                        long timeFromActionDown = System.currentTimeMillis() - start;
                        if (timeFromActionDown < 350) {
                            delay = 350 - timeFromActionDown;
                        }
                        if (isFlashSimulationNeeded()) {
                            delay += 500;
                        }
                        // The posted work runs on the main thread after that delay, so screen
                        // brightness, camera and encoder calls all happen there.
                        cameraInnerWhiteCircle.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isFlashSimulationNeeded()) {
                                    screenBrightnessOFF();
                                    flashSimulation.setVisibility(View.GONE);
                                }
                                // The torch goes off before the photo frame is read or the clip
                                // saved.
                                cameraFlashOFF();


                                // Elapsed time is measured when this runs, after the delay: with
                                // the flash simulation a release at 600 ms runs at 1100 ms and
                                // takes the second branch, while one at 100 ms runs at 850 ms and
                                // gives a photo.
                                if (System.currentTimeMillis() - start < 1000) {
                                    showSendImageState();
                                } else {
                                    // stopVideo clears recordingInProgress so drawFrame stops
                                    // feeding the encoder; saveVideo then writes the buffered
                                    // frames and MSG_FILE_SAVE_COMPLETE later shows the preview,
                                    // while a null videoPath falls through showSendVideoState to
                                    // the photo path.
                                    stopVideo();
                                    if (videoPath != null) {
                                        mFileSaveInProgress = true;
                                        mCircEncoder.saveVideo(new File(videoPath));
                                    } else {
                                        showSendVideoState();
                                    }
                                }
                            }
                        }, delay);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Drag-to-zoom is ignored during the first second after the press, before
                        // recording could have begun.
                        if (System.currentTimeMillis() - start <= 1000) {
                            return false;
                        }
                        // Dragging above the button (negative y in its coordinates) while the
                        // progress ring shows sets zoom by distance: maxZoom 30, zoomYDistance 300
                        // px and a finger 150 px above give 15; values at or past maxZoom leave
                        // zoom unchanged.
                        if (event.getY() < 0 && isVideoRecordingInProgress()) {
                            Camera.Parameters params = camera.getParameters();
                            int maxZoom = params.getMaxZoom();
                            int value = (int) (Math.abs(event.getY()) * maxZoom / zoomYDistance);
                            if (params.isZoomSupported() && value >= 0 && value < maxZoom) {
                                params.setZoom(value);
                            }
                            camera.setParameters(params);
                            camera.startPreview();
                        }
                        break;
                }
                return false;
            }
        });

        // Loaded after the capture listener is set up but before any touch can reach it, so the
        // first press knows whether to write the preference.
        photoOrVideoHasBeenTakenBefore = PreferenceUtils.getBooleanPreference(getActivity(), PHOTO_VIDEO_TAKEN, false);

        // Close in preview mode and back in capture mode both wait for their jolt animation and
        // then use the activity's back handling, checking the fragment is still attached.
        previewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJolting(previewClose, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }

                    }
                });
            }
        });
        cameraBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJolting(cameraBack, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
            }
        });

        // Saves whichever preview is shown: a photo gets the strokes drawn in when undo data
        // exists, while a clip is saved from videoPath as recorded; the toast appears when the
        // task is started, not when it ends.
        previewSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJolting(previewSave);

                if (ccimagePreview.getVisibility() == View.VISIBLE) {
                    // Takes the bitmap currently set on the preview view, the one
                    // showSendImageState loaded from the last frame.
                    Bitmap bitmap = ((BitmapDrawable) ccimagePreview.getDrawable()).getBitmap();
                    if (drawView.isUndoDataExists()) {
                        bitmap = renderDrawing(bitmap);
                    }
                    AsyncTaskCompat.executeParallel(new SaveImageTask(getActivity(), bitmap, null));
                    Toast.makeText(getActivity(), R.string.photo_saved, Toast.LENGTH_SHORT).show();
                } else {
                    AsyncTaskCompat.executeParallel(new SaveVideoTask(getActivity(), videoPath, null));
                    Toast.makeText(getActivity(), R.string.video_saved, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Cycles 0, 3, 5, 10 and back to 0 at the start of the jolt, so the icon changes as the
        // animation begins; any other value, say 7, becomes 0.
        previewTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJolting(previewTime, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (disappearingTimeValue == 0) {
                            disappearingTimeValue = 3;
                        } else if (disappearingTimeValue == 3) {
                            disappearingTimeValue = 5;
                        } else if (disappearingTimeValue == 5) {
                            disappearingTimeValue = 10;
                        } else {
                            disappearingTimeValue = 0;
                        }
                        refreshDisappearingUI(disappearingTimeValue);
                    }
                });
            }
        });
        // Strokes are written into the saved file at resultPath before the path is sent, so the
        // receiver gets one image plus a flag saying drawings exist.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                if (drawView.isUndoDataExists()) {
                    resaveWithDrawing(resultPath);
                }
                // Playback is stopped before leaving so the looping preview does not keep running
                // behind the next screen.
                if (videoPreviewView.getVisibility() == View.VISIBLE) {
                    videoPreviewView.stopPlayback();
                }
                data.putExtra(RESULT_PATH, resultPath);
                data.putExtra(RESULT_TIME, disappearingTimeValue);
                data.putExtra(RESULT_DRAWINGS, drawView.isUndoDataExists());
                // In chat mode the activity stays open and the callback gets the same three
                // values; otherwise they go back as the activity result and the activity finishes.
                if (withChatButton) {
                    if (onChatActionsCallback != null) {
                        onChatActionsCallback.onSendButtonClicked(resultPath, drawView.isUndoDataExists(), disappearingTimeValue);
                    }
                } else {
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            }
        });

        // Toggles drawing mode by the picker's visibility: showing it tints the button with the
        // current colour and fades in the canvas and undo button, hiding it clears the tint and
        // fades them out.
        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationHelper.startJolting(colorPickerButton, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (colorPickerView.getVisibility() == View.GONE) {
                            colorPickerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp_border3_white));
                            colorPickerButton.setColorFilter(colorPickerView.getCurrentColor());
                            startFadeInAnim(colorPickerView);
                            startFadeInAnim(drawView);
                            startFadeInAnim(colorPickerUndoButton);
                        } else {
                            colorPickerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp_border3_bordered));
                            colorPickerButton.setColorFilter(null);
                            startFadeOutAnim(colorPickerView);
                            startFadeOutAnim(drawView);
                            startFadeOutAnim(colorPickerUndoButton);
                        }
                    }
                });
            }
        });
        // Undoes one stroke, then fades the undo button out once nothing is left to undo.
        colorPickerUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationHelper.startJolting(colorPickerUndoButton, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        drawView.undo();
                        refreshColorPickerUndoButton();
                    }
                });

            }
        });

        // Read once here; the zoom drag divides by it, so the dimension must be non-zero.
        zoomYDistance = (int) getResources().getDimension(R.dimen.video_zoom_y_distance);


        // hideBackButton only matters if called before this runs; later calls change just what
        // startVideo and hidePreview do.
        if (!withBackButton) {
            cameraBack.setVisibility(View.GONE);
        }

        // The chat button is shown and wired only when addChatButton ran before view creation.
        if (withChatButton) {
            cameraChat.setVisibility(View.VISIBLE);
            cameraChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onChatActionsCallback != null) {
                        onChatActionsCallback.onChatButtonClicked();
                    }
                }
            });
        }

    }

    /**
     * Uses the progress ring's visibility as the recording signal, so zoom is off during the
     * MEDIA_RECORD_START_DELAY_MS before the ring appears.
     */
    private boolean isVideoRecordingInProgress() {
        return cameraTakeProgress.getVisibility() == View.VISIBLE;
    }


    /**
     * Index of the fragment shader program used for the preview.
     */
    private int currentProgramIndex = 0;

    /**
     * Steps forward through the program types with wrap-around: from the last index it returns to
     * 0.
     */
    private Texture2dProgram.ProgramType getNextProgram() {
        currentProgramIndex = (currentProgramIndex + 1) % Texture2dProgram.ProgramType.values().length;
        return getCurrentProgram();
    }

    /**
     * Adding length minus 1 instead of subtracting 1 keeps the sum non-negative before the modulo;
     * with 4 types, index 0 becomes (0 + 3) % 4 = 3.
     */
    private Texture2dProgram.ProgramType getPrevProgram() {
        currentProgramIndex = (currentProgramIndex + (Texture2dProgram.ProgramType.values().length - 1)) %
                Texture2dProgram.ProgramType.values().length;
        return getCurrentProgram();
    }

    private Texture2dProgram.ProgramType getCurrentProgram() {
        return Texture2dProgram.ProgramType.values()[currentProgramIndex];
    }

    /**
     * Must be called before the view is created to hide the back button at setup.
     */
    public void hideBackButton() {
        withBackButton = false;
    }

    /**
     * Must be called before the view is created; turns on the chat button and routes sends to the
     * callback instead of the activity result.
     */
    public void addChatButton(OnChatActionsCallback onChatActionsCallback) {
        this.withChatButton = true;
        this.onChatActionsCallback = onChatActionsCallback;
    }

    /**
     * Picks the timer icon for 0, 3 and 5, and shows the 10 icon for every other value.
     */
    private void refreshDisappearingUI(int disappearingTimeValue) {
        if (disappearingTimeValue == 0) {
            previewTime.setImageDrawable(getResources().getDrawable(R.drawable.camera_bomb_2_icon));
        } else if (disappearingTimeValue == 3) {
            previewTime.setImageDrawable(getResources().getDrawable(R.drawable.camera_bomb_2_3_icon));
        } else if (disappearingTimeValue == 5) {
            previewTime.setImageDrawable(getResources().getDrawable(R.drawable.camera_bomb_2_5_icon));
        } else {
            previewTime.setImageDrawable(getResources().getDrawable(R.drawable.camera_bomb_2_10_icon));
        }
    }

    /**
     * Maps a screen orientation to an icon rotation offset: portrait 0, landscape 90, reversed
     * portrait 180, reversed landscape -90, and 0 for anything else.
     */
    private int calcRotationAngle(OrientationManager.ScreenOrientation screenOrientation) {
        int cameraRotationOffset = 0;
        if (screenOrientation == OrientationManager.ScreenOrientation.PORTRAIT) {
            cameraRotationOffset = 0;
        } else if (screenOrientation == OrientationManager.ScreenOrientation.LANDSCAPE) {
            cameraRotationOffset = 90;
        } else if (screenOrientation == OrientationManager.ScreenOrientation.REVERSED_PORTRAIT) {
            cameraRotationOffset = 180;
        } else if (screenOrientation == OrientationManager.ScreenOrientation.REVERSED_LANDSCAPE) {
            cameraRotationOffset = -90;
        }

        return cameraRotationOffset;
    }

    /**
     * True while either the photo or the clip preview is visible, meaning capture controls are
     * hidden.
     */
    public boolean isPreviewMode() {
        return ccimagePreview.getVisibility() == View.VISIBLE || videoPreviewView.getVisibility() == View.VISIBLE;
    }

    private void refreshColorPickerUndoButton() {
        if (drawView.isUndoDataExists()) {
            startFadeInAnim(colorPickerUndoButton);
        } else {
            startFadeOutAnim(colorPickerUndoButton);
        }
    }

    /**
     * Decodes the saved file, draws the strokes over it and writes it back to the same path; any
     * failure is printed and the file is left as it was.
     */
    private void resaveWithDrawing(String resultPath) {
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(resultPath);
            bitmap = renderDrawing(bitmap);
            ImageUtils.saveImage(getActivity(), bitmap, resultPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies into a mutable ARGB_8888 bitmap and draws the DrawView scaled by bitmap width over
     * view width; a 480 px wide image under a 1080 px wide view scales the strokes by about 0.444.
     */
    @NonNull
    private Bitmap renderDrawing(Bitmap bitmap) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(result);
        float scale = (float) c.getWidth() / drawView.getWidth();
        c.scale(scale, scale);
        drawView.draw(c);
        c.scale(1, 1);
        return result;
    }

    /**
     * Keeps the camera torch in step with the flash flag.
     */
    private void refreshFlash() {
        if (flash) {
            cameraFlashON();
        } else {
            cameraFlashOFF();
        }
    }

    /**
     * Builds the photo from mDisplaySurface.getFrame() rather than from a camera still capture,
     * saves it to a temp file and shows it; does nothing once the fragment is detached.
     */
    private void showSendImageState() {
        if (isAdded()) {
            cameraInnerRedCircle.setVisibility(View.GONE);
            stopVideo();

            Bitmap forPreview = mDisplaySurface.getFrame();
            // Mirroring on x and then rotating 180 degrees amounts to a vertical flip of the
            // frame.
            forPreview = rotateImage(forPreview, 180, true);
            File resultFile = null;

            try {
                // A failure here is only printed; the preview still appears, with resultPath left
                // at whatever was set before the throw.
                resultFile = ImageUtils.createImageFile(getActivity(), TEMP_FILE_NAME);
                resultPath = resultFile.getAbsolutePath();
                ImageUtils.saveImage(getActivity(), forPreview, resultPath);
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateOrientationIfNeeded();
            ccimagePreview.setVisibility(View.VISIBLE);
            int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int displayHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            // In portrait the image is fitted to the display width: a 1080 px wide display and a
            // 480x800 image give koef 2.25 and a 1080x1800 view; in landscape it is fitted to the
            // height instead.
            if (displayHeight > displayWidth) {
                float koef = displayWidth * 1f / forPreview.getWidth();
                ccimagePreview.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, (int) (forPreview.getHeight() * koef)));
            } else {
                float koef = displayHeight * 1f / forPreview.getHeight();
                ccimagePreview.setLayoutParams(new FrameLayout.LayoutParams((int) (forPreview.getWidth() * koef), displayHeight));
            }
            ccimagePreview.setImageBitmap(forPreview);
            colorPickerButton.setVisibility(View.VISIBLE);

            // The photo preview places the save button at its own margin, since the picker button
            // is also shown.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewSave.getLayoutParams();
            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.save_button_position_for_image);
            previewSave.setLayoutParams(layoutParams);

            // Switches the controls from capture mode to preview mode.
            showPreview(false);
        }
    }

    /**
     * Shows the recorded clip looping, or falls back to the photo path when no clip file exists.
     */
    private void showSendVideoState() {
        if (isAdded()) {
            if (videoPath == null) {
                showSendImageState();
            } else {

                resultPath = videoPath;

                // The preview is sized from the encoded size, not the camera size: a 1080 px wide
                // portrait screen gives koef 2.25 and a 1080x1800 video view.
                int videoWidth = PREFFERED_WIDTH;
                int videoHeight = PREFFERED_HEIGHT;
                updateOrientationIfNeeded();
                int screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
                int screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

                if (screenHeight > screenWidth) {
                    float koef = screenWidth * 1f / videoWidth;
                    videoPreviewView.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int) (videoHeight * koef)));
                } else {
                    float koef = screenHeight * 1f / videoHeight;
                    videoPreviewView.setLayoutParams(new FrameLayout.LayoutParams((int) (videoWidth * koef), screenHeight));
                }
                // Puts the VideoView's surface above the camera SurfaceView so the clip shows over
                // the still-running preview.
                videoPreviewView.setZOrderOnTop(true);
                videoPreviewView.setZOrderMediaOverlay(true);
                videoPreviewView.setVisibility(View.VISIBLE);
                videoPreviewView.setVideoPath(videoPath);
                videoPreviewView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Looping is set once the player is prepared, so the clip repeats until
                        // the preview is closed.
                        mp.setLooping(true);
                    }
                });
                videoPreviewView.start();
                colorPickerButton.setVisibility(View.GONE);

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewSave.getLayoutParams();
                layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.save_button_position_for_video);
                previewSave.setLayoutParams(layoutParams);

                // The encoder is reset once the clip has been handed to the preview.
                mCircEncoder.reset();
                showPreview(true);
            }
        }
    }

    /**
     * Always applies the portrait layout while the fragment is attached.
     */
    private void updateOrientationIfNeeded() {
        if ((getActivity() != null) && isAdded()) {
            OrientationManager.ScreenOrientation orientation = OrientationManager.ScreenOrientation.PORTRAIT;
            updateOrientationUI(orientation);
        }
    }

    /**
     * In landscape the send button takes half the display width and the timer button sits to its
     * right near the bottom; in portrait the send button fills the width and the timer sits
     * bottom-right.
     */
    private void updateOrientationUI(OrientationManager.ScreenOrientation screenOrientation) {
        if (isAdded()) {
            int margin = (int) getResources().getDimension(R.dimen.custom_camera_left_right_margin);
            if (screenOrientation == OrientationManager.ScreenOrientation.LANDSCAPE
                    || screenOrientation == OrientationManager.ScreenOrientation.REVERSED_LANDSCAPE) {


                // Holds the full display width despite its name; each use halves it, so a 1920 px
                // display gives a 960 px send button and a timer left margin of 960 + 480 plus 12
                // dp.
                int halfScreen = getActivity().getWindowManager().getDefaultDisplay().getWidth();


                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sendButton.getLayoutParams();
                params.width = halfScreen / 2;
                sendButton.setLayoutParams(params);

                int verticalOffset = (int) (getResources().getDimension(R.dimen.custom_camera_send_button_margin) +
                        getResources().getDimension(R.dimen.custom_camera_button_height) / 2 -
                        getResources().getDimension(R.dimen.custom_camera_icons_height) / 2);


                changeButtonsLayoutParams(previewTime, halfScreen / 2 + halfScreen / 4 + ViewUtils.getPxFromDP(getActivity(), 12), 0,
                        ViewUtils.getPxFromDP(getActivity(), 16),
                        verticalOffset, Gravity.LEFT | Gravity.BOTTOM);

            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sendButton.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                sendButton.setLayoutParams(params);

                changeButtonsLayoutParams(previewTime, 0,
                        ViewUtils.getPxFromDP(getActivity(), 10),
                        0,
                        ViewUtils.getPxFromDP(getActivity(), 80),
                        Gravity.RIGHT | Gravity.BOTTOM);
            }
        }
    }

    /**
     * Toggles between the back and front ids, then rebuilds in order: encoder and EGL torn down,
     * camera reopened and configured, a new EglCore and display surface made current, and
     * initEncoder binding the new camera to a fresh texture.
     */
    private void switchCamera() {
        if (currentCameraId == getBackFacingCameraId()) {
            currentCameraId = getFrontFacingCameraId();
            startJolting(cameraSwitch, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cameraSwitch.setImageDrawable(getResources().getDrawable(R.drawable.camera_selfie_icon_2));
                }
            });
        } else {
            currentCameraId = getBackFacingCameraId();
            startJolting(cameraSwitch, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    cameraSwitch.setImageDrawable(getResources().getDrawable(R.drawable.camera_front_icon_2));
                }
            });
        }
        deinitEncoder();
        initCameraPreview();
        updateCameraView();

        mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
        mDisplaySurface = new WindowSurface(mEglCore, surfaceView.getHolder().getSurface(), false);
        mDisplaySurface.makeCurrent();

        initEncoder();
    }

    /**
     * Creates the temp video file off the main thread and sets recordingInProgress at once, so
     * frames reach the encoder right away, while the button fade-outs and progress ring appear
     * MEDIA_RECORD_START_DELAY_MS later.
     */
    private void startVideo() {
        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    File resultFile = ImageUtils.createVideoFile(getActivity(), TEMP_FILE_NAME);
                    videoPath = resultFile.getAbsolutePath();
                    // postDelayed moves the UI work from the background thread onto the view's
                    // main-thread queue.
                    cameraTakeProgress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startFadeOutAnim(cameraFlash);
                            startFadeOutAnim(cameraSwitch);
                            if (withBackButton) {
                                startFadeOutAnim(cameraBack);
                            }
                            if (withChatButton) {
                                startFadeOutAnim(cameraChat);
                            }
                            cameraTakeProgress.setProgress(0);
                            cameraTakeProgress.setVisibility(View.VISIBLE);
                            final long startVideoRecording = System.currentTimeMillis();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                float interval = System.currentTimeMillis() - startVideoRecording;
                                                // Progress is a percentage of MAX_VIDEO_DURATION_MS:
                                                // 2500 ms into recording gives 25.
                                                float progress = interval / (MAX_VIDEO_DURATION_MS * 1f) * 100;
                                                cameraTakeProgress.setProgress(progress);
                                            }
                                        });
                                    }
                                }
                            };
                            cameraTakeProgressTimer = new Timer();
                            // 1000f / 60 is truncated to a 16 ms period.
                            cameraTakeProgressTimer.scheduleAtFixedRate(timerTask, 0, (long) (1000f / 60));
                        }
                    }, MEDIA_RECORD_START_DELAY_MS);
                    recordingInProgress = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });
    }

    /**
     * Hides the ring and stops encoding; it does not save the clip.
     */
    private void stopVideo() {
        stopVideoProgress();
        recordingInProgress = false;
    }

    /**
     * Hides the ring and cancels its timer; purge drops the cancelled task, and errors are only
     * printed.
     */
    private void stopVideoProgress() {
        try {
            cameraTakeProgress.setVisibility(View.GONE);
            if (cameraTakeProgressTimer != null) {
                cameraTakeProgressTimer.cancel();
                cameraTakeProgressTimer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * preScale applies the mirror before postRotate, and createBitmap with filtering returns a new
     * bitmap of the transformed size.
     */
    private Bitmap rotateImage(Bitmap bitmap, int angle, boolean flipX) {
        Matrix flip = new Matrix();
        if (flipX)
            flip.preScale(-1f, 1f);
        flip.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, true);
    }


    /**
     * Any exception, including a null camera, is printed and ignored, so this can run in any
     * state.
     */
    private void cameraFlashOFF() {
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only torch mode is used, and only where the camera lists it; otherwise nothing changes.
     */
    private void cameraFlashON() {
        try {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            // Only when torch mode is supported
            if ((flashModes != null) && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                // Turn on the flash
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases any camera already held before opening currentCameraId; if opening fails the error
     * is printed and camera stays null.
     */
    private void initCameraPreview() {
        try {
            releaseCameraAndPreview();
            camera = Camera.open(currentCameraId);
            System.out.println("### camera new: " + camera);
        } catch (Exception e) {
            Log.e(getString(R.string.app_name), "failed to open Camera");
            e.printStackTrace();
        }
        startSavingLastFrame();
    }

    private void startSavingLastFrame() {
        if (camera != null) {
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                }
            });
        }
    }

    /**
     * Clears the preview callback and stops preview before release, then nulls the field so later
     * checks see no camera.
     */
    private void releaseCameraAndPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Opens the camera only if onStart has not already done so, then builds EGL on the new
     * surface; initEncoder needs that open camera to set its preview texture.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("### surfaceCreated with camera: " + camera);
        if (camera == null) {
            initCameraPreview();
            updateCameraView();
        }

        try {
            mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
            mDisplaySurface = new WindowSurface(mEglCore, holder.getSurface(), false);
            mDisplaySurface.makeCurrent();
            initEncoder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        System.out.println("### surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        System.out.println("### surfaceDestroyed");
        // The encoder is released here on the UI thread, and camera teardown runs off it. A frame
        // message arriving afterwards is skipped by the mEglCore check in drawFrame.
        deinitEncoder();
        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                stopCamera();
                return null;
            }
        });
    }

    private static final int ANIMATION_FRAME_RATE_MS = 1000 / 60;

    /**
     * Draws the camera texture with the selected shader program; replaced on each fling and
     * rebuilt in initEncoder.
     */
    private FullFrameRect mFullFrameBlit;

    /**
     * Holds recent encoded frames and writes them out on saveVideo; null between deinitEncoder and
     * the next initEncoder.
     */
    private CircularEncoder mCircEncoder;
    /**
     * Requested preview rate; chooseFixedPreviewFps takes it in thousandths, 25000, and its result
     * is divided back by 1000 for the encoder.
     */
    private static final int DESIRED_PREVIEW_FPS = 25;


    /**
     * Texture the camera preview writes into through mCameraTexture, drawn by mFullFrameBlit in
     * both passes.
     */
    private int mTextureId;
    private SurfaceTexture mCameraTexture;
    /**
     * Set before saveVideo and cleared on MSG_FILE_SAVE_COMPLETE; while true, drawFrame sends
     * nothing to the encoder.
     */
    private boolean mFileSaveInProgress;

    /**
     * Name passed to ImageUtils for both the photo and the video temp files.
     */
    private static final String TEMP_FILE_NAME = "temp";

    private int mFrameNum;

    private MainHandler mHandler;

    /**
     * Delay before the recording progress indicator is shown.
     */
    private static final int MEDIA_RECORD_START_DELAY_MS = 300;
    /**
     * Scales the progress ring, which reaches 100 at 10000 ms of recording.
     */
    private static final int MAX_VIDEO_DURATION_MS = 10000;

    /**
     * Side of the touch-focus box in the camera's -1000 to 1000 focus coordinate space.
     */
    private static final int FOCUS_AREA_SIZE = 300;

    // Encoded video frame size
    public static final int PREFFERED_WIDTH = 480;
    /**
     * Encoded frame size, also used for the video preview's aspect and the preview size search.
     */
    public static final int PREFFERED_HEIGHT = 800;

    /**
     * Non-null only between an EGL build and deinitEncoder; drawFrame uses it to detect shutdown.
     */
    private EglCore mEglCore;
    private SurfaceView surfaceView;
    private WindowSurface mDisplaySurface;
    /**
     * Window surface on the encoder's input, sharing mEglCore with the display surface so one
     * texture feeds both.
     */
    private WindowSurface mEncoderSurface;
    /**
     * Preview size chosen in updateCameraView.
     */
    private int cameraWidth;
    private int cameraHeight;
    private int minXDistance;

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Drawing happens on the handler's thread.
        mHandler.sendEmptyMessage(MainHandler.MSG_FRAME_AVAILABLE);
    }

    /**
     * Moves CircularEncoder callbacks and frame notifications onto the main thread; initEncoder
     * passes this handler to the encoder as its Callback.
     */
    private class MainHandler extends Handler implements CircularEncoder.Callback {
        public static final int MSG_BLINK_TEXT = 0;
        public static final int MSG_FRAME_AVAILABLE = 1;
        public static final int MSG_FILE_SAVE_COMPLETE = 2;
        public static final int MSG_BUFFER_STATUS = 3;

        // CircularEncoder.Callback
        public void fileSaveComplete(int status) {
            // The save status travels in arg1.
            sendMessage(obtainMessage(MSG_FILE_SAVE_COMPLETE, status, 0, null));
        }

        // CircularEncoder.Callback
        public void bufferStatus(long totalTimeMsec) {
            // The 64-bit value is split across arg1 (high 32 bits) and arg2 (low 32 bits), since a
            // Message carries only int args; 5000 ms gives arg1 0 and arg2 5000.
            sendMessage(obtainMessage(MSG_BUFFER_STATUS,
                    (int) (totalTimeMsec >> 32), (int) totalTimeMsec));
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            // Messages arriving after the fragment is detached are dropped, which also ends the
            // blink loop.
            if (CustomCameraFragment.this.getActivity() != null && CustomCameraFragment.this.isAdded()) {
                switch (what) {
                    case MSG_BLINK_TEXT: {
                        int delay = 200;
                        sendEmptyMessageDelayed(MSG_BLINK_TEXT, delay);
                        break;
                    }
                    case MSG_FRAME_AVAILABLE: {
                        drawFrame();
                        break;
                    }
                    case MSG_FILE_SAVE_COMPLETE: {
                        // The clip at videoPath is complete, so the preview can play it; clearing
                        // the flag afterwards lets later recordings feed the encoder again.
                        CustomCameraFragment.this.showSendVideoState();
                        CustomCameraFragment.this.mFileSaveInProgress = false;
                        break;
                    }
                    case MSG_BUFFER_STATUS: {
                        // Masking arg2 keeps a negative low half from sign-extending over the high
                        // bits when the two are joined.
                        long duration = (((long) msg.arg1) << 32) |
                                (((long) msg.arg2) & 0xffffffffL);
                        CustomCameraFragment.this.updateBufferStatus(duration);
                        break;
                    }
                    default:
                        throw new RuntimeException("Unknown message " + what);
                }
            } else {
                Log.d(TAG, "Got message for dead activity");
            }
        }
    }

    /**
     * Needs an EglCore current on the display surface and an open camera; it points the camera
     * preview at a new external texture, starts preview, and builds the encoder at the encoded
     * size with 1000000 and 60 as its bit rate and buffer span.
     */
    protected void initEncoder() {
        mFullFrameBlit = new FullFrameRect(
                new Texture2dProgram(getCurrentProgram()));

        mTextureId = mFullFrameBlit.createTextureObject();
        mCameraTexture = new SurfaceTexture(mTextureId);
        mCameraTexture.setOnFrameAvailableListener(this);
        Log.d(TAG, "starting camera preview");
        try {
            // A failure to attach the preview texture is rethrown unchecked, and surfaceCreated
            // and onResume catch it.
            camera.setPreviewTexture(mCameraTexture);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
        camera.startPreview();

        try {
            // The fixed rate comes back in thousandths: 24000 becomes 24 frames per second for the
            // encoder.
            int mCameraPreviewThousandFps = CameraUtils.chooseFixedPreviewFps(camera.getParameters(), DESIRED_PREVIEW_FPS * 1000);
            mCircEncoder = new CircularEncoder(PREFFERED_WIDTH, PREFFERED_HEIGHT, 1000000,
                    mCameraPreviewThousandFps / 1000, 60, mHandler);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }

        // Created last because it needs the encoder's input surface; marked recordable and sharing
        // mEglCore.
        mEncoderSurface = new WindowSurface(mEglCore, mCircEncoder.getInputSurface(), true);
    }


    /**
     * Sets display orientation, preview size and continuous focus where supported, then sizes the
     * SurfaceView to the display width at the preview's aspect; errors are printed and the
     * previous setup stays.
     */
    private void updateCameraView() {
        try {
            rotationDegrees = calcRotation();
            camera.setDisplayOrientation(rotationDegrees);

            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();

            final Camera.Size selected = findPrefferedCameraSize(sizes);


            params.setPreviewSize(selected.width, selected.height);
            if ((focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
            camera.startPreview();

            cameraWidth = selected.width;
            cameraHeight = selected.height;

            int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
            int displayHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

            final int width = displayWidth;

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Width and height are swapped because the preview size is landscape: an
                    // 800x480 preview on a 1080 px wide display gives 800 * 1080 / 480 = 1800 px
                    // of height.
                    surfaceView.setLayoutParams(new FrameLayout.LayoutParams(width, selected.width * width / selected.height));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Targets an area of 480 times a height scaled to the screen aspect: on 1080x1920, (int)(480 *
     * 1920 / 1080) = 853 and 853 * 480 = 409440; the first entry starts as the pick, and only
     * sizes with a 480 side can replace it, so 854x480 beats 800x480.
     */
    private Camera.Size findPrefferedCameraSize(List<Camera.Size> sizes) {
        int screensWidth = ViewUtils.getScreenWidth(getActivity());
        int optimum800size = (int) (PREFFERED_WIDTH * 1f * ViewUtils.getScreenHeight(getActivity()) / screensWidth) * PREFFERED_WIDTH;
        Camera.Size result = sizes.get(0);
        int delta = Math.abs(optimum800size - result.width * result.height);
        for (Camera.Size s : sizes) {
            if (s.width == PREFFERED_WIDTH || s.height == PREFFERED_WIDTH) {
                int currentDelta = Math.abs(optimum800size - s.width * s.height);
                if (delta > currentDelta) {
                    result = s;
                    delta = currentDelta;
                }
            }
        }
        Log.d(TAG, "### result size: " + result.width + " " + result.height);
        return result;
    }

    /**
     * Turns display rotation and sensor orientation into the preview's display orientation: a back
     * camera at 90 with rotation 0 gives 90, and a front camera at 270 gives (360 - 270) % 360 =
     * 90 after the mirror step.
     */
    private int calcRotation() {
        android.hardware.Camera.CameraInfo info =
                new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(currentCameraId, info);
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        int result;
        if (currentCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Resumes a visible clip preview; otherwise, on any start after the first, reopens the camera
     * released by onStop, leaving the first open to surfaceCreated.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (videoPreviewView.getVisibility() == View.VISIBLE) {
            videoPreviewView.start();
        } else if (initialLoadingCompleted) {
            initCameraPreview();
            updateCameraView();
        }

        initialLoadingCompleted = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds what onPause released, only when the camera is open and the surface is still
        // valid; if the surface was destroyed, surfaceCreated does the rebuild instead.
        if (mEglCore == null && camera != null && surfaceView.getHolder().getSurface().isValid()) {
            try {
                mEglCore = new EglCore(null, EglCore.FLAG_RECORDABLE);
                mDisplaySurface = new WindowSurface(mEglCore, surfaceView.getHolder().getSurface(), false);
                mDisplaySurface.makeCurrent();
                initEncoder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the EGL and encoder objects on each pause; the camera itself is released in
        // onStop.
        deinitEncoder();
    }

    /**
     * Releases in dependency order, encoder, texture, display surface and program first and the
     * EGL core last; each field is nulled so a second call does nothing and drawFrame sees
     * mEglCore null.
     */
    protected void deinitEncoder() {
        if (mCircEncoder != null) {
            mCircEncoder.reset();
            mCircEncoder.shutdown();
            mCircEncoder = null;
        }
        if (mCameraTexture != null) {
            mCameraTexture.release();
            mCameraTexture = null;
        }
        if (mDisplaySurface != null) {
            mDisplaySurface.release();
            mDisplaySurface = null;
        }
        if (mFullFrameBlit != null) {
            mFullFrameBlit.release(false);
            mFullFrameBlit = null;
        }
        if (mEglCore != null) {
            mEglCore.release();
            mEglCore = null;
        }
    }

    /**
     * Releases the camera so the next onStart has to reopen it.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopCamera();
    }

    /**
     * Turns the torch off before release when flash is set; any error is printed.
     */
    private void stopCamera() {
        try {
            if (camera != null) {
                if (flash) {
                    cameraFlashOFF();
                }

                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                System.out.println("### camera is released");
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private int getBackFacingCameraId() {
        return getFacingCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private int getFrontFacingCameraId() {
        return getFacingCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Returns the index of the first camera with the given facing, or -1 when none matches or
     * there are no cameras.
     */
    private int getFacingCameraId(int facing) {
        int cameraId = -1;
        // Search for the first camera with the given facing
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        return cameraId;
    }


    /**
     * Leaves preview mode, reapplies the torch to match flash, and resets the preview callback on
     * the camera.
     */
    public void onBackPressed() {
        hidePreview();
        refreshFlash();
        startSavingLastFrame();
    }

    /**
     * Hides the capture controls, shows the preview controls and resets the drawing colour to
     * opaque red with no button tint.
     */
    private void showPreview(boolean hideSurface) {
        cameraFlash.clearAnimation();
        cameraSwitch.clearAnimation();
        cameraBack.clearAnimation();

        cameraFlash.setVisibility(View.GONE);
        cameraSwitch.setVisibility(View.GONE);
        cameraBack.setVisibility(View.GONE);
        cameraChat.setVisibility(View.GONE);
        cameraTake.setVisibility(View.GONE);

        previewClose.setVisibility(View.VISIBLE);
        previewSave.setVisibility(View.VISIBLE);
        previewTime.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);

        int defaultColor = 0xFFFF0000;
        drawView.setColor(defaultColor);
        colorPickerView.setCurrentColor(defaultColor);
        colorPickerButton.setColorFilter(null);
    }

    /**
     * Overwrites gravity and all four margins at once, so a caller must pass every value it wants
     * kept.
     */
    private void changeButtonsLayoutParams(View view, int leftMargin, int rightMargin, int topMargin, int bottomMargin, int gravity) {
        FrameLayout.LayoutParams layoutParams;
        layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = gravity;
        layoutParams.leftMargin = leftMargin;
        layoutParams.rightMargin = rightMargin;
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = bottomMargin;
        view.setLayoutParams(layoutParams);
    }

    /**
     * Returns to capture mode: stops the clip and ring, restores portrait if landscape was
     * requested, shows the surface with zoom reset if it had been hidden, and clears the strokes.
     */
    private void hidePreview() {
        stopVideoProgress();
        videoPreviewView.setOnPreparedListener(null);
        videoPreviewView.stopPlayback();
        if (getActivity() != null && (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            startRotate(cameraFlash, calcRotationAngle(OrientationManager.ScreenOrientation.PORTRAIT), calcRotationAngle(OrientationManager.ScreenOrientation.PORTRAIT));
            startRotate(cameraSwitch, calcRotationAngle(OrientationManager.ScreenOrientation.PORTRAIT), calcRotationAngle(OrientationManager.ScreenOrientation.PORTRAIT));
        }
        if (surfaceView.getVisibility() == View.GONE) {
            surfaceView.setVisibility(View.VISIBLE);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(0);
            camera.setParameters(parameters);
        }
        if (videoPreviewView.getVisibility() == View.VISIBLE) {
            videoPreviewView.setVisibility(View.GONE);
        }

        cameraFlash.setVisibility(View.VISIBLE);
        cameraSwitch.setVisibility(View.VISIBLE);
        if (withBackButton) {
            cameraBack.setVisibility(View.VISIBLE);
        }
        if (withChatButton) {
            cameraChat.setVisibility(View.VISIBLE);
        }
        cameraTake.setVisibility(View.VISIBLE);
        cameraInnerRedCircle.setVisibility(View.GONE);

        ccimagePreview.setVisibility(View.GONE);
        videoPreviewView.setVisibility(View.GONE);
        previewClose.setVisibility(View.GONE);
        previewSave.setVisibility(View.GONE);
        previewTime.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        drawView.clear();
        drawView.setVisibility(View.GONE);

        colorPickerButton.setVisibility(View.GONE);
        colorPickerView.setVisibility(View.GONE);
        colorPickerUndoButton.setVisibility(View.GONE);
    }

    /**
     * Switches to auto focus with one weight-1000 area around the touch; once the focus pass ends,
     * autoFocus puts the camera back on continuous focus.
     */
    private void focusOnTouch(MotionEvent event) {
        if (camera != null) {

            try {
                camera.cancelAutoFocus();
                Rect focusRect = calculateFocusArea(event.getX(), event.getY());

                Camera.Parameters params = camera.getParameters();
                final List<String> focusModes = params.getSupportedFocusModes();
                if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(params.getFocusMode())
                        && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }

                if (params.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> mylist = new ArrayList<Camera.Area>();
                    mylist.add(new Camera.Area(focusRect, 1000));
                    params.setFocusAreas(mylist);
                }
                camera.cancelAutoFocus();
                camera.setParameters(params);
                camera.startPreview();
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        autoFocus(camera, focusModes);
                    }

                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores continuous focus and clears the focus areas unless continuous focus is already set;
     * errors are printed.
     */
    protected void autoFocus(Camera camera, final List<String> focusModes) {
        try {
            final Camera.Parameters params = camera.getParameters();
            if (!Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(params.getFocusMode())) {
                Camera.Parameters parameters = camera.getParameters();
                if ((focusModes != null) && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                if (parameters.getMaxNumFocusAreas() > 0) {
                    parameters.setFocusAreas(null);
                }
                camera.setParameters(parameters);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps view coordinates into the camera's -1000 to 1000 space: x 540 in a 1080 px view maps to
     * 0, so the box spans -150 to 150.
     */
    private Rect calculateFocusArea(float x, float y) {
        int left = clamp(Float.valueOf((x / surfaceView.getWidth()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        int top = clamp(Float.valueOf((y / surfaceView.getHeight()) * 2000 - 1000).intValue(), FOCUS_AREA_SIZE);
        return new Rect(left, top, left + FOCUS_AREA_SIZE, top + FOCUS_AREA_SIZE);
    }

    /**
     * Returns the left or top edge of a box centred on the coordinate. When |v| + 150 would pass
     * 1000, the edge is pinned to 700 or -1000.
     */
    private int clamp(int touchCoordinateInCameraReper, int focusAreaSize) {
        int result;
        // 900 gives 700 and -900 gives -1000, so the box stays inside -1000 to 1000.
        if (Math.abs(touchCoordinateInCameraReper) + focusAreaSize / 2 > 1000) {
            if (touchCoordinateInCameraReper > 0) {
                result = 1000 - focusAreaSize;
            } else {
                result = -1000;
            }
        } else {
            result = touchCoordinateInCameraReper - focusAreaSize / 2;
        }
        return result;
    }

    @Override
    public String getScreenName() {
        return "Custom Camera View Fragment";
    }

    /**
     * Implemented by a host that embeds the camera in a chat; registered through addChatButton and
     * used only when withChatButton is set.
     */
    public interface OnChatActionsCallback {
        void onChatButtonClicked();

        void onSendButtonClicked(String path, boolean drawing, int disappearingTimeSeconds);
    }

}
