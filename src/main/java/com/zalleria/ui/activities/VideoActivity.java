/*
 * Plays a chat video full screen, growing its thumbnail from the bounds passed in the intent and
 * shrinking it back to them on exit. onCreate places the thumbnail at those bounds and posts the
 * enter animation. After DEFAULT_ANIM_DURATION, initPlayer creates an ExoPlayer and either plays
 * the file at videoPath or first downloads it through DownloadVideoTask. onBackPressed lets the
 * exit animation run once; that animation releases the player, sets the result and finishes. For
 * disappearing messages, a one-second countdown starts when playback first becomes ready, and its
 * remaining value is returned as the activity result.
 */
package com.zalleria.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.tasks.DownloadVideoTask;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.BaseProximityActivity;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.ImageUtils;
import com.transitionseverywhere.ChangeBounds;
import com.transitionseverywhere.TransitionManager;

import java.io.File;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends BaseProximityActivity {

    public static final String EXTRA_IMAGE_PATH = "image_path";

    /**
     * Bounds of the thumbnail in the calling screen, used as the start of the enter animation and
     * the end of the exit animation; missing extras give 0.
     */
    public static final String EXTRA_IMAGE_WIDTH = "image_width";
    public static final String EXTRA_IMAGE_HEIGHT = "image_height";
    public static final String EXTRA_IMAGE_X = "image_x";
    public static final String EXTRA_IMAGE_Y = "image_y";

    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_VIDEO_URL = "video_url";

    /**
     * Message id passed to the download task and addDisappearingRow, and returned in the result.
     */
    public static final String EXTRA_XMPP_ID = "xmpp_id";

    /**
     * STARTING is an intent extra in seconds, where -1 (absent) means no countdown; REMAINING is
     * the result extra carrying the seconds left.
     */
    public static final String STARTING_DISAPPEARING_TIMER = "starting_timer";
    public static final String REMAINING_DISAPPEARING_TIMER = "remaining_timer";

    /**
     * Milliseconds shared by the bounds transitions, the background fades and the delay before
     * initPlayer.
     */
    public static final int DEFAULT_ANIM_DURATION = 250;

    private String thumbPath;
    private String videoPath;
    private String videoURL;
    private String xmppID;

    private int initialWidth;
    private int initialHeight;
    private int initialX;
    private int initialY;

    private ViewGroup root;
    private ImageView videoPreview;
    private SimpleExoPlayerView videoView;
    private View videoCircle;
    private ProgressBar videoProgressBar;
    private ImageView videoCancel;
    private ColorDrawable background;
    private SimpleExoPlayer player;

    private DownloadVideoTask downloadVideoTask;

    /**
     * Recorded by updateResumePosition when onStop releases the player; playCachedVideo seeks to
     * them when both pass its checks.
     */
    private int resumeWindow;
    private long resumePosition;

    /**
     * Countdown length from the intent; the current value stays -1 until startTimerBeforeAutohide
     * runs, then holds the seconds left.
     */
    private int originalDisappearingTimerValue;
    private int currentDisappearingTimerValue = -1;
    /**
     * Kept so finish() can cancel the countdown.
     */
    private Timer disappearingTimer;

    /**
     * Makes the exit animation run at most once, however many paths (cancel, end, error, timer,
     * back key) call onBackPressed.
     */
    private boolean backPressed = false;
    /**
     * Set when playback reaches the end, forcing a remaining time of 0 in the result.
     */
    private boolean shouldDeleteRow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the window animation so only the custom thumbnail transition is seen; finish()
        // does the same on exit.
        overridePendingTransition(0, 0);
        setContentView(R.layout.video);

        thumbPath = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        videoURL = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        xmppID = getIntent().getStringExtra(EXTRA_XMPP_ID);

        videoPreview = (ImageView) findViewById(R.id.video_preview);
        Bitmap bitmap = ImageUtils.loadFromUri(Uri.parse("file://" + thumbPath));
        videoPreview.setImageBitmap(bitmap);

        initialX = getIntent().getIntExtra(EXTRA_IMAGE_X, 0);
        initialY = getIntent().getIntExtra(EXTRA_IMAGE_Y, 0);
        initialWidth = getIntent().getIntExtra(EXTRA_IMAGE_WIDTH, 0);
        initialHeight = getIntent().getIntExtra(EXTRA_IMAGE_HEIGHT, 0);

        // The preview starts with the caller's size and position, so the enter transition grows
        // from there.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(initialWidth, initialHeight);
        layoutParams.leftMargin = initialX;
        layoutParams.topMargin = initialY;
        videoPreview.setLayoutParams(layoutParams);

        videoView = (SimpleExoPlayerView) findViewById(R.id.video_view);
        videoCircle = findViewById(R.id.video_circle);
        videoProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);
        videoCancel = (ImageView) findViewById(R.id.video_cancel);

        originalDisappearingTimerValue = getIntent().getIntExtra(STARTING_DISAPPEARING_TIMER, -1);

        videoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops a running download before the exit animation starts.
                if(downloadVideoTask != null){
                    downloadVideoTask.stop();
                    downloadVideoTask = null;
                }

                onBackPressed();
            }
        });

        root = (ViewGroup) findViewById(R.id.root);
        // Posted so it runs after the first layout; ChangeBounds then animates the preview from
        // its initial bounds to the new params below.
        root.post(new Runnable() {
            @Override
            public void run() {
                background = new ColorDrawable(Color.BLACK);
                root.setBackgroundDrawable(background);
                TransitionManager.beginDelayedTransition(root, new ChangeBounds().setDuration(DEFAULT_ANIM_DURATION));

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoPreview.getLayoutParams();
                // Full display width, parent height, centered and center-cropped.
                params.width = ViewUtils.getDisplaySize(VideoActivity.this).x;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.leftMargin = 0;
                params.topMargin = 0;
                params.gravity = Gravity.CENTER;
                videoPreview.setLayoutParams(params);
                videoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The black background fades in from transparent over the same duration as the
                // bounds change.
                ObjectAnimator bgAnim = ObjectAnimator.ofInt(background, "alpha", 0, 255);
                bgAnim.setDuration(DEFAULT_ANIM_DURATION);
                bgAnim.start();

                // Once the enter animation is over, a plain black background replaces the drawable
                // and the player is created, so the player does not exist during the enter
                // animation.
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        root.setBackgroundColor(Color.BLACK);

                        initPlayer();
                    }
                }, DEFAULT_ANIM_DURATION);
            }
        });
    }

    /**
     * Creates a player only while the field is null, so it runs on the first call and after
     * releasePlayer. It then shows the spinner and plays from the local file or starts a download.
     * It is called after the enter animation and from each onStart except the first.
     */
    private void initPlayer(){
        if (player == null) {
            // 1. Create a default TrackSelector
            TrackSelection.Factory videoTrackSelectionFactory = new FixedTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            LoadControl loadControl = new DefaultLoadControl();

            // 2. Create the player
            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
            // Playback starts as soon as the source is prepared.
            player.setPlayWhenReady(true);
            player.addListener(new ExoPlayer.EventListener() {

                // Makes only the first READY state hide the preview, start the countdown and fade
                // out the controls; later READY states after buffering change nothing.
                boolean playbackStarted = false;

                @Override
                public void onTimelineChanged(Timeline timeline, Object o) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

                }

                @Override
                public void onLoadingChanged(boolean b) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    System.out.println("##### onPlayerStateChanged: " + playbackState + " playWhenReady: " + playWhenReady);
                    if (playbackState == ExoPlayer.STATE_READY && !playbackStarted) {
                        videoPreview.setVisibility(View.GONE);

                        // Starts only for disappearing messages and only once; the +1 covers the
                        // first tick's decrement. Example: 5 becomes 6, ticks at 1s..6s leave
                        // 5..0, and the exit starts about 6 seconds after playback.
                        if(originalDisappearingTimerValue > 0 && currentDisappearingTimerValue == -1){
                            startTimerBeforeAutohide(originalDisappearingTimerValue + 1);
                        }

                        AnimationHelper.startFadeOutAnim(videoCircle);
                        AnimationHelper.startFadeOutAnim(videoProgressBar);
                        AnimationHelper.startFadeOutAnim(videoCancel);

                        playbackStarted = true;
                    } else if (playbackState == ExoPlayer.STATE_ENDED){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!isFinishing()){
                                    shouldDeleteRow = true;
                                    onBackPressed();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    System.out.println("##### error: " + e);

                    videoCircle.setVisibility(View.GONE);
                    videoProgressBar.setVisibility(View.GONE);
                    videoCancel.setVisibility(View.GONE);

                    // On error the spinner and cancel button are hidden, the player is released
                    // and the error text is shown as a toast.
                    player.release();
                    Toast.makeText(VideoActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onPositionDiscontinuity() {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                }
            });
            videoView.setPlayer(player);
            videoView.hideController();

            // The preview stays visible until the first READY state hides it.
            videoPreview.setVisibility(View.VISIBLE);
        }

        videoProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        AnimationHelper.startFadeInAnim(videoCircle);
        AnimationHelper.startFadeInAnim(videoProgressBar);
        AnimationHelper.startFadeInAnim(videoCancel);

        // Cached means the file at videoPath exists and is non-empty; see isVideoCached.
        if(isVideoCached()){
            playCachedVideo();
        } else {
            downloadVideo();
        }
    }

    private void downloadVideo(){
        videoProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        AnimationHelper.startFadeInAnim(videoCircle);
        AnimationHelper.startFadeInAnim(videoProgressBar);
        AnimationHelper.startFadeInAnim(videoCancel);

        // This full URL is only logged; the download uses the bucket-relative key below.
        String videoUrl = "https://s3.amazonaws.com" + videoURL;
        Log.d(TAG, "videoUrl: " + videoUrl);

        String bucket = getResources().getString(R.string.aws_bucket);
        // Example: with aws_bucket "b", a videoURL of "/b/clip.mp4" gives the key "clip.mp4".
        String itemKey = videoURL.replace("/" + bucket + "/", "");

        // At most one download task exists; a call while one runs only repeats the spinner
        // fade-in.
        if(downloadVideoTask == null){
            downloadVideoTask = new DownloadVideoTask(VideoActivity.this, xmppID, itemKey, videoPath);
            downloadVideoTask.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    Log.d(TAG, "DOWNLOAD onStateChanged: " + state);
                    // On completion the task is cleared, the spinner is hidden and the downloaded
                    // file is played.
                    if (state == TransferState.COMPLETED) {
                        Log.d(TAG, "DOWNLOAD COMPLETED");

                        downloadVideoTask = null;

                        videoCircle.setVisibility(View.GONE);
                        videoProgressBar.setVisibility(View.GONE);
                        videoCancel.setVisibility(View.GONE);

                        playCachedVideo();
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    Log.d(TAG, "DOWNLOAD onProgressChanged: " + bytesCurrent + " of " + bytesTotal);
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.d(TAG, "DOWNLOAD onError");
                    ex.printStackTrace();

                    downloadVideoTask.stop();
                    downloadVideoTask = null;

                    // The partial file is deleted so isVideoCached does not later treat it as a
                    // complete video.
                    new File(videoPath).delete();

                    onBackPressed();
                }
            });
            // Runs on the thread pool, not the default serial executor, so it does not wait behind
            // other AsyncTasks.
            downloadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Does nothing while the player is null. Sizes the player view from the preview's current
     * params (full width, parent height after the enter animation) and plays the local file at
     * videoPath.
     */
    private void playCachedVideo(){
        if(player != null){
            videoView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(videoPreview.getLayoutParams().width, videoPreview.getLayoutParams().height);
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            layoutParams.gravity = Gravity.CENTER;
            videoView.setLayoutParams(layoutParams);

            Log.d(TAG, "videoPath: " + videoPath);

            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "com.zalleria"));
            // Produces Extractor instances for parsing the media data.
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // This is the MediaSource representing the media to be played.

            String videoPathForPlayback =  videoPath;
            MediaSource videoSource = new ExtractorMediaSource(Uri.parse(videoPathForPlayback), dataSourceFactory, extractorsFactory, null, null);

            // The resume point counts as set only when the window is not INDEX_UNSET and the
            // position is not -1.
            boolean areResuming = resumeWindow != C.INDEX_UNSET && resumePosition != -1L;
            if (areResuming) {
                player.seekTo(resumeWindow, resumePosition);
            }

            // resetPosition is false when resuming, so the seek above is kept; resetState is
            // false.
            player.prepare(videoSource, !areResuming, false);
        }
    }

    @Override
    public void onBackPressed() {
        if(!backPressed){
            backPressed = true;

            runExitAnimation();
        }
    }

    /**
     * Runs in posted steps so each layout change lands in its own frame. First it hides the
     * spinner and shows the preview. Next it releases the player and collapses the video view to
     * 0x0. Then it hides the view, fades the background out and animates the preview back to its
     * initial bounds. When the fade ends, it sets the result and finishes.
     */
    public void runExitAnimation() {
        videoCircle.setVisibility(View.GONE);
        videoProgressBar.setVisibility(View.GONE);
        videoCancel.setVisibility(View.GONE);

        videoPreview.setVisibility(View.VISIBLE);

        root.post(new Runnable() {
            @Override
            public void run() {
                if(videoView != null){
                    // the player is created only after the enter animation, so it may not exist yet
                    if(player != null){
                        player.release();
                    }
                    videoView.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
                }

                root.post(new Runnable() {
                    @Override
                    public void run() {
                        if(videoView != null){
                            videoView.setVisibility(View.GONE);
                        }

                        // With one value, the animator goes from the drawable's current alpha to
                        // 0.
                        ObjectAnimator bgAnim = ObjectAnimator.ofInt(background, "alpha", 0);
                        bgAnim.setDuration(DEFAULT_ANIM_DURATION);
                        bgAnim.start();
                        bgAnim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A result is set only if the countdown ran: 0 when playback
                                // ended, otherwise the seconds left.
                                if(originalDisappearingTimerValue > 0 && currentDisappearingTimerValue != -1){
                                    Intent data = new Intent();
                                    data.putExtra(REMAINING_DISAPPEARING_TIMER, shouldDeleteRow ? 0 : currentDisappearingTimerValue);
                                    data.putExtra(EXTRA_XMPP_ID, xmppID);

                                    setResult(RESULT_OK, data);
                                }

                                finish();
                            }
                        });

                        TransitionManager.beginDelayedTransition(root, new ChangeBounds().setDuration(DEFAULT_ANIM_DURATION));

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoPreview.getLayoutParams();
                        params.width = initialWidth;
                        params.height = initialHeight;
                        params.leftMargin = initialX;
                        params.topMargin = initialY;
                        // Gravity goes back to left|top so the margins place the preview at the
                        // original x and y.
                        params.gravity = Gravity.LEFT | Gravity.TOP;
                        videoPreview.setLayoutParams(params);
                    }
                });
            }
        });
    }

    public boolean isVideoCached(){
        boolean result = false;
        if(videoPath != null){
            File file = new File(videoPath);
            if(file.exists() && file.length() > 0){
                result = true;
            }
        }

        return result;
    }

    /**
     * Records the position first, then nulls the field so the next initPlayer builds a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            updateResumePosition();
            player.release();
            player = null;
        }
    }

    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        // Non-seekable windows store TIME_UNSET instead of a position; negative positions are
        // clamped to 0.
        resumePosition = player.isCurrentWindowSeekable() ? Math.max(0, player.getCurrentPosition())
                : C.TIME_UNSET;
    }

    private void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * The first onStart is skipped because onCreate already schedules initPlayer after the enter
     * animation; later onStart calls recreate the player released in onStop.
     */
    private boolean firstOnStart = true;

    @Override
    public void onStart() {
        super.onStart();

        // Registers the current chat fragment's screenshot watcher as an observer of external
        // images, using its isRegistered flag to avoid a second registration.
        if(getChatViewStateManager().getCurrentFragment() != null &&
                getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null){
            if(!getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().isRegistered()){
                getContentResolver().registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                        getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());

                getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(true);
            }
        }

        if(!firstOnStart){
            initPlayer();
        } else {
            firstOnStart = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The watcher is unregistered only when the app has left the foreground.
        if(!MyInfo.isInForeground()){
            if(getChatViewStateManager().getCurrentFragment() != null &&
                    getChatViewStateManager().getCurrentFragment().getScreenshotWatcher() != null){
                getContentResolver().unregisterContentObserver(
                        getChatViewStateManager().getCurrentFragment().getScreenshotWatcher());

                getChatViewStateManager().getCurrentFragment().getScreenshotWatcher().setIsRegistered(false);
            }
        }

        // A running countdown closes the video when the app goes to the background.
        if(originalDisappearingTimerValue > 0 && currentDisappearingTimerValue != -1){
            if(!MyInfo.isInForeground()){
                finish();
            }
        }

        // The player is released on every stop, with its position saved for the next onStart.
        releasePlayer();
    }

    @Override
    protected void startTimerBeforeAutohide(int explodingTime) {
        ChatViewActivity.addDisappearingRow(xmppID);

        currentDisappearingTimerValue = explodingTime;

        final Timer timeoutTimer = new Timer();
        disappearingTimer = timeoutTimer;

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Decremented on the UI thread, where the exit animation also reads it.
                        currentDisappearingTimerValue--;

                        // Reaching 0 stops the timer and starts the exit unless the activity is
                        // already finishing.
                        if(currentDisappearingTimerValue <= 0){
                            timeoutTimer.cancel();

                            if(!isFinishing()){
                                onBackPressed();
                            }
                        }
                    }
                });
            }
        };
        // First tick one second from now, then one every 1000 ms.
        timeoutTimer.scheduleAtFixedRate(timerTask, new Date(System.currentTimeMillis() + 1000), 1000);
    }

    @Override
    public String getScreenName() {
        return "Video View";
    }

    @Override
    public void finish() {
        // Cancelled here so no tick fires after finishing; the window animation is again turned
        // off.
        if(disappearingTimer != null){
            disappearingTimer.cancel();
        }
        super.finish();
        overridePendingTransition(0, 0);
    }
}
