/*
 * Records the camera as a live HLS broadcast and plays back live-video chat messages, switching
 * one screen between a recording mode and a playback mode. For recording, a Broadcaster is built
 * in onCreate and bound to the GLCameraEncoderView preview in onCreateView. The start button
 * fetches upload credentials and starts recording on a background thread, and the broadcaster's
 * callbacks save the chat message, upload a GIF preview and send live-status actions. Text typed
 * over the preview is logged as timed JSON edit records into a list the broadcaster also holds;
 * during playback, records read from the HLS manifest are replayed against the player position.
 * Playback builds an ExoPlayer over a local or network HLS source and works through a list of rows
 * one after another. onStop shuts the recorder down on a background thread, and a later onStart
 * rebuilds the broadcaster and surface view, at once or after that shutdown completes.
 */
package com.zalleria.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.makeramen.roundedimageview.RoundedImageView;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.tasks.UploadGIFTask;
import com.zalleria.ui.OrientationManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.UploadImageHelper;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.ui.widget.ColorPickerView;
import com.zalleria.ui.widget.DrawView;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.MessageSender;
import com.zalleria.utils.PreferenceUtils;

import io.lanbevio.sdk.FileUtils;
import io.lanbevio.sdk.api.json.Stream;
import io.lanbevio.sdk.api.s3.S3BroadcastManager;
import io.lanbevio.sdk.av.BroadcastListener;
import io.lanbevio.sdk.av.Broadcaster;
import io.lanbevio.sdk.av.EglSurfaceBase;
import io.lanbevio.sdk.av.Muxer;
import io.lanbevio.sdk.av.SessionConfig;
import io.lanbevio.sdk.av.Texture2dProgram;
import io.lanbevio.sdk.exception.LanbevioException;
import io.lanbevio.sdk.view.GLCameraEncoderView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import lombok.SneakyThrows;
import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SurfaceHolder.Callback methods here only log. The camera preview reaches the screen through
 * Broadcaster.setPreviewDisplay on the GLCameraEncoderView, not through these callbacks.
 */
public class LiveVideoCameraFragment extends BaseProximityFragment implements SurfaceHolder.Callback {

    /**
     * Argument key read in onCreateView. A value other than -1 overrides the preview surface's
     * layout height in pixels; an absent key or -1 keeps the height from the layout.
     */
    public static final String CUSTOM_HEIGHT = "CUSTOM_HEIGHT";
    public static final String CONTACT_ID = "CONTACT_ID";

    /**
     * Keys of one text-overlay edit record: start of the replaced range, number of characters
     * replaced, replacement text, and seconds since the video started. Typing "l" at index 3 at
     * 1.27 s gives {rangeLoc:3, rangeLen:0, text:"l", timeOffset:"1.27"}. onTextChanged and
     * startVideo write these records, and editTextChangesUpdateRunnable reads them back.
     */
    public static final String EDIT_TEXT_CHANGE_RANGE_LOCATION = "rangeLoc";
    public static final String EDIT_TEXT_CHANGE_RANGE_LENGTH = "rangeLen";
    public static final String EDIT_TEXT_CHANGE_TEXT = "text";
    public static final String EDIT_TEXT_CHANGE_TIME_OFFSET = "timeOffset";
    /**
     * Marker looked for inside HLS date-range lines of a played manifest. The text after it
     * carries a Base64 string of a JSON array of edit records.
     */
    private static final String CUSTOM_TAG_X_TEXT_OVERLAY = "X-TEXT-OVERLAY";

    private ViewGroup root;

    private LinearLayout watchersRoot;
    private TextView watchersTitle;
    private LinearLayout watchersContainer;
    private LinearLayout titlesRoot;
    private TextView mainTitle;
    private TextView subTitle;
    private ImageView textButton;
    private ImageView colorPickerButton;
    private ImageView colorPickerUndoButton;
    /**
     * Editable while recording. In playback mode it becomes read-only and only shows the text
     * rebuilt from replayed edit records.
     */
    private EmojiconEditTextWithAutoCompleteButWithoutSpellCheck editTextOverlay;
    /**
     * The same list instance is handed to the broadcaster in setupBroadcaster, so records added
     * here by the text watcher or by startVideo become visible to the recorder without any further
     * call.
     */
    private ArrayList<JSONObject> editTextSelfChangesContainer;
    private ColorPickerView colorPickerView;
    private ImageView cameraSwitch;
    private DrawView drawView;
    private ChatViewActivity chatViewActivity;

    private SimpleExoPlayerView videoView;
    private ImageView previewClose;
    private ImageView fastForward;
    private ImageView play;
    private ProgressBar videoProgressBar;
    private ProgressBar timebar;
    private ImageView videoPreview;
    private View liveVideoStartButtonCircularView;
    private TextView liveVideoStartButtonText;
    private ImageView liveVideoCheckmark;

    private GLCameraEncoderView surfaceView;
    /**
     * Stays null if the very first Broadcaster construction throws IOException. reSetupBroadcaster
     * replaces it with a fresh instance after each restart.
     */
    private Broadcaster recorder;

    /**
     * At most one player is in use at a time: playLiveVideo releases the previous one before
     * creating the next.
     */
    private SimpleExoPlayer player;
    /**
     * Static, so one HTTP disk cache is shared by every instance of this fragment. It is created
     * on the first network playback, and its size is fixed at that moment.
     */
    private static Cache liveVideoHttpCache;
    /**
     * Animates the timebar's progress from the current fraction of the video (scaled to 0..1000)
     * up to 1000.
     */
    private ObjectAnimator timebarAnimator;
    /**
     * Row currently being played. It is null in recording mode, and the watched and live-status
     * methods key on it.
     */
    private ChatHistoryRow playingRow;

    /**
     * UUID of the recording session, set when the first frame is saved. It identifies the chat row
     * used for status actions and for the GIF preview upload.
     */
    private String lastXMPPID;
    /**
     * Records which GIF files were already uploaded, so that a second trigger for the same file
     * starts no second upload.
     */
    private HashSet<Uri> uploadedGIFUris;
    private Uri lastGIFUri;

    private ImageView rewind;
    /**
     * Edit records taken from the manifest during playback, with nextEditTextChangesIndex pointing
     * at the first record not yet applied.
     */
    private JSONArray editTextPlaybackChanges;
    private int nextEditTextChangesIndex;
    private long startPlayback;
    /**
     * Keeps sendWatchedMessageIfNeeded from sending more than once for a single playLiveVideo
     * call.
     */
    private boolean watchedAlreadySent;

    /**
     * Returning false from isSuggestionsEnabled turns off the TextView suggestion pop-up for this
     * overlay field. The emoji support of the base class is kept.
     */
    public static class EmojiconEditTextWithAutoCompleteButWithoutSpellCheck extends EmojiconEditText {
        public EmojiconEditTextWithAutoCompleteButWithoutSpellCheck(Context context) {
            super(context);
        }

        public EmojiconEditTextWithAutoCompleteButWithoutSpellCheck(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EmojiconEditTextWithAutoCompleteButWithoutSpellCheck(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean isSuggestionsEnabled() {
            return false;
        }
    }

    /**
     * The session resolution is 480x640. findPreferredCameraSize only considers camera sizes that
     * have 480 on one side.
     */
    public static final int PREFERRED_WIDTH = 480;
    public static final int PREFERRED_HEIGHT = 640;

    /**
     * Index of the current camera filter, kept in 0..5 by getNextProgram and getPrevProgram.
     */
    private int currentProgramType = 0;

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * the fragment. The overlay runnable below runs on that thread.
     */
    private Handler editTextChangesHandler = new Handler();
    /**
     * Polls every EDIT_TEXT_CHANGES_REFRESH_DELAY ms. Once the player is READY and records exist,
     * it applies each record whose time offset is at or before the player position. With records
     * at 0.0, 1.5 and 2.5 s and a position of 2300 ms, the first two are applied and the index
     * stops at 2. Polling continues while the player is not ready or no records exist yet. It
     * stops for good when every record is applied, on a JSON error, or when player is null.
     */
    Runnable editTextChangesUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                boolean continueUpdating = true;
                if (player.getPlaybackState() == ExoPlayer.STATE_READY && editTextPlaybackChanges != null) {
                    if (editTextOverlay.getVisibility() != View.VISIBLE) {
                        editTextOverlay.setVisibility(View.VISIBLE);
                    }
                    try {
                        // An empty array makes get throw JSONException, which the catch below
                        // turns into the end of polling.
                        JSONObject nextEditTextChange = (JSONObject) editTextPlaybackChanges.get(nextEditTextChangesIndex);
                        // The position is in milliseconds, so it is divided by 1000 to compare
                        // with the offset in seconds. Offsets were stored as "%.2f" strings, and
                        // JSONObject.getDouble parses those strings back to numbers.
                        while (player.getCurrentPosition() / 1000.0f >= nextEditTextChange.getDouble(EDIT_TEXT_CHANGE_TIME_OFFSET)) {
                            Editable currentText = editTextOverlay.getText();
                            int changeStartLocation = nextEditTextChange.getInt(EDIT_TEXT_CHANGE_RANGE_LOCATION);
                            int changeRemovalLength = nextEditTextChange.getInt(EDIT_TEXT_CHANGE_RANGE_LENGTH);
                            String changeReplacementText = nextEditTextChange.getString(EDIT_TEXT_CHANGE_TEXT);
                            // A record whose range does not fit the current text is skipped, but
                            // the index still advances past it. For text "hello" (length 5),
                            // location 3 with length 2 is applied, while location 4 with length 2
                            // is skipped because 2 > 5 - 4.
                            if (changeStartLocation >= 0 && changeRemovalLength >= 0
                                    && changeStartLocation <= currentText.length()
                                    && changeRemovalLength <= currentText.length() - changeStartLocation) {
                                currentText = currentText.replace(changeStartLocation, changeStartLocation + changeRemovalLength, changeReplacementText);
                                editTextOverlay.setText(currentText);
                                // Puts the cursor at the end of the inserted text, as it would be
                                // after typing.
                                editTextOverlay.setSelection(changeStartLocation + changeReplacementText.length());
                            }
                            ++nextEditTextChangesIndex;
                            // After the last record the loop breaks and no further poll is
                            // scheduled. A later rewind resets the index and posts the runnable
                            // again.
                            if (nextEditTextChangesIndex >= editTextPlaybackChanges.length()) {
                                continueUpdating = false;
                                break;
                            }
                            nextEditTextChange = (JSONObject) editTextPlaybackChanges.get(nextEditTextChangesIndex);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continueUpdating = false;
                    }
                }
                if (continueUpdating) {
                    editTextChangesHandler.postDelayed(editTextChangesUpdateRunnable, EDIT_TEXT_CHANGES_REFRESH_DELAY);
                }
            }
        }
    };
    private boolean photoOrVideoHasBeenTakenBefore;
    private Runnable timebarAnimatorRunnable;
    /**
     * Becomes true 100 ms after the root view is made visible; isGetViewVisible reports it.
     */
    private boolean rootIsVisible = false;
    /**
     * Kept so that the start click can remove this animator's listeners and cancel the pulse loop.
     */
    private Animator liveVideoStartButtonCircularViewAnimator;

    /**
     * Contacts currently watching this device's own broadcast. A HashSet, so adding the same
     * contact twice leaves the count unchanged, which updateLiveVideoWatcher relies on.
     */
    private Set<ContactObj> liveVideoWatchers;

    /**
     * Many click handlers and callbacks call chatViewActivity without a null check, so this must
     * be set before the UI is used.
     */
    public void setChatViewActivity(ChatViewActivity chatViewActivity) {
        this.chatViewActivity = chatViewActivity;
    }

    /**
     * Android re-creates fragments through the public no-argument constructor. The collections are
     * built here so they exist before onCreate wires the broadcaster to
     * editTextSelfChangesContainer.
     */
    public LiveVideoCameraFragment() {
        super();
        editTextSelfChangesContainer = new ArrayList<>();
        uploadedGIFUris = new HashSet<>();
        nextEditTextChangesIndex = 0;
        liveVideoWatchers = new HashSet<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The broadcaster is built before any view exists. Its preview surface is attached later
        // in onCreateView, and setupBroadcaster needs getActivity(), so the fragment must already
        // be attached.
        super.onCreate(savedInstanceState);

        setupBroadcaster();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = (ViewGroup) inflater.inflate(R.layout.custom_live_camera, container, false);
        surfaceView = (GLCameraEncoderView) root.findViewById(R.id.surface_view);

        // getArguments() is called without a null check, so this fragment expects an arguments
        // bundle. With CUSTOM_HEIGHT = 900, the preview surface becomes 900 px tall.
        int customHeight = getArguments().getInt(CUSTOM_HEIGHT, -1);
        if(customHeight != -1)
            surfaceView.getLayoutParams().height = customHeight;

        initUI();
        watchersRoot = (LinearLayout) root.findViewById(R.id.toolbar_watchers);

        // This needs both recorder, from onCreate, and surfaceView, looked up just above, to be
        // set.
        setBroadcasterPreviewDisplay();
        // The root is shown after 750 ms, and rootIsVisible is set 100 ms after that, so
        // isGetViewVisible turns true about 850 ms after the view is created.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                root.setVisibility(View.VISIBLE);
                root.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rootIsVisible = true;
                    }
                }, 100);
            }
        }, 750);


        return root;
    }

    /**
     * Finds the chat row for the current session by lastXMPPID and sends the recorder's current
     * recording flag. Nothing is sent while there is no contact or no row, for example before the
     * first frame has set lastXMPPID.
     */
    protected void sendStartLiveAction() {
        if(ChatViewActivity.getContact() != null) {
            ChatHistoryRow row = ChatViewActivity.getContactHistoryRowByXMPPID(ChatViewActivity.getContact().getId(),lastXMPPID);
            if(row != null) {
                addXMPPAction(new XMPPActions.SendVideoLiveStatusAction(row,recorder.isRecording()));
            }
        }
    }

    /**
     * Same lookup as sendStartLiveAction, but it always reports the stream as not live.
     */
    protected void sendStopLiveAction() {
        if(ChatViewActivity.getContact() != null) {
            ChatHistoryRow row = ChatViewActivity.getContactHistoryRowByXMPPID(ChatViewActivity.getContact().getId(),lastXMPPID);
            if(row != null) {
                addXMPPAction(new XMPPActions.SendVideoLiveStatusAction(row,false));
            }
        }
    }

    /**
     * Puts the button in its "start" look, hides the live badge, and restarts the pulse animation.
     */
    public void showStartLiveButton() {
        liveVideoStartButtonText.setText(R.string.start);
        liveVideoStartButtonText.setTextColor(Color.parseColor("#FFFFFF"));
        liveVideoStartButtonText.setVisibility(View.VISIBLE);
        liveVideoStartButtonContainer.setBackground(getResources().getDrawable(R.drawable.camera_live_button_normal));
        liveVideoStartButtonContainer.setClickable(true);
        liveVideoStartButtonContainer.setVisibility(View.VISIBLE);
        liveVideoButton.setVisibility(View.GONE);

        showLiveButtonCircularAnimIfNeeded();
    }

    /**
     * Posted so that the container has been measured before its size is read. The circular view is
     * sized to the container, and a circle centred at half its width and height grows from radius
     * 0 to half the height over 1000 ms. It then shrinks back to 0 over 1000 ms, hides, and calls
     * this method again, looping while the activity is alive, the button text is visible and both
     * activity flags are true. For a 300x120 container the centre is (150, 60) and the radius is
     * 60. Below Lollipop, where circular reveal is unavailable, nothing animates.
     */
    protected void showLiveButtonCircularAnimIfNeeded() {
        liveVideoStartButtonContainer.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing() && liveVideoStartButtonText.getVisibility() == View.VISIBLE && chatViewActivity.isVideoStreamFragmentVisible() && chatViewActivity.isLiveVideoExplainerVisible()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        liveVideoStartButtonCircularView.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams layoutParams = liveVideoStartButtonCircularView.getLayoutParams();
                        layoutParams.width = liveVideoStartButtonContainer.getWidth();
                        layoutParams.height = liveVideoStartButtonContainer.getHeight();
                        liveVideoStartButtonCircularView.setLayoutParams(layoutParams);
                        liveVideoStartButtonCircularViewAnimator = ViewAnimationUtils.createCircularReveal(liveVideoStartButtonCircularView, (int) (liveVideoStartButtonContainer.getX() * 0 + liveVideoStartButtonContainer.getWidth() / 2), (int) (liveVideoStartButtonContainer.getY() * 0 + liveVideoStartButtonContainer.getHeight() / 2), 0, liveVideoStartButtonContainer.getHeight() / 2);
                        liveVideoStartButtonCircularViewAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                if (getActivity() != null && !getActivity().isFinishing() && getActivity() != null && !getActivity().isFinishing() && liveVideoStartButtonText.getVisibility() == View.VISIBLE && chatViewActivity.isVideoStreamFragmentVisible() && chatViewActivity.isLiveVideoExplainerVisible()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        liveVideoStartButtonCircularViewAnimator = ViewAnimationUtils.createCircularReveal(liveVideoStartButtonCircularView, (int) (liveVideoStartButtonContainer.getX() * 0 + liveVideoStartButtonContainer.getWidth() / 2), (int) (liveVideoStartButtonContainer.getY() * 0 + liveVideoStartButtonContainer.getHeight() / 2), liveVideoStartButtonContainer.getHeight() / 2, 0);
                                        liveVideoStartButtonCircularViewAnimator.setDuration(1000);
                                        liveVideoStartButtonCircularViewAnimator.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                liveVideoStartButtonCircularView.setVisibility(View.GONE);
                                                showLiveButtonCircularAnimIfNeeded();
                                            }
                                        });
                                        liveVideoStartButtonCircularViewAnimator.start();
                                    }
                                }
                            }
                        });
                        liveVideoStartButtonCircularViewAnimator.setDuration(1000);
                        liveVideoStartButtonCircularViewAnimator.start();
                    }
                } else {
                    // When any condition fails, the pulse view is hidden and the loop ends,
                    // because no new animation is started.
                    liveVideoStartButtonCircularView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Switches the same button to its "stop" look and shows the hide and back controls.
     */
    public void showStopLiveButton() {
        liveVideoStartButtonText.setText(R.string.stop);
        liveVideoStartButtonText.setTextColor(Color.parseColor("#F24841"));
        liveVideoStartButtonText.setVisibility(View.VISIBLE);
        liveVideoStartButtonContainer.setBackground(getResources().getDrawable(R.drawable.camera_stop_button_normal));
        liveVideoStartButtonContainer.setClickable(true);
        liveVideoStartButtonContainer.setVisibility(View.VISIBLE);
        liveVideoButton.setVisibility(View.GONE);
        cameraBack.setVisibility(View.VISIBLE);
        streamHide.setVisibility(View.VISIBLE);
    }

    /**
     * The session UUID becomes the chat message id, so lastXMPPID, the cache folder and the
     * message all share one key.
     */
    protected void saveLiveVideoMessage(SessionConfig config) {
        lastXMPPID = config.getUUID();
        chatViewActivity.saveLiveStreamMessage(recorder.getThumbnameData(), lastXMPPID);
    }

    /**
     * Does nothing when no stored message has this id. The in-memory row of the contact's history
     * is preferred over the stored copy, so the visible list sees the change. The row gets fixed
     * 200x120 dimensions and a URL made of the CDN base plus the upload token, then it is
     * persisted and the view is refreshed. The GIF message itself is sent only for rows that are
     * not stub live videos.
     */
    protected void sendLiveVideoGIFIfNeeded(String xmppId, String token) {
        ChatHistoryRow rowForNewXMPPID = chatViewActivity.getChatViewStateManager().getMessage(xmppId);
        if (rowForNewXMPPID != null) {
            ContactObj contact = chatViewActivity.getContactsStateManager().getContactByJIDOrPublicToken(rowForNewXMPPID.contactjid);
            if (contact != null) {
                ChatHistoryRow inMemoryRow = ChatViewActivity.getContactHistoryRowByXMPPID(contact.getId(), xmppId);
                if (inMemoryRow != null) {
                    rowForNewXMPPID = inMemoryRow;
                }
            }
            rowForNewXMPPID.imgWidth = 200;
            rowForNewXMPPID.imgHeight = 120;
            rowForNewXMPPID.fullImgURL = chatViewActivity.getString(R.string.img_cdn_base_url) + token;
            chatViewActivity.getChatViewStateManager().updateMessage(rowForNewXMPPID);
            chatViewActivity.updateOnce();
            if (!rowForNewXMPPID.isStubLiveVideo()) {
                chatViewActivity.sendLiveVideoGIFMessage(rowForNewXMPPID, token);
            }
        }
    }

    /**
     * The still-live callback re-reports the recording state, while stop and error both report the
     * stream as ended; the plain live callback does nothing.
     */
    private BroadcastListener mBroadcastListener = new BroadcastListener() {

        @Override
        public void onBroadcastStart() {
            Log.i(TAG, "### onBroadcastStart");
        }

        @Override
        public void onBroadcastLive(Stream stream) {
        }

        @Override
        public void onBroadcastStillLive(Stream stream) {
            Log.i(TAG, "### onBroadcastStillLive");
            sendStartLiveAction();
        }

        @Override
        public void onBroadcastStop() {
            Log.i(TAG, "### onBroadcastStop");
            sendStopLiveAction();
        }

        @Override
        public void onBroadcastError(LanbevioException error) {
            Log.i(TAG, "### onBroadcastError " + error.getMessage());
            sendStopLiveAction();
        }
    };

    /**
     * Each call builds a config with a fresh UUID. The GIF and first-frame callbacks both end in
     * uploadGIFPreviewIfNeeded, which needs both the message id (set when the first frame is
     * saved) and the GIF file. Whichever of the two arrives second triggers the upload. If the
     * constructor throws IOException, recorder keeps its previous value, which is null on the
     * first call.
     */
    private void setupBroadcaster() {
        Context context = getActivity().getApplicationContext();
        SessionConfig config = null;
        try {
            config = create480pSessionConfig(context, Muxer.FORMAT.HLS);
            recorder = new Broadcaster(context, config);
            recorder.setBroadcastListener(mBroadcastListener);
            recorder.setGIFCreationCallback(new EglSurfaceBase.GIFCreationCallback() {
                @Override
                public void onGIFCreated(String gifPath) {
                    lastGIFUri = Uri.parse("file://" + gifPath);
                    uploadGIFPreviewIfNeeded();
                }
            });
            recorder.setTextOverlayChangesContainer(editTextSelfChangesContainer);
            recorder.setOnFirstFrameSavedRunnable(new Runnable() {
                @Override
                public void run() {
                    // The first-frame callback may arrive off the UI thread, so the message save
                    // and the status badge are posted to the root view. The recording check skips
                    // them if the recording has already stopped.
                    root.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recorder.isRecording()) {
                                saveLiveVideoMessage(recorder.getSessionConfig());
                                uploadGIFPreviewIfNeeded();
                                if (getActivity() != null) {
                                    chatViewActivity.showLiveStatus();
                                }
                            }
                        }
                    });
                }
            });
            // The hosting activity must implement BaseProximityInterface, or this cast throws
            // ClassCastException.
            recorder.setOnFirstManifestUploadedCallback(createOnFirstManifestUploaded((BaseProximityInterface) getActivity()));
            recorder.setOnS3ThreadStartAndShutDownCallback(createOnStreamS3ThreadStartAndShutdownCallback());
            recorder.setPublicTokenForS3Use(MyInfo.getMyPublicTokenWithoutServerInfo());
            recorder.setAwsBucket(context.getResources().getString(R.string.aws_bucket));
            // drawView is still null when this runs from onCreate. initUI hooks the recorder into
            // drawView then, and this branch covers later rebuilds.
            if (drawView != null) {
                drawView.setAVRecorder(recorder);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to create Broadcaster. Could be trouble creating MediaCodec encoder.");
            e.printStackTrace();
        }
    }

    /**
     * Static so that other screens can reuse it. When the first playlist is uploaded, the stream
     * id and message id are passed on to send the live-stream chat message.
     */
    public static S3BroadcastManager.OnFirstManifestUploadedCallback createOnFirstManifestUploaded(final BaseProximityInterface activity) {
        return new S3BroadcastManager.OnFirstManifestUploadedCallback() {
            @Override
            public void onFirstManifestUploaded(String streamId, String xmppId) {
                MessageSender.sendLiveStreamMessage(activity, streamId, xmppId);
            }
        };
    }

    /**
     * Tells ChatViewActivity, through its static methods, when an upload thread for a stream UUID
     * starts and when it shuts down.
     */
    public static S3BroadcastManager.OnThreadStartAndShutDownCallback createOnStreamS3ThreadStartAndShutdownCallback() {
        return new S3BroadcastManager.OnThreadStartAndShutDownCallback() {
            @Override
            public void onThreadStart(String streamUUID) {
                ChatViewActivity.newStreamS3UploadManager(streamUUID);
            }

            @Override
            public void onThreadShutdown(String streamUUID) {
                ChatViewActivity.streamS3UploadManagerDone(streamUUID);
            }
        };
    }

    /**
     * Uploads only when both the message id and a GIF exist and this GIF file was not uploaded
     * before. The URI is marked right after the task is started, so a repeat trigger during the
     * upload does nothing.
     */
    protected void uploadGIFPreviewIfNeeded() {
        if (lastXMPPID != null && lastGIFUri != null) {
            if (!uploadedGIFUris.contains(lastGIFUri)) {
                uploadGIFLivePreview(chatViewActivity, lastXMPPID, lastGIFUri);
                uploadedGIFUris.add(lastGIFUri);
            }
        }
    }

    /**
     * The lastXMPPID parameter shadows the field, so the completion callback uses the id captured
     * at call time, even if a new session has changed the field by then. Exceptions from creating
     * or starting the task are only printed.
     */
    protected void uploadGIFLivePreview(final BaseProximityInterface activity, final String lastXMPPID, Uri lastGIFUri) {
        try {
            UploadGIFTask uploadGifTask = new UploadGIFTask(activity, new Uri[]{lastGIFUri}, new UploadImageHelper(null, null, false) {
                @Override
                public void onImageUploadCompleted(String token, Uri localThumb) {
                    sendLiveVideoGIFIfNeeded(lastXMPPID, token);
                }

            }, 2);
            uploadGifTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a 480x640 session config whose output goes to a new UUID-named file in the cache directory
     *
     * @param context Context
     * @param format  Muxer output format
     * @return A SessionConfig using the stored desired camera
     */
    public static SessionConfig create480pSessionConfig(Context context, Muxer.FORMAT format) {
        // One UUID names the output file in the cache directory and is the session UUID, which
        // later becomes the chat message id. Video runs at 1,000,000 bit/s, audio at 192,000
        // bit/s, and HLS segments last 1 s. The camera comes from the "desiredCameraID"
        // preference, defaulting to the front camera, which switchCamera updates.
        String uuid = UUID.randomUUID().toString();
        File outFile = new File(AndroidUtil.getCacheDir(context), uuid);
        SessionConfig config = new SessionConfig.Builder(outFile.getAbsolutePath(), format)
                .withVideoResolution(PREFERRED_WIDTH, PREFERRED_HEIGHT)
                .withVideoBitrate(1000000)
                .withAudioBitrate(192000)
                .withUUID(uuid)
                .withHlsSegmentDuration(1.0f)
                .build();
        Integer desiredCameraID = PreferenceUtils.getIntegerPreferenceWithDefaultValue(context, "desiredCameraID", Camera.CameraInfo.CAMERA_FACING_FRONT);
        config.setDesiredCameraID(desiredCameraID);
        return config;
    }

    /**
     * Also re-applies the filter last saved by a swipe ("lastFilter", default 0) to the new
     * preview.
     */
    private void setBroadcasterPreviewDisplay() {
        if (recorder != null && surfaceView != null) {
            recorder.setPreviewDisplay(surfaceView);
            recorder.applyFilter(PreferenceUtils.getIntegerPreferenceWithDefaultValue(getContext(), "lastFilter", 0));
        }
    }

    /**
     * Only acts while recording: it stops the recording and then releases the broadcaster.
     */
    public void stopBroadcasting() {
        if (recorder.isRecording()) {
            recorder.stopRecording();
            recorder.release();
        }
    }

    private ImageView streamHide;
    private ImageView cameraBack;
    private FrameLayout liveVideoButton;
    private FrameLayout liveVideoStartButtonContainer;

    /**
     * Looks up every control from root and wires the listeners. onCreateView must have inflated
     * root and set surfaceView first.
     */
    private void initUI() {
        drawView = (DrawView) root.findViewById(R.id.draw_view);
        textButton = (ImageView) root.findViewById(R.id.text_button);
        colorPickerButton = (ImageView) root.findViewById(R.id.color_picker_button);
        colorPickerUndoButton = (ImageView) root.findViewById(R.id.color_picker_undo_button);
        colorPickerView = (ColorPickerView) root.findViewById(R.id.picker_view);
        cameraSwitch = (ImageView) root.findViewById(R.id.camera_switch);
        final Integer desiredCameraID = PreferenceUtils.getIntegerPreferenceWithDefaultValue(getContext(), "desiredCameraID", Camera.CameraInfo.CAMERA_FACING_FRONT);
        // The switch icon is chosen from the saved camera preference: front camera shows the
        // selfie icon, any other value shows the front icon. switchCamera swaps the icon the same
        // way.
        cameraSwitch.setImageDrawable(getResources().getDrawable((desiredCameraID.intValue() == Camera.CameraInfo.CAMERA_FACING_FRONT) ? R.drawable.camera_selfie_icon_2 : R.drawable.camera_front_icon_2));
        cameraBack = (ImageView) root.findViewById(R.id.camera_back);
        editTextOverlay = (EmojiconEditTextWithAutoCompleteButWithoutSpellCheck) root.findViewById(R.id.video_edit_text);
        previewClose = (ImageView) root.findViewById(R.id.preview_close);
        streamHide = (ImageView) root.findViewById(R.id.live_video_hide);
        fastForward = (ImageView) root.findViewById(R.id.live_video_fast_forward);
        rewind = (ImageView) root.findViewById(R.id.live_video_rewind);
        play = (ImageView) root.findViewById(R.id.video_play);
        timebar = (ProgressBar) root.findViewById(R.id.live_video_timebar);
        liveVideoButton = (FrameLayout) root.findViewById(R.id.camera_live);

        liveVideoStartButtonContainer = (FrameLayout) root.findViewById(R.id.camera_start_button_container);
        liveVideoStartButtonText = (TextView) root.findViewById(R.id.camera_start_text);
        liveVideoCheckmark = (ImageView) root.findViewById(R.id.camera_checkmark);
        liveVideoStartButtonCircularView = root.findViewById(R.id.camera_start_circular_anim);


        videoView = (SimpleExoPlayerView) root.findViewById(R.id.video_view);
        videoPreview = (ImageView) root.findViewById(R.id.video_preview);
        videoProgressBar = (ProgressBar) root.findViewById(R.id.video_progress_bar);

        watchersTitle = (TextView) root.findViewById(R.id.toolbar_watchers_title);
        watchersContainer = (LinearLayout) root.findViewById(R.id.toolbar_watchers_container);

        titlesRoot = (LinearLayout) root.findViewById(R.id.toolbar_titles);
        mainTitle = (TextView) root.findViewById(R.id.toolbar_main_title);
        subTitle = (TextView) root.findViewById(R.id.toolbar_sub_title);

        videoView.setOnTouchListener(videoViewOnTouchListener);
        videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processVideoViewClick();
            }
        });

        colorPickerView.setWithoutBackground(true);
        colorPickerView.setColorPickerButton(colorPickerButton);
        colorPickerView.setAnchor(colorPickerButton);

        colorPickerView.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                drawView.setColor(color);
                colorPickerButton.setColorFilter(color);
            }
        });

        // The drawView is hooked to the recorder further down, so strokes drawn on it go to the
        // recorder.
        drawView.setDrawToCanvasWithoutTouchUp(true);

        // The colour picker fades out while a stroke is drawn and back in when the stroke ends, so
        // it does not cover the line.
        drawView.setOnDrawingStateChangeListener(new DrawView.OnDrawingStateChangeListener() {
            @Override
            public void onLineStarted() {
                AnimationHelper.startFadeOutAnim(colorPickerView);
            }

            @Override
            public void onLineFinished() {
                AnimationHelper.startFadeInAnim(colorPickerView);
            }
        });

        surfaceView.setOnTouchListener(surfaceViewOnTouchListener);

        cameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        // Toggles on the recorder state. On start, swipe-to-dismiss is disabled, recording starts,
        // and after the jolt animation the stop look is shown if the fragment is still attached.
        // On stop, the button is made unclickable, a checkmark fades in, and after
        // CHECK_MARK_DELAY_MS the start look returns if the button is still visible.
        liveVideoStartButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder != null) {
                    if (!recorder.isRecording()) {
                        chatViewActivity.setVideoStreamFragmentSwipeToDismissDisabled(true);
                        handleVideoStartClick();
                        AnimationHelper.startMiniJolting(liveVideoStartButtonContainer, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (isAdded()) {
                                    showStopLiveButton();
                                }
                            }
                        });
                        liveVideoStartButtonCircularView.setVisibility(View.GONE);
                        // Animator.cancel calls onAnimationEnd on its listeners. Removing them
                        // first keeps the pulse's end listener from launching the next round of
                        // the loop.
                        if (liveVideoStartButtonCircularViewAnimator != null) {
                            liveVideoStartButtonCircularViewAnimator.removeAllListeners();
                            liveVideoStartButtonCircularViewAnimator.cancel();
                        }
                        chatViewActivity.hideLiveVideoExplainer();
                    } else {
                        handleVideoStopClick();
                        liveVideoStartButtonContainer.setClickable(false);
                        liveVideoStartButtonContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    AnimationHelper.startFadeInAnim(liveVideoCheckmark);
                                }
                            }
                        });
                        liveVideoStartButtonContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded() && liveVideoStartButtonContainer.getVisibility() == View.VISIBLE) {
                                    showStartLiveButton();
                                    AnimationHelper.startFadeOutAnim(liveVideoCheckmark);
                                }
                            }
                        }, CHECK_MARK_DELAY_MS);
                    }
                }
            }

            // Kept as separate methods inside the listener, so start and stop each do their side
            // effects in one place.
            protected void handleVideoStartClick() {
                startVideo();
            }

            protected void handleVideoStopClick() {
                // Stops the recording and resets the session, then hides the live badge while the
                // activity is still attached.
                stopLogicAndResetStreamConfigIfNeeded();
                if (getActivity() != null) {
                    chatViewActivity.hideLiveStatus();
                }
            }
        });

        // Leaves playback and returns to the camera.
        previewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToRecordingState();
            }
        });

        // Both hide and back are ignored while a recording runs, so neither can close the screen
        // mid-broadcast.
        streamHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recorder.isRecording() && chatViewActivity != null) {
                    chatViewActivity.closeVideoStreamFragment();
                }
            }
        });
        cameraBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recorder.isRecording() && chatViewActivity != null) {
                    chatViewActivity.finish();
                }
            }
        });

        // Hiding clears the text. During a recording the text watcher logs that clear as a
        // deletion record, so playback shows the text disappearing at the same moment.
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationHelper.startJolting(textButton);
                if (editTextOverlay.getVisibility() == View.VISIBLE) {
                    editTextOverlay.setText("");
                    editTextOverlay.clearFocus();
                    editTextOverlay.setVisibility(View.GONE);
                    hideKeyboard(editTextOverlay);
                } else {
                    editTextOverlay.setVisibility(View.VISIBLE);
                    editTextOverlay.requestFocus();
                    showKeyboard(editTextOverlay);
                }
            }
        });

        // The toggle happens at the start of the jolt animation and depends on whether the picker
        // is GONE. Swipe-to-dismiss is switched only when not recording, because a recording
        // already disables it and stopping enables it again.
        colorPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationHelper.startJolting(colorPickerButton, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (colorPickerView.getVisibility() == View.GONE) {
                            if (isAdded()) {
                                colorPickerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp_border3_white));
                                colorPickerButton.setColorFilter(colorPickerView.getCurrentColor());
                                AnimationHelper.startFadeInAnim(colorPickerView);
                                AnimationHelper.startFadeInAnim(drawView);
                            }
                            if (!recorder.isRecording()) {
                                chatViewActivity.setVideoStreamFragmentSwipeToDismissDisabled(true);
                            }
                        } else {
                            if (isAdded()) {
                                colorPickerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mode_edit_white_24dp_border3_bordered));
                                colorPickerButton.setColorFilter(null);
                                AnimationHelper.startFadeOutAnim(colorPickerView);
                                AnimationHelper.startFadeOutAnim(drawView);
                            }
                            if (!recorder.isRecording()) {
                                chatViewActivity.setVideoStreamFragmentSwipeToDismissDisabled(false);
                            }
                        }
                    }
                });
            }
        });

        // Undo runs at the start of the jolt, then the undo button hides itself when nothing is
        // left to undo.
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

        // Toggles between 2x and normal speed, with pitch kept at 1.0. The timebar runnable is
        // only rebuilt here; onPlaybackParametersChanged runs it, so the bar's duration is
        // recomputed for the new speed.
        fastForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationHelper.startJolting(fastForward);
                player.setPlayWhenReady(true);
                if (player.getPlaybackParameters().speed == 1) {
                    player.setPlaybackParameters(new PlaybackParameters(2.0f, 1.0f));
                    fastForward.setImageResource(R.drawable.fast_forward_filled);
                    setupTimebarAnimatorRunnable();
                } else {
                    player.setPlaybackParameters(PlaybackParameters.DEFAULT);
                    fastForward.setImageResource(R.drawable.fast_forward);
                    setupTimebarAnimatorRunnable();
                }
            }
        });

        // Jumps back 5 s, clamped at 0: from 12000 ms it goes to 7000 ms, from 3200 ms to 0. The
        // records are incremental edits, so the text is cleared and replay restarts from the first
        // record. Polling is restarted as well, because it may have ended at the last record.
        rewind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationHelper.startJolting(rewind);
                player.setPlayWhenReady(true);
                long newPositionInMillis = Math.max(player.getCurrentPosition() - 5 * 1000, 0);
                player.seekTo(newPositionInMillis);
                setupTimebarAnimatorRunnable();
                editTextOverlay.setText("");
                nextEditTextChangesIndex = 0;
                editTextChangesHandler.removeCallbacks(editTextChangesUpdateRunnable);
                editTextChangesHandler.post(editTextChangesUpdateRunnable);
            }
        });

        if (recorder != null) {
            drawView.setAVRecorder(recorder);
        }

        // Text size scales with screen width. A 1080 px wide screen gives 1080 / 10.35 ≈ 104.3 px,
        // and emoji are drawn at the rounded size plus 4 dp converted to pixels.
        float textSize = ViewUtils.getScreenWidth(getActivity()) / 10.35f;
        editTextOverlay.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        editTextOverlay.setEmojiconSize(Math.round(textSize) + ViewUtils.getPxFromDP(getContext(), 4.0f));

        editTextOverlay.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Logs each edit only while recording. The arguments mean: at index start, before
            // characters were replaced by count new ones, which are stored as the replacement
            // text. The offset is formatted with Locale.US so the decimal separator is always a
            // dot, which getDouble can parse during playback on any device locale.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (recorder != null && recorder.isRecording()) {
                    try {
                        JSONObject change = new JSONObject().put(EDIT_TEXT_CHANGE_RANGE_LOCATION, start).put(EDIT_TEXT_CHANGE_RANGE_LENGTH, before).put(EDIT_TEXT_CHANGE_TEXT, s.subSequence(start, start + count)).put(EDIT_TEXT_CHANGE_TIME_OFFSET, String.format(Locale.US, "%.2f", recorder.getVideoTimeOffsetInSeconds()));
                        editTextSelfChangesContainer.add(change);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Forgets the played row, stops the player and overlay polling, lets the screen sleep again,
     * and restores the camera controls.
     */
    protected void switchToRecordingState() {
        playingRow = null;
        releasePlayerIfNeeded();
        surfaceView.setKeepScreenOn(false);
        showUIForRecordingStream();
    }

    /**
     * Toggles play and pause. Pausing cancels the bar animation and drops the pending runnable.
     * Resuming a non-dynamic (fixed-length) stream rebuilds the runnable; it runs at once unless
     * the player is loading, in which case the STATE_READY handler runs it. The play icon shows
     * only while paused.
     */
    protected void processVideoViewClick() {
        if (player != null) {
            boolean newState = !(player.getPlayWhenReady());
            player.setPlayWhenReady(newState);
            if (!newState) {
                if (timebarAnimator != null) {
                    timebarAnimator.cancel();
                }
                timebarAnimatorRunnable = null;
            } else {
                if (!player.isCurrentWindowDynamic()) {
                    setupTimebarAnimatorRunnable();
                    if (!player.isLoading()) {
                        timebarAnimatorRunnable.run();
                    }
                }
            }
            if (newState) {
                AnimationHelper.startFadeOutAnim(play);
            } else {
                AnimationHelper.startFadeInAnim(play);
            }
        }
    }

    private void showKeyboard(View view) {
        if(getActivity() != null) {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) {
                // toggleSoftInput with SHOW_FORCED opens the keyboard even without a direct user
                // tap on the field. Focus is requested again afterwards so the typed input lands
                // in this view.
                im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                view.requestFocus();
            }
        }
    }

    /**
     * The keyboard is closed through the view's window token, and only when the input method is
     * active.
     */
    private void hideKeyboard(View view) {
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Wraps forward modulo 6: from 5 the next filter is 0.
     */
    private int getNextProgram() {
        currentProgramType = (currentProgramType + 1) % 6;
        return currentProgramType;
    }

    /**
     * Adds 6 before subtracting, so the result never goes negative: from 0 the previous filter is
     * 5.
     */
    private int getPrevProgram() {
        currentProgramType = (currentProgramType + 6 - 1) % 6;
        return currentProgramType;
    }

    private static final int CHANGE_FILTER_INDEX_LEFT = -1;
    private static final int CHANGE_FILTER_INDEX_NO_CHANGE = 0;
    private static final int CHANGE_FILTER_INDEX_RIGHT = 1;
    /**
     * A horizontal swipe changes the filter. On the first MOVE whose x speed is more than twice
     * its y speed, the direction is locked; on UP, left means next filter and right means
     * previous, and the choice is applied and saved. With vx = -900 px/s and vy = 300 px/s, 900 >
     * 600, so the swipe counts as left. Every event also goes to the gesture detector: a single
     * tap focuses at that point and a double tap switches camera. Returning true keeps the
     * remaining events of the gesture coming here.
     */
    View.OnTouchListener surfaceViewOnTouchListener = new View.OnTouchListener() {

        // Obtained once for the listener's lifetime and cleared on every UP, so each gesture
        // measures only its own movement.
        VelocityTracker velocityTracker = VelocityTracker.obtain();
        int changeFilterIndex;

        private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                recorder.focus((int) e.getX(), (int) e.getY());
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                switchCamera();
                return super.onDoubleTap(e);
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    velocityTracker.addMovement(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (changeFilterIndex == CHANGE_FILTER_INDEX_NO_CHANGE) {
                        velocityTracker.addMovement(event);
                        // Units of 1000 make the velocity pixels per second.
                        velocityTracker.computeCurrentVelocity(1000);
                        float xVel = Math.abs(velocityTracker.getXVelocity());
                        float yVel = Math.abs(velocityTracker.getYVelocity());
                        if (xVel > 2 * yVel) {
                            if (velocityTracker.getXVelocity() < 0) {
                                changeFilterIndex = CHANGE_FILTER_INDEX_LEFT;
                            } else {
                                changeFilterIndex = CHANGE_FILTER_INDEX_RIGHT;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (changeFilterIndex != CHANGE_FILTER_INDEX_NO_CHANGE) {
                        int programIndex;
                        if (changeFilterIndex == CHANGE_FILTER_INDEX_LEFT) {
                            programIndex = getNextProgram();
                        } else {
                            programIndex = getPrevProgram();
                        }
                        recorder.applyFilter(programIndex);
                        PreferenceUtils.setIntegerPreference(getContext(), "lastFilter", programIndex);
                        changeFilterIndex = CHANGE_FILTER_INDEX_NO_CHANGE;
                    }
                    velocityTracker.clear();
                    break;
            }
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * A single tap on the video toggles play and pause; all other touches are consumed without any
     * effect.
     */
    View.OnTouchListener videoViewOnTouchListener = new View.OnTouchListener() {
        private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                processVideoViewClick();
                return super.onSingleTapUp(e);
            }
        });

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    /**
     * Maps the screen orientation to degrees: portrait gives 0, landscape 90, reversed portrait
     * 180 and reversed landscape -90. Any other value gives 0.
     */
    private int calcRotationAngle(OrientationManager.ScreenOrientation screenOrientation) {
        int height = 0;
        if (screenOrientation != OrientationManager.ScreenOrientation.PORTRAIT) {
            if (screenOrientation == OrientationManager.ScreenOrientation.LANDSCAPE) {
                height = 90;
            } else {
                if (screenOrientation == OrientationManager.ScreenOrientation.REVERSED_PORTRAIT) {
                    height = 180;
                } else {
                    if (screenOrientation == OrientationManager.ScreenOrientation.REVERSED_LANDSCAPE) {
                        height = -90;
                    }
                }
            }
        }
        return height;
    }

    /**
     * The undo button is shown only while the draw view still has something to undo.
     */
    private void refreshColorPickerUndoButton() {
        if (drawView.isUndoDataExists()) {
            AnimationHelper.startFadeInAnim(colorPickerUndoButton);
        } else {
            AnimationHelper.startFadeOutAnim(colorPickerUndoButton);
        }
    }

    /**
     * Render the drawing onto the image and save it back
     *
     * @param photoSavePath Path of the base image, also used for the render output
     */
    private void resaveWithDrawing(String photoSavePath) {
        try {
            // If decoding fails, decodeFile returns null and the copy in renderDrawing throws. The
            // catch then leaves the file on disk unchanged.
            Bitmap preBitmap = BitmapFactory.decodeFile(photoSavePath);
            preBitmap = renderDrawing(preBitmap);
            ImageUtils.saveImage(getActivity(), preBitmap, photoSavePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the view's strokes onto a mutable ARGB_8888 copy. The canvas is scaled uniformly by
     * image width divided by view width, so view coordinates map onto the image: a 1080 px wide
     * image under a 360 px wide view gives a scale of 3. Heights follow the same ratio.
     */
    @NonNull
    private Bitmap renderDrawing(Bitmap preBitmap) {
        Bitmap postBitmap = preBitmap.copy(Bitmap.Config.ARGB_8888, true);


        Canvas canvas = new Canvas(postBitmap);
        float scaleWidth = ((float) canvas.getWidth()) / drawView.getWidth();
        canvas.scale(scaleWidth, scaleWidth);
        drawView.draw(canvas);
        canvas.scale(1, 1);
        return postBitmap;
    }

    private void switchCamera() {
        // The icon changes only after the jolt animation ends, and only if the fragment is still
        // attached.
        if (recorder.isFrontCamera()) {
            AnimationHelper.startJolting(cameraSwitch, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded()) {
                        cameraSwitch.setImageDrawable(getResources().getDrawable(R.drawable.camera_front_icon_2));
                    }
                }
            });
        } else {
            AnimationHelper.startJolting(cameraSwitch, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded()) {
                        cameraSwitch.setImageDrawable(getResources().getDrawable(R.drawable.camera_selfie_icon_2));
                    }
                }
            });
        }


        // The camera swap runs on a background thread. The new camera id is saved so that the next
        // session config, built in create480pSessionConfig, opens the same camera.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                recorder.requestOtherCamera();
                PreferenceUtils.setIntegerPreference(getContext(), "desiredCameraID", recorder.getDesiredCamera());
            }
        });
    }

    /**
     * Two things start in parallel. One is the credentials request, whose callback gives the
     * recorder's stream to processHlsStream. The other is startRecording on a background thread.
     * Text already in the overlay is logged first as an insertion at index 0 with offset 0.0, so
     * playback begins with that text shown.
     */
    private void startVideo() {
        XMPPActions.initS3Credentials(this, recorder.getSessionConfig().getUUID(), new XMPPActions.S3CredentialsReceivedCallback() {
            @Override
            public void run() {
                if (recorder != null) {
                    recorder.processHlsStream(getStream());
                }
            }
        });
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                System.out.println("### START RECORDING");
                try {
                    if (editTextOverlay.getText().length() > 0) {
                        JSONObject change = new JSONObject().put(EDIT_TEXT_CHANGE_RANGE_LOCATION, 0).put(EDIT_TEXT_CHANGE_RANGE_LENGTH, 0).put(EDIT_TEXT_CHANGE_TEXT, editTextOverlay.getText().toString()).put(EDIT_TEXT_CHANGE_TIME_OFFSET, 0.0);
                        editTextSelfChangesContainer.add(change);
                    }
                    // Both are cleared before a new recording starts. A GIF or message id left from
                    // the previous session can then no longer pass the both-non-null check in
                    // uploadGIFPreviewIfNeeded.
                    lastGIFUri = null;
                    lastXMPPID = null;
                    recorder.startRecording();
                    // Views must be touched on the UI thread, so keep-screen-on is set from there
                    // once recording has started.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            surfaceView.setKeepScreenOn(true);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Ignores any message that arrives after the fragment is detached. MSG_BLINK_TEXT re-posts
     * itself every 200 ms, MSG_FRAME_AVAILABLE does nothing, and any other code throws
     * RuntimeException.
     */
    private class MainHandler extends Handler {
        public static final int MSG_BLINK_TEXT = 0;
        public static final int MSG_FRAME_AVAILABLE = 1;

        @Override
        public void handleMessage(Message msg) {
            if (getActivity() == null || !isAdded()) {
                Log.d(TAG, "Got message for dead activity");
                return;
            }
            switch (msg.what) {
                case MSG_BLINK_TEXT: {
                    int delay = 200;
                    sendEmptyMessageDelayed(MSG_BLINK_TEXT, delay);
                    break;
                }
                case MSG_FRAME_AVAILABLE: {
                    break;
                }
                default:
                    throw new RuntimeException("Unknown message " + msg.what);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        Log.d(TAG, "### surfaceCreated");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "### surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "### surfaceDestroyed");
    }

    /**
     * The target pixel count is (480 × screen height / screen width), truncated, times 480. A
     * 1080x1920 screen gives 853 × 480 = 409,440. Only sizes with 480 as width or height compete,
     * and the closest wins. The first list entry is the starting candidate even if it lacks 480,
     * and an empty list throws.
     */
    private Camera.Size findPreferredCameraSize(List<Camera.Size> sizes) {
        int screensWidth = ViewUtils.getScreenWidth(getActivity());
        int preferredPixelsCount = (int) (480.0f * ViewUtils.getScreenHeight(getActivity()) / screensWidth) * PREFERRED_WIDTH;
        Camera.Size result = sizes.get(0);
        int delta = Math.abs(preferredPixelsCount - result.width * result.height);
        for (Camera.Size size : sizes) {
            if (size.width == PREFERRED_WIDTH || size.height == PREFERRED_WIDTH) {
                int currentDelta = Math.abs(preferredPixelsCount - size.width * size.height);
                if (delta > currentDelta) {
                    delta = currentDelta;
                    result = size;
                }

            }
        }
        Log.d(TAG, "### result size: " + result.width + " " + result.height);
        return result;
    }

    /**
     * Both setters are ignored until the view exists.
     */
    public void setTitle(String title) {
        if (mainTitle != null) {
            mainTitle.setText(title);
        }
    }

    public void setSubTitle(String title) {
        if (subTitle != null) {
            subTitle.setText(title);
        }
    }

    /**
     * The first onStart is skipped because onCreate has already built the broadcaster.
     * shutdownCompletionRunnable is a rebuild set aside by onStart while the old recorder is still
     * shutting down; destroyLogicWithShutdownRecorder takes it and runs it.
     */
    private boolean isFirstStart = true;
    private Runnable shutdownCompletionRunnable;

    /**
     * On a restart, the broadcaster is rebuilt at once if the recorder is already shut down.
     * Otherwise the rebuild is stored for the shutdown task to run. Both sides hand the runnable
     * over under a lock on this fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (isFirstStart) {
            isFirstStart = false;
        } else if (recorder != null) {
            synchronized (this) {
                if (!recorder.isShutdown()) {
                    shutdownCompletionRunnable = new Runnable() {
                        @Override
                        public void run() {
                            root.post(new Runnable() {
                                @Override
                                public void run() {
                                    reSetupBroadcaster();
                                }
                            });
                        }
                    };
                } else {
                    reSetupBroadcaster();
                }
            }
        }
    }

    /**
     * Order matters. The new broadcaster needs a fresh surface view, the preview must be attached
     * before the camera resumes, and the camera resumes only while the stream fragment is visible.
     */
    private void reSetupBroadcaster() {
        setupBroadcaster();
        recreateSurfaceView();
        setBroadcasterPreviewDisplay();
        if (chatViewActivity != null) {
            showUIForRecordingStream();
            if (chatViewActivity.isVideoStreamFragmentVisible()) {
                prepareBroadcaster();
            }
        }
    }

    /**
     * Swaps in a new GLCameraEncoderView at the same index of the same parent, so its position
     * among siblings is unchanged. Layout, visibility, keep-screen-on and the touch listener are
     * copied over. setZOrderMediaOverlay(true) places this surface above other media surfaces of
     * the window, such as the video view.
     */
    protected void recreateSurfaceView() {
        if (surfaceView != null) {
            GLCameraEncoderView newSurfaceView = new GLCameraEncoderView(getContext());
            newSurfaceView.setLayoutParams(surfaceView.getLayoutParams());
            newSurfaceView.setVisibility(surfaceView.getVisibility());
            newSurfaceView.setKeepScreenOn(surfaceView.getKeepScreenOn());
            newSurfaceView.setOnTouchListener(surfaceViewOnTouchListener);
            newSurfaceView.setZOrderMediaOverlay(true);
            surfaceView.setOnTouchListener(null);
            ViewGroup parent = (ViewGroup) surfaceView.getParent();
            int index = parent.indexOfChild(surfaceView);
            parent.removeView(surfaceView);
            parent.addView(newSurfaceView, index);
            surfaceView = newSurfaceView;
        }
    }

    /**
     * Polls every 50 ms on a background thread until the surface texture is ready, then resumes
     * the camera. If recorder becomes null during the wait, the loop ends and nothing is resumed.
     */
    public void prepareBroadcaster() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                while (recorder != null && !recorder.isSurfaceTextureReadyForDisplay()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (recorder != null) {
                    recorder.onHostActivityResumed();
                }
            }
        });
    }

    /**
     * If a recording was just stopped, it waits for the recording to complete and then releases
     * only the camera encoder thread; otherwise it releases the whole recorder. It then clears the
     * shared drawing texture id and waits, polling every 50 ms, until the recorder reports
     * shutdown. Finally, if the state manager's current fragment is not chatViewActivity,
     * initVideoStreamFragment(null) is called on it. If it is, any rebuild that onStart set aside
     * is taken under the lock and run.
     */
    private void destroyLogicWithShutdownRecorder(final boolean recorderWasStopped) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (recorderWasStopped) {
                    while (!recorder.isRecordingComplete()) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    recorder.releaseCameraEncoderThread();
                } else {
                    recorder.release();
                }
                Texture2dProgram.setDrawingTextureId(null);
                while (!recorderIsShutDown()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (chatViewActivity!=null) {
                    if (chatViewActivity != chatViewActivity.getChatViewStateManager().getCurrentFragment()) {
                        chatViewActivity.getChatViewStateManager().getCurrentFragment().initVideoStreamFragment(null);
                    } else {
                        Runnable shutdownCompletion;
                        synchronized (LiveVideoCameraFragment.this) {
                            shutdownCompletion = shutdownCompletionRunnable;
                            shutdownCompletionRunnable = null;
                        }
                        if (shutdownCompletion != null) {
                            shutdownCompletion.run();
                        }
                    }
                }
            }
        });


    }

    /**
     * Pauses the camera without releasing the recorder.
     */
    public void relaxBroadcaster() {
        if (recorder != null) {
            recorder.onHostActivityPaused();
        }
    }

    /**
     * Order matters: recording is stopped first so its result can tell the shutdown task which
     * release path to take. Then keep-screen-on is dropped, the camera is paused, the background
     * shutdown starts, and the player is released.
     */
    @Override
    public void onStop() {
        super.onStop();
        boolean recorderWasStopped = stopLogicWithoutStreamConfigReset();
        surfaceView.setKeepScreenOn(false);
        relaxBroadcaster();
        destroyLogicWithShutdownRecorder(recorderWasStopped);
        releasePlayerIfNeeded();
    }

    /**
     * When recording: sends the stop action, stops, and re-enables swipe-to-dismiss. A background
     * task then waits, polling every 100 ms, for completion, and resetConfig gives the next
     * recording a new UUID and file. After that, the UI thread clears overlay playback state,
     * empties the watcher set and shows the titles again. The player is released in every case,
     * recording or not.
     */
    public void stopLogicAndResetStreamConfigIfNeeded() {
        if (recorder.isRecording()) {
            sendStopLiveAction();
            recorder.stopRecording();
            chatViewActivity.setVideoStreamFragmentSwipeToDismissDisabled(false);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    while (recorder != null && !recorder.isRecordingComplete()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (recorder != null) {
                        resetConfig();
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    clearEditTextChanges();
                                    if (editTextOverlay != null) {
                                        editTextOverlay.setVisibility(View.GONE);
                                    }
                                    liveVideoWatchers.clear();
                                    titlesRoot.setVisibility(View.VISIBLE);
                                    watchersRoot.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }
            });
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        surfaceView.setKeepScreenOn(false);
                    }
                });
            }

        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    releasePlayerIfNeeded();
                }
            });
        }
    }

    /**
     * Returns true only if it stopped an active recording. onStop uses this to pick the release
     * path.
     */
    public boolean stopLogicWithoutStreamConfigReset() {
        boolean recorderWasStopped = false;
        if (recorder.isRecording()) {
            recorder.stopRecording();
            chatViewActivity.setVideoStreamFragmentSwipeToDismissDisabled(false);
            recorderWasStopped = true;
        }
        return recorderWasStopped;
    }


    /**
     * The new config has a fresh UUID and output file. The saved filter is re-applied and copied
     * into currentProgramType, so the next swipe continues from that filter. Failures are only
     * printed.
     */
    private void resetConfig() {
        if (getActivity() != null && recorder != null) {
            SessionConfig config = create480pSessionConfig(getActivity().getApplicationContext(), Muxer.FORMAT.HLS);
            try {
                recorder.reset(config);
                currentProgramType = PreferenceUtils.getIntegerPreferenceWithDefaultValue(getContext(), "lastFilter", 0);
                recorder.applyFilter(currentProgramType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private int getBackFacingCameraId() {
        return getFacingCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private int getFrontFacingCameraId() {
        return getFacingCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Returns the first camera id with the given facing, or -1 if none has it. On a device with
     * camera 0 facing back and camera 1 facing front, asking for the front camera gives 1.
     */
    private int getFacingCameraId(int facing) {
        int foundId = -1;
        int numCams = Camera.getNumberOfCameras();
        for (int camId = 0; camId < numCams; camId++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(camId, info);
            if (info.facing == facing) {
                foundId = camId;
                break;
            }
        }
        return foundId;
    }

    public void hide() {
        if (root != null) {
            root.setVisibility(View.GONE);
        }
    }

    /**
     * How long the checkmark stays after stopping before the start button comes back.
     */
    private static final int CHECK_MARK_DELAY_MS = 1500;

    /**
     * Shows at most four watcher avatars, each given equal width through a layout weight of 1. The
     * cached small avatar is used, or a placeholder when none is cached. The four come from the
     * HashSet's iteration order.
     */
    private void addWatchersAvatars() {
        watchersContainer.removeAllViews();
        if(liveVideoWatchers.size() != 0) {
            int counter = 0;
            for (ContactObj contacts : liveVideoWatchers) {
                if (counter != 4) {
                    RoundedImageView roundedImageView = new RoundedImageView(getContext());
                    roundedImageView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    roundedImageView.setBorderWidth((float) ViewUtils.getPxFromDP(getContext(), 3));
                    roundedImageView.setBorderColor(Color.WHITE);
                    roundedImageView.setOval(true);
                    Bitmap bm = contacts.getCachedSmallAvatar();
                    if (bm != null) {
                        roundedImageView.setImageBitmap(bm);
                    } else {
                        roundedImageView.setImageBitmap(contacts.getPlaceholderAvatar(getContext()));
                    }
                    watchersContainer.addView(roundedImageView);
                    ++counter;
                } else {
                    break;
                }
            }
        }
    }

    public static final String PHOTO_VIDEO_TAKEN = "photo_video_taken";
    /**
     * Poll interval, in milliseconds, of editTextChangesUpdateRunnable.
     */
    private static final int EDIT_TEXT_CHANGES_REFRESH_DELAY = 100;

    /**
     * Names up to four watchers, taken in HashSet iteration order, and counts the rest. Six
     * watchers give "A, B, C and D and 2 others" and five give "... and D and 1 other", each
     * wrapped in the "are watching" string. One watcher uses the "is watching" string, and zero
     * gives "".
     */
    private String prepareWatchersTitle() {
        String watchers;
        Iterator<ContactObj> iterator = liveVideoWatchers.iterator();
        switch (liveVideoWatchers.size()) {
            case 0:
                watchers = "";
                break;
            case 1:
                String name = iterator.next().getFirstName();
                watchers = getContext().getString(R.string.live_is_watching, name);
                break;
            case 2:
                watchers = iterator.next().getFirstName() + " and " + iterator.next().getFirstName();
                watchers = getContext().getString(R.string.live_are_watching, watchers);
                break;
            case 3:
                watchers = iterator.next().getFirstName() + ", " + iterator.next().getFirstName() + " and " + iterator.next().getFirstName();
                watchers = getContext().getString(R.string.live_are_watching, watchers);
                break;
            case 4:
                watchers = iterator.next().getFirstName() + ", " + iterator.next().getFirstName() + ", " + iterator.next().getFirstName() + " and " + iterator.next().getFirstName();
                watchers = getContext().getString(R.string.live_are_watching, watchers);
                break;
            case 5:
                watchers = iterator.next().getFirstName() + ", " + iterator.next().getFirstName() + ", " + iterator.next().getFirstName() + " and " + iterator.next().getFirstName() + " and 1 other";
                watchers = getContext().getString(R.string.live_are_watching, watchers);
                break;
            default:
                watchers = iterator.next().getFirstName() + ", " + iterator.next().getFirstName() + ", " + iterator.next().getFirstName() + " and " + iterator.next().getFirstName() + " and " + (liveVideoWatchers.size() - 4) + " others";
                watchers = getContext().getString(R.string.live_are_watching, watchers);
                break;
        }
        return watchers;
    }

    @SneakyThrows
    public void playLiveVideo(final List<ChatHistoryRow> rows, final boolean shouldScrollToRow) {
        if (getActivity() != null && recorder != null && rows.size() != 0) {
            if (recorder.isRecording()) {
                stopLogicAndResetStreamConfigIfNeeded();
            }
            ChatHistoryRow row = rows.get(0);
            // Marks the message as read, saves it and refreshes its row before playing.
            if (row.ismediaunread) {
                row.ismediaunread = false;
                chatViewActivity.getChatViewStateManager().updateMessage(row);
                chatViewActivity.refreshView(row.xmppid);
            }
            watchedAlreadySent = false;
            showUIForPlaybackStream();
            Bitmap bitmap = ImageUtils.loadFromUri(Uri.parse("file://" + row.getImagePath()));
            videoPreview.setImageBitmap(bitmap);
            videoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            playingRow = row;
            String videoPath = row.videoURL;
            // Relative paths get the storage endpoint as prefix, so "abc/all.m3u8" becomes
            // endpoint + "abc/all.m3u8". Full URLs are left alone.
            if (!videoPath.startsWith(getString(R.string.s3_endpoint))) {
                videoPath = getString(R.string.s3_endpoint) + videoPath;
            }
            TrackSelection.Factory videoTrackSelectionFactory = new FixedTrackSelection.Factory();
            TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            LoadControl loadControl = new DefaultLoadControl();
            // The previous player and its overlay polling are released before the new player
            // replaces the field.
            releasePlayerIfNeeded();
            player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector, loadControl);
            player.setPlayWhenReady(true);
            player.addListener(new ExoPlayer.EventListener() {
                // A new listener is created per player, so this flag tracks only the first READY
                // of the current row.
                boolean playbackStarted = false;

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {
                    List<String> dateRanges = ((HlsManifest) manifest).mediaPlaylist.dateRanges;
                    if (dateRanges.size() != 0) {
                        JSONArray textOverlayData = new JSONArray();
                        for (String line : dateRanges) {
                            int textOverlayTagIndex = line.indexOf(CUSTOM_TAG_X_TEXT_OVERLAY);
                            if (textOverlayTagIndex != -1) {
                                try {
                                    String textOverlayDataString = new String(Base64.decode(line.substring(textOverlayTagIndex + CUSTOM_TAG_X_TEXT_OVERLAY.length() + 2, line.length() - 1), Base64.DEFAULT), "UTF-8");
                                    JSONArray moreTextOverlayData = new JSONArray(textOverlayDataString);
                                    for (int i = 0; i < moreTextOverlayData.length(); ++i) {
                                        textOverlayData.put(moreTextOverlayData.get(i));
                                    }
                                } catch (UnsupportedEncodingException | JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        editTextPlaybackChanges = textOverlayData;
                    }
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                // Buffering or idle resets speed to 1x and cancels the bar, and buffering also
                // shows the spinner. The first READY hides the preview image and starts the bar,
                // but only for non-dynamic windows, because a growing live stream has no fixed
                // length. Later READY states run any pending bar runnable. ENDED drops the head
                // row and plays the next one, or sends the watched message and returns to the
                // camera.
                @Override
                public void onPlayerStateChanged(final boolean playWhenReady, int playbackState) {
                    System.out.println("##### onPlayerStateChanged: " + playbackState + " playWhenReady: " + playWhenReady);
                    if (getContext() != null) {
                        if (playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_IDLE) {
                            if (player.getPlaybackParameters().speed != 1) {
                                player.setPlaybackParameters(PlaybackParameters.DEFAULT);
                                fastForward.setImageResource(R.drawable.fast_forward);
                            }
                            if (timebarAnimator != null) {
                                timebarAnimator.cancel();
                            }
                            if (playbackState == ExoPlayer.STATE_BUFFERING) {
                                AnimationHelper.startFadeInAnim(videoProgressBar);
                            }
                        }
                        if (playbackState == ExoPlayer.STATE_READY) {
                            if (!playbackStarted) {
                                videoPreview.setVisibility(View.GONE);
                                startPlayback = System.currentTimeMillis();
                                playbackStarted = true;
                                if (!player.isCurrentWindowDynamic()) {
                                    setupTimebarAnimatorRunnable();
                                    timebarAnimatorRunnable.run();
                                }
                            } else {
                                if (!player.isCurrentWindowDynamic() && timebarAnimatorRunnable != null) {
                                    timebarAnimatorRunnable.run();
                                }
                            }
                            if (videoProgressBar.getVisibility() == View.VISIBLE) {
                                AnimationHelper.startFadeOutAnim(videoProgressBar);
                            }
                        } else if (playbackState == ExoPlayer.STATE_ENDED) {
                            if (rows.size() > 0) {
                                rows.remove(0);
                            }
                            if (rows.size() > 0) {
                                playLiveVideo(rows, true);
                            } else {
                                sendWatchedMessageIfNeeded(playingRow);
                                switchToRecordingState();
                            }
                        }
                    }
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    System.out.println("##### error: " + error.getCause());
                    // A failing row is dropped and the next one is tried. The toast and the player
                    // release run when no row is left to try.
                    if (rows.size() > 0) {
                        rows.remove(0);
                    }
                    if (rows.size() > 0) {
                        playLiveVideo(rows, true);
                    } else {
                        videoProgressBar.setVisibility(View.GONE);
                        releasePlayerIfNeeded();
                        surfaceView.setKeepScreenOn(false);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                }

                @Override
                public void onPositionDiscontinuity() {
                }

                // A speed change runs any pending bar runnable, which recomputes the remaining
                // time at the new speed.
                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    if (timebarAnimatorRunnable != null) {
                        timebarAnimatorRunnable.run();
                    }
                }
            });
            videoView.setPlayer(player);
            videoView.hideController();
            System.out.println("### START PLAYING OF " + videoPath);

            // Always false here, so prepare resets the playback position for every row.
            boolean areResuming = false;
            boolean streamAllOnDisk = false;
            String localM3u8FileName = null;
            // Outgoing rows are this device's own recordings, whose playlist and index<N>.ts
            // segments sit in cacheDir/<xmppid>/.
            if (row.isoutgoing) {
                // Play from disk only if every segment is cached; use all.m3u8 when it has ended, otherwise a rebuilt temp.m3u8
                boolean usingTempM3u8 = false;
                int lastTsFileIndex = -1;
                String lastTwoLinesOfM3U8 = null;
                File m3u8;
                String cacheDirectoryPath = AndroidUtil.getCacheDir(getContext()).getAbsolutePath();
                m3u8 = new File(cacheDirectoryPath, row.xmppid + "/all.m3u8");
                if (!m3u8.getParentFile().exists()) {
                    streamAllOnDisk = false;
                } else {
                    if (m3u8.exists()) {
                        // The playlist counts as finished only if its tail ends with the end-list
                        // tag; otherwise a temp playlist is used.
                        lastTwoLinesOfM3U8 = FileUtils.tail2(m3u8, 1);
                        if (lastTwoLinesOfM3U8 != null && lastTwoLinesOfM3U8.endsWith("#EXT-X-ENDLIST\n")) {
                            usingTempM3u8 = false;
                        } else {
                            usingTempM3u8 = true;
                        }
                    } else {
                        usingTempM3u8 = true;
                    }
                    if (usingTempM3u8) {
                        File tempM3u8 = new File(cacheDirectoryPath, row.xmppid + "/temp.m3u8");
                        if (!tempM3u8.exists()) {
                            // The temp playlist is built only once and reused after that. It needs
                            // the pending-upload preference, which holds playlist lines not yet
                            // uploaded. It copies all.m3u8, changing its first PLAYLIST-TYPE line
                            // to VOD, or writes a fresh header if all.m3u8 is missing. Then it
                            // appends the stored lines and makes sure the result ends with the
                            // end-list tag, so the player treats it as a finished video.
                            String storedInfo = PreferenceUtils.getStringPreference(getContext(), "pendingupload-" + row.xmppid);
                            if (storedInfo != null) {
                                BufferedReader reader = null;
                                BufferedOutputStream outputStream = null;
                                try {
                                    StringBuilder stringBuilder = null;
                                    if (m3u8.exists()) {
                                        stringBuilder = new StringBuilder();
                                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(m3u8)));
                                        boolean playlistTypeChanged = false;
                                        String line;
                                        while ((line = reader.readLine()) != null) {
                                            if (!playlistTypeChanged && line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                                                line = "#EXT-X-PLAYLIST-TYPE:VOD";
                                                playlistTypeChanged = true;
                                            }
                                            stringBuilder.append(line).append("\n");
                                        }
                                        outputStream = new BufferedOutputStream(new FileOutputStream(tempM3u8, false));
                                        outputStream.write(stringBuilder.toString().getBytes());
                                    } else {
                                        outputStream = new BufferedOutputStream(new FileOutputStream(tempM3u8, false));
                                        Broadcaster.ISO8601SimpleDateFormat iso8601DateFormat = new Broadcaster.ISO8601SimpleDateFormat();
                                        outputStream.write("#EXTM3U\n".getBytes());
                                        outputStream.write("#EXT-X-VERSION:6\n".getBytes());
                                        // ceil(1.0) = 1, which matches the 1 s segment duration
                                        // set in create480pSessionConfig.
                                        outputStream.write(("#EXT-X-TARGETDURATION:" + ((int) Math
                                                .ceil(1.0))
                                                + "\n").getBytes());
                                        outputStream.write("#EXT-X-START:TIME-OFFSET=0\n".getBytes());
                                        outputStream.write("#EXT-X-PLAYLIST-TYPE:VOD\n".getBytes());
                                        outputStream.write("#EXT-X-MEDIA-SEQUENCE:0\n".getBytes());
                                        outputStream.write(("#EXT-X-PROGRAM-DATE-TIME:" + iso8601DateFormat.format(new Date()) + "\n")
                                                .getBytes());
                                    }
                                    if (!storedInfo.endsWith("#EXT-X-ENDLIST\n")) {
                                        storedInfo = storedInfo
                                                + "#EXT-X-ENDLIST\n";
                                    }
                                    outputStream.write(storedInfo.getBytes());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (reader != null) {
                                            reader.close();
                                        }

                                        if (outputStream != null) {
                                            outputStream.close();
                                        }
                                    } catch (IOException e) {

                                    }
                                }
                            }
                        }
                        if (tempM3u8.exists()) {
                            lastTwoLinesOfM3U8 = FileUtils.tail2(tempM3u8, 1);
                        }
                    }
                }

                // The last segment index is read from the playlist tail, and index0.ts up to that
                // index must all exist. With last index 7 and index5.ts missing, the loop stops at
                // i = 5, which is not > 7, so playback goes over the network. A tail with no index
                // leaves -1, and then i = 0 > -1 counts as all on disk.
                if (lastTwoLinesOfM3U8 != null) {
                    Matcher m = S3BroadcastManager.tsIndexPatternWithNewLine.matcher(lastTwoLinesOfM3U8);
                    if (m.find()) {
                        lastTsFileIndex = Integer.valueOf(m.group(1));
                    }
                    int i = 0;
                    for (; i <= lastTsFileIndex; ++i) {
                        File tsFile = new File(cacheDirectoryPath, row.xmppid + "/index" + i + ".ts");
                        if (!tsFile.exists()) {
                            break;
                        }
                    }
                    if (i > lastTsFileIndex) {
                        streamAllOnDisk = true;
                    }

                }
                // The name is chosen here, but it is only used when every segment was found on
                // disk.
                if (usingTempM3u8) {
                    localM3u8FileName = "temp.m3u8";
                } else {
                    localM3u8FileName = "all.m3u8";
                }
            }

            HlsMediaSource hlsVideoSource;
            if (streamAllOnDisk) {
                // The local path has no scheme, and DefaultDataSourceFactory reads scheme-less
                // URIs as local files.
                DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), "com.zalleria"));
                String localM3u8Path = AndroidUtil.getCacheDir(getContext()).getAbsolutePath() + "/" + row.xmppid + "/" + localM3u8FileName;
                hlsVideoSource = new HlsMediaSource(Uri.parse(localM3u8Path), dataSourceFactory, null, null);
            } else {
                // Block size times block count is the total size of the cache filesystem, not its
                // free space: 4096 × 1,000,000 = 4,096,000,000 bytes. Because the cache is static,
                // only the first network playback sets this size.
                final StatFs stat = new StatFs(getContext().getCacheDir().getPath());
                final long bytesAvailable = stat.getBlockSizeLong() * stat.getBlockCountLong();
                if (liveVideoHttpCache == null) {
                    liveVideoHttpCache = new Cache(getContext().getCacheDir(), bytesAvailable);
                }
                // The interceptor only logs each response with its cache and network parts,
                // showing whether a segment came from the disk cache. Connect and read time out
                // after 8 s, and redirects between HTTP and HTTPS are not followed.
                OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
                    private final String TAG = "CacheMonitorInterceptor";

                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        Log.d(TAG, "response: " + response);
                        Log.d(TAG, "response cache: " + response.cacheResponse());
                        Log.d(TAG, "response network: " + response.networkResponse());
                        return response;
                    }
                }).connectTimeout(8000, TimeUnit.MILLISECONDS).readTimeout(8000, TimeUnit.MILLISECONDS).followSslRedirects(false).cache(liveVideoHttpCache).build();
                DataSource.Factory dataSourceFactory = new OkHttpDataSourceFactory(okHttpClient, Util.getUserAgent(getContext(), "com.zalleria"), null);
                hlsVideoSource = new HlsMediaSource(Uri.parse(videoPath), dataSourceFactory, null, null);
            }
            player.prepare(hlsVideoSource, !areResuming, false);
            surfaceView.setKeepScreenOn(true);
            // Starts overlay polling; it waits until the player is READY and records have arrived.
            editTextChangesHandler.post(editTextChangesUpdateRunnable);
            // If the activity still sees this message as live, the live badge is shown and a
            // watching status is sent.
            if (chatViewActivity.checkLiveVideoStatus(playingRow.xmppid)) {
                updateLiveVideoStatus(playingRow.xmppid, true);
            }
            if (shouldScrollToRow) {
                chatViewActivity.scrollToLiveVideoRow(playingRow);
            }
        }
    }

    /**
     * Only builds the runnable; callers decide when to run it, and it clears itself after one run.
     * The bar animates from position/duration × 1000 to 1000 over the remaining time divided by
     * speed. Duration 20000 ms at position 5000 ms starts at 250 and lasts 15000 ms, or 7500 ms at
     * 2x. An unknown duration (non-positive) or a position outside 0..duration starts no
     * animation.
     */
    private void setupTimebarAnimatorRunnable() {
        timebarAnimatorRunnable = new Runnable() {
            @Override
            public void run() {
                if (timebarAnimator != null) {
                    timebarAnimator.cancel();
                }
                if (player != null && player.getCurrentPosition() >= 0 && player.getDuration() > 0 && player.getCurrentPosition() <= player.getDuration()) {
                    double percentageOfDurationIsStartTime = ((double) player.getCurrentPosition()) / player.getDuration();
                    timebarAnimator = ObjectAnimator.ofInt(timebar, "progress", (int) Math.round(percentageOfDurationIsStartTime * 1000), 1000);
                    double remainingMillisOfVideo = player.getDuration() * (1 - percentageOfDurationIsStartTime);
                    timebarAnimator.setDuration(Math.round(remainingMillisOfVideo / player.getPlaybackParameters().speed));
                    timebarAnimator.setInterpolator(new LinearInterpolator());
                    timebarAnimator.start();
                }
                timebarAnimatorRunnable = null;
            }
        };
    }

    /**
     * Also stops overlay polling and the bar, so nothing keeps reading the released player.
     * Exceptions from release are only printed.
     */
    protected void releasePlayerIfNeeded() {
        System.out.println("#### releasePlayerIfNeeded");
        editTextChangesHandler.removeCallbacks(editTextChangesUpdateRunnable);
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (timebarAnimator != null) {
            timebarAnimator.cancel();
        }
        timebarAnimatorRunnable = null;
    }

    protected void sendWatchingStatus(boolean watching) {
        // Reports to the sender of playingRow whether this device is watching it.
        addXMPPAction(new XMPPActions.SendLiveVideoWatchingAction(playingRow, watching));
    }

    /**
     * Only for incoming rows received at least 300 s ago, and only when no later live-video
     * message follows in the adapter. A row received 200 s ago sends nothing. It is sent at most
     * once per playback and, through the "watched" preference set, at most once per message id.
     */
    protected void sendWatchedMessageIfNeeded(ChatHistoryRow row) {
        if (getActivity() != null && row != null && !row.isoutgoing) {
            Log.d(TAG, "### row.receivedTimestamp: " + row.timestamp);
            if (System.currentTimeMillis() - row.receivedTimestamp >= 300 * 1000) {
                boolean lastLook = chatViewActivity.getAdapter().getNextLiveVideoMessageID(row) == -1;
                Log.d(TAG, "### lastLook: " + lastLook);
                if (lastLook && !watchedAlreadySent) {
                    Set<String> watchedSet = PreferenceUtils.getStringSetPreference(getContext(), "watched");
                    if (watchedSet == null) {
                        watchedSet = new HashSet<>();
                    }
                    if (!watchedSet.contains(row.xmppid)) {
                        addXMPPAction(new XMPPActions.SendLiveVideoWatchedAction(row));
                        watchedSet.add(row.xmppid);
                        PreferenceUtils.setStringSetPreference(getContext(), "watched", watchedSet);
                    }
                    Log.d(TAG, "### WATCHED");
                    watchedAlreadySent = true;
                }
            }
        }
    }

    @Override
    public String getScreenName() {
        return "Custom Camera View Fragment";
    }

    /**
     * Null when the broadcaster could not be created.
     */
    public SessionConfig getSessionConfig() {
        return recorder != null ? recorder.getSessionConfig() : null;
    }

    /**
     * Clears only playback-side overlay state and the visible text; the recording's own record
     * list is not touched.
     */
    public void clearEditTextChanges() {
        if (editTextChangesHandler != null) {
            editTextChangesHandler.removeCallbacks(editTextChangesUpdateRunnable);
        }
        editTextPlaybackChanges = null;
        nextEditTextChangesIndex = 0;
        if (editTextOverlay != null) {
            editTextOverlay.setText("");
        }
    }

    /**
     * Hides every playback control, re-enables typing on the overlay, and shows the camera
     * controls. showStartLiveButton also restarts the start-button pulse. Does nothing while
     * detached.
     */
    public void showUIForRecordingStream() {
        if (getActivity() != null) {
            videoView.setVisibility(View.GONE);
            videoProgressBar.setVisibility(View.GONE);
            videoPreview.setVisibility(View.GONE);
            fastForward.setVisibility(View.GONE);
            rewind.setVisibility(View.GONE);
            timebar.setVisibility(View.GONE);
            streamHide.setVisibility(View.GONE);
            clearEditTextChanges();
            editTextOverlay.setVisibility(View.GONE);
            editTextOverlay.setFocusableInTouchMode(true);
            editTextOverlay.setOnClickListener(null);
            watchersRoot.setVisibility(View.GONE);
            previewClose.setVisibility(View.GONE);
            drawView.setVisibility(View.GONE);
            colorPickerView.setVisibility(View.GONE);
            chatViewActivity.hideLiveStatus();

            surfaceView.setVisibility(View.VISIBLE);
            showStartLiveButton();
            textButton.setVisibility(View.VISIBLE);
            cameraSwitch.setVisibility(View.VISIBLE);
            colorPickerButton.setVisibility(View.VISIBLE);
            streamHide.setVisibility(View.VISIBLE);
            cameraBack.setVisibility(View.VISIBLE);
            streamHide.setVisibility(View.VISIBLE);

            if (timebarAnimator != null) {
                timebarAnimator.cancel();
            }
            play.setVisibility(View.GONE);
            timebarAnimatorRunnable = null;

        }
    }

    /**
     * The overlay becomes read-only, and a tap on it toggles play like a tap on the video. The bar
     * is reset to 0, the spinner is tinted white, and the preview image stays over the video until
     * the first READY hides it.
     */
    public void showUIForPlaybackStream() {
        if (getActivity() != null) {
            surfaceView.setVisibility(View.GONE);
            textButton.setVisibility(View.INVISIBLE);
            colorPickerButton.setVisibility(View.INVISIBLE);
            cameraSwitch.setVisibility(View.INVISIBLE);
            liveVideoStartButtonContainer.setVisibility(View.INVISIBLE);
            liveVideoStartButtonCircularView.setVisibility(View.GONE);
            liveVideoCheckmark.setVisibility(View.GONE);
            colorPickerUndoButton.setVisibility(View.GONE);
            streamHide.setVisibility(View.GONE);
            cameraBack.setVisibility(View.GONE);
            watchersRoot.setVisibility(View.GONE);
            clearEditTextChanges();
            editTextOverlay.setVisibility(View.GONE);
            editTextOverlay.setFocusableInTouchMode(false);
            editTextOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    processVideoViewClick();
                }
            });
            drawView.setVisibility(View.GONE);
            colorPickerView.setVisibility(View.GONE);
            chatViewActivity.hideLiveStatus();

            previewClose.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            videoProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            fastForward.setVisibility(View.VISIBLE);
            fastForward.setImageResource(R.drawable.fast_forward);
            rewind.setVisibility(View.VISIBLE);
            timebar.setVisibility(View.VISIBLE);

            if (timebarAnimator != null) {
                timebarAnimator.cancel();
            }
            timebarAnimatorRunnable = null;
            timebar.setProgress(0);

            videoView.setVisibility(View.VISIBLE);
            videoPreview.setVisibility(View.VISIBLE);
            play.setVisibility(View.GONE);
        }
    }

    /**
     * True only once onCreateView has run and its two delayed posts have fired.
     */
    public boolean isGetViewVisible() {
        return root != null && rootIsVisible;
    }

    /**
     * Applies only to the row currently playing. While the stream is still live, the live badge is
     * shown and a watching status is sent.
     */
    public void updateLiveVideoStatus(final String xmppID, final boolean stillLive) {
        if (playingRow != null && playingRow.xmppid.equals(xmppID)) {
            if (stillLive) {
                liveVideoButton.setVisibility(View.VISIBLE);
                sendWatchingStatus(true);
            } else {
                liveVideoButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counts only for this device's active recording whose UUID matches the message id. The UI is
     * updated only when the set's size changed, so a repeated join or leave does nothing. The
     * update is posted to the UI thread: titles show when nobody watches, and names and avatars
     * show otherwise.
     */
    public void updateLiveVideoWatcher(ContactObj watcher, String xmppID, boolean isWatching) {
        if(recorder != null && recorder.isRecording() && recorder.getSessionConfig().getUUID().equals(xmppID)) {
            int oldWatchersCount = liveVideoWatchers.size();
            if (isWatching) {
                liveVideoWatchers.add(watcher);
            } else {
                liveVideoWatchers.remove(watcher);
            }
            if(liveVideoWatchers.size() != oldWatchersCount) {
                watchersRoot.post(new Runnable() {
                    @Override
                    public void run() {
                        if (liveVideoWatchers.size() == 0) {
                            titlesRoot.setVisibility(View.VISIBLE);
                            watchersRoot.setVisibility(View.GONE);
                        } else {
                            titlesRoot.setVisibility(View.GONE);
                            watchersRoot.setVisibility(View.VISIBLE);
                            watchersTitle.setText(prepareWatchersTitle());
                            addWatchersAvatars();
                        }
                    }
                });
            }
        }
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * True when there is no recorder at all, so the shutdown wait loop does not block on a missing
     * broadcaster.
     */
    public boolean recorderIsShutDown() {
        return recorder == null || recorder.isShutdown();
    }
}
