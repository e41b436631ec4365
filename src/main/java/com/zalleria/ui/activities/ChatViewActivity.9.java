package com.zalleria.ui.activities;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.ui.adapters.BotChatRowAdapter;
import com.zalleria.ui.adapters.ChatRowAdapter;
import com.zalleria.ui.fragments.LiveVideoCameraFragment;
import com.zalleria.ui.utils.AnimationHelper;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.ChatViewAnimationHelper;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.ui.widget.StickyListHeadersListViewExtended;
import com.zalleria.utils.AndroidUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ChatViewActivity extends BaseProximityActionBarActivity
        implements EmojiconsFragment.OnEmojiconBackspaceOrSendClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        ActivityCompat.OnRequestPermissionsResultCallback, BotChatRowAdapter.OnActionListener {
    static ContactObj contact;
    private boolean mEmojisVisible;
    PopupWindow mEmojiPopupWindow;
    ImageView mEmojiButton;
    SoftKeyboard mSoftKeyboard;
    ChatRowAdapter mConversationArrayAdapter;
    ViewGroup mConversationContainer;
    StickyListHeadersListViewExtended mConversationView;
    private InfiniteScrollViewListener mInfiniteScrollListener;
    ViewGroup mChatRootLayout;
    FrameLayout mChatbarContainer;
    protected LinearLayout introContainer;
    protected TextView introChatTitle;
    protected DrawerLayout drawerLayout;
    private int drawerStatus;
    public EditTextWithMentionsCursorChangeListenerAndMultiLineWithoutEnterKeyAndAutoCompleteButWithoutSpellCheck mOutEditText;
    private boolean videoStreamFragmentVisible = false;
    private boolean handleLiveVideoHardwareBackAsExit;
    private View videoStreamFragmentContainer;
    FrameLayout chatViewAndToolbarContainer;
    private int videoStreamHeight;
    private LinearLayout videoStreamExplainer;
    private LiveVideoCameraFragment videoStreamFragment;

    public TransitionDrawable createWhiteToBlackTransitionDrawable() {
        return new TransitionDrawable(new ColorDrawable[]{new ColorDrawable(Color.WHITE),
                new ColorDrawable(Color.BLACK)});
    }

    @Override
    public void onBackPressed() {
        // Order matters: the emoji popup closes first, then the live video stream, then the right
        // drawer, and only then does the default back action run.
        if (mEmojisVisible) {
            showEmojis(false);
        } else if (videoStreamFragmentVisible) {
            // Back is ignored while recording, so the stream can't be closed mid-recording.
            if (videoStreamFragment.isRecording()) {
                return;
            } else if (handleLiveVideoHardwareBackAsExit) {
                super.onBackPressed();
            } else {
                closeVideoStreamFragment();
                return;
            }
        }
        else if (!closeDrawerIfNeeded(true))
            super.onBackPressed();
    }

    public void openVideoStreamFragment(final ChatHistoryRow row) {
        // Does nothing unless the fragment exists and has a session config.
        if (videoStreamFragment != null && videoStreamFragment.getSessionConfig() != null) {
            // If the stream is already open, only playback is queued: no slide animation, and
            // playLiveVideo gets true instead of false.
            if (videoStreamFragmentVisible) {
                if(row != null){
                    List<ChatHistoryRow> nextRows = mConversationArrayAdapter.getNextUnreadLiveVideoMessages(row);
                    LinkedList<ChatHistoryRow> rows = new LinkedList<>();
                    rows.add(row);
                    rows.addAll(nextRows);
                    videoStreamFragment.playLiveVideo(rows, true);
                }
            } else {
                // Portrait is locked while the stream is open; closing restores the unspecified
                // orientation.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (isKeyBoardVisible) {
                    hideKeyboardAndPopups();
                    // The keyboard must be gone before the stream opens. The callback retries this
                    // method once the keyboard hides, then unregisters itself so it fires only
                    // once. The retry is posted so it runs after the hide callback returns.
                    mSoftKeyboard.setSoftKeyboardCallback(new SoftKeyboard.SoftKeyboardChangedCallback() {
                        @Override
                        public void onSoftKeyboardHide() {
                            videoStreamFragmentContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    openVideoStreamFragment(row);
                                }
                            });
                            mSoftKeyboard.unRegisterSoftKeyboardCallback();
                        }

                        @Override
                        public void onSoftKeyboardShow() {
                        }
                    });
                } else {
                    hideMentionIfNeeded(true);
                    videoStreamFragment.prepareBroadcaster();
                    ViewUtils.setStatusBarVisible(this, false, false);
                    ((ViewGroup.MarginLayoutParams) chatViewAndToolbarContainer.getLayoutParams()).topMargin = AndroidUtil.getStatusBarHeight(this);
                    // The drawer can't be opened while the stream is shown; it is unlocked again
                    // when the close animation ends.
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    videoStreamFragmentContainer.getLayoutParams().height = videoStreamHeight;
                    final int animationDuration = getResources().getInteger(R.integer.video_stream_slide_duration);
                    // Slides from one full own height above (-1) down to its laid-out place (0).
                    Animation shiftVideoDownAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                            Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                    shiftVideoDownAnimation.setDuration(animationDuration);
                    shiftVideoDownAnimation.setInterpolator(new DecelerateInterpolator());
                    shiftVideoDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            videoStreamFragmentContainer.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
                    videoStreamFragmentContainer.startAnimation(shiftVideoDownAnimation);
                    // Set as soon as the animation starts, so back presses during the slide
                    // already close the stream.
                    videoStreamFragmentVisible = true;
                    Animation shiftChatDownAnimation = new ChatViewAnimationHelper.AdjustTopMarginAnimation(mChatRootLayout,
                            mChatbarContainer.getHeight(), animationDuration);
                    shiftChatDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mChatRootLayout.getLayoutParams();
                            // Pins the root to its current pixel height while its top margin
                            // grows. The close path resets it to MATCH_PARENT.
                            layoutParams.height = mChatRootLayout.getHeight();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The scroll waits until the chat has finished moving down, so the
                            // target offset is measured on the final layout.
                            if(row != null){
                                scrollToLiveVideoRow(row);
                            }
                        }
                    });
                    mChatRootLayout.startAnimation(shiftChatDownAnimation);
                    ((TransitionDrawable) mConversationContainer.getBackground()).startTransition(animationDuration);
                    ((TransitionDrawable) mChatbarContainer.getBackground()).startTransition(animationDuration);
                    // At half the duration the white-to-black backgrounds are midway, so the title
                    // turns white and the row corners are redrawn then.
                    mConversationView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            introChatTitle.setTextColor(getResources().getColor(android.R.color.white));
                            mConversationArrayAdapter.updateRoundedImageCornersForVisibleRows();
                        }
                    }, animationDuration / 2);

                    // The explainer is only shown for an empty conversation.
                    if (mConversationArrayAdapter.getCount() == 0) {
                        final TextView explainerTextView = (TextView) videoStreamExplainer.findViewById(R.id.video_stream_explainer_text_2);
                        final String text = getResources().getString(R.string.live_explainer_2,
                                contact.isSoloChat() ? contact.getFirstName() : "the group");
                        final SpannableStringBuilder ssb = new SpannableStringBuilder(text);

                        // The string resource must contain the literal "START"; that word gets
                        // underlined.
                        int start = text.indexOf("START");
                        int end = start + "START".length();
                        ssb.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        explainerTextView.setText(ssb);
                        AnimationHelper.startFadeInAnim(videoStreamExplainer, 300);
                    }
                    // With a row, playback covers that row followed by the later unread live video
                    // messages. Without one, the recording UI is shown.
                    if (row != null) {
                        List<ChatHistoryRow> nextRows = mConversationArrayAdapter.getNextUnreadLiveVideoMessages(row);
                        LinkedList<ChatHistoryRow> rows = new LinkedList<>();
                        rows.add(row);
                        rows.addAll(nextRows);
                        videoStreamFragment.playLiveVideo(rows, false);
                    } else
                        videoStreamFragment.showUIForRecordingStream();
                }
            }
        }
    }

    public void scrollToLiveVideoRow(final ChatHistoryRow row) {
        final int position = mConversationArrayAdapter.getPosition(row);
        // Offset from the list top: the intro container's top padding minus the status bar height
        // and the intro padding dimension.
        final int offsetFromListViewTop = Math.round(introContainer.getPaddingTop() -
                AndroidUtil.getStatusBarHeight(this) -
                getResources().getDimension(R.dimen.intro_top_bottom_padding));
        mConversationView.smoothScrollToPositionFromTop(position, offsetFromListViewTop, 100);
        mConversationView.post(new Runnable() {
            @Override
            public void run() {
                // If the 100 ms smooth scroll is still running, it waits for the list to go idle
                // and then snaps to the exact position. The listener removes itself so it acts
                // once. If no scroll is running, nothing more happens.
                if(mInfiniteScrollListener.isScrolling()){
                    mInfiniteScrollListener.setAdditionalOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                                mInfiniteScrollListener.setAdditionalOnScrollListener(null);
                                mConversationView.setSelectionFromTop(position, offsetFromListViewTop);
                            }
                        }
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
                    });
                }
            }
        });
    }

    public void hideLiveVideoExplainer() {
        AnimationHelper.startFadeOutAnim(videoStreamExplainer, 300);
    }

    public void closeVideoStreamFragment() {
        closeVideoStreamFragment(0);
    }

    public void closeVideoStreamFragment(final int currentVerticalOffsetOfStreamView) {
        if (videoStreamFragment != null) {
            hideLiveStatus();
            // The offset is how far the stream has already moved up, so it is zero or negative.
            // Example: height 600 and offset -150 give (600 - 150) / 600 = 0.75 still visible.
            final float fractionOfViewStillVisible = (float) (videoStreamHeight + currentVerticalOffsetOfStreamView) / videoStreamHeight;
            // Scaling the duration by the visible fraction keeps the slide speed the same: with
            // 0.75 visible, a 400 ms duration becomes 300 ms.
            final int animationDuration = (int) (getResources().getInteger(R.integer.video_stream_slide_duration) * fractionOfViewStillVisible);
            videoStreamFragmentContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.setStatusBarVisible(ChatViewActivity.this, true, false);
                    ((ViewGroup.MarginLayoutParams) chatViewAndToolbarContainer.getLayoutParams()).topMargin = 0;
                }
            }, animationDuration + 100);
            // Starts at the current absolute offset and ends one full own height above, fully
            // hidden.
            Animation shiftVideoUpAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, currentVerticalOffsetOfStreamView, Animation.RELATIVE_TO_SELF, -1);
            if (videoStreamExplainer.getVisibility() == View.VISIBLE) {
                // The start position is applied before the animation begins only while the
                // explainer is visible.
                shiftVideoUpAnimation.setFillBefore(true);
            } else {
                shiftVideoUpAnimation.setFillBefore(false);
            }
            shiftVideoUpAnimation.setDuration(animationDuration);
            shiftVideoUpAnimation.setInterpolator(new DecelerateInterpolator());
            shiftVideoUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    videoStreamFragmentContainer.getLayoutParams().height = 0;
                    videoStreamFragmentContainer.setVisibility(View.GONE);
                    // Stopping the stream and relaxing the broadcaster run off the UI thread, in
                    // that order.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            videoStreamFragment.stopLogicAndResetStreamConfigIfNeeded();
                            relaxBroadcaster();
                        }
                    });
                }
            });
            videoStreamFragmentContainer.startAnimation(shiftVideoUpAnimation);
            // Cleared immediately, so back presses during the slide go to the drawer or the
            // default action.
            videoStreamFragmentVisible = false;
            Animation shiftChatUpAnimation = new ChatViewAnimationHelper.AdjustTopMarginAnimation(mChatRootLayout,
                    mChatbarContainer.getHeight() * -1, animationDuration);
            shiftChatUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Posted so the height goes back to MATCH_PARENT after the animation has
                    // finished applying its last frame.
                    mChatRootLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mChatRootLayout.getLayoutParams();
                            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                            mChatRootLayout.setLayoutParams(layoutParams);
                        }
                    });
                }
            });
            mChatRootLayout.startAnimation(shiftChatUpAnimation);
            ((TransitionDrawable) mConversationContainer.getBackground()).reverseTransition(animationDuration);
            ((TransitionDrawable) mChatbarContainer.getBackground()).reverseTransition(animationDuration);
            mConversationView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    introChatTitle.setTextColor(getResources().getColor(android.R.color.black));
                    mConversationArrayAdapter.updateRoundedImageCornersForVisibleRows();
                }
            }, animationDuration / 2);
            videoStreamExplainer.setVisibility(View.GONE);
            // Recomputes the mention view from the current text and cursor, since opening the
            // stream hid it.
            updateMentionViewIfNeeded(mOutEditText.getText().toString(),
                    mOutEditText.getSelectionEnd(), true);
        }
    }

    protected void relaxBroadcaster() {
        if (videoStreamFragment != null) {
            videoStreamFragment.relaxBroadcaster();
        }
    }

    public boolean closeDrawerIfNeeded(boolean animate) {
        boolean didClose = false;
        // Returns true only when the right drawer was open and a close was started.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT, animate);
            didClose = true;
        } else if (drawerStatus == 2) {
            drawerStatus = 0;
        }
        return didClose;
    }

    private boolean isKeyBoardVisible;
    private int keyboardHeight;
    private int previousScreenHeightDifference;
    private int lastOrientation;

    private void setupKeyboardHeightCheck(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                final int screenHeight = parentLayout.getRootView().getHeight(); // Height of root view, kind of screen height

                int softwareButtonsBarHeight = 0; // Height of software buttons bar if it is present on device
                final DisplayMetrics metrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);
                int usableHeight = metrics.heightPixels; // Height of area in which the toolbar, app content and navbar are laid out
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealMetrics(metrics);
                    int realHeight = metrics.heightPixels; // Height including bars which are not laid out inside screen content
                    if (realHeight > usableHeight) // If real height is greater we have software buttons bar
                        softwareButtonsBarHeight = realHeight - usableHeight;

                } else {
                    try {
                        // Before API 17 the raw height comes through reflection; if that fails,
                        // the bar height stays 0.
                        Method mGetRawH = Display.class.getMethod("getRawHeight");
                        int realHeight = (Integer) mGetRawH.invoke(display);
                        if (realHeight > usableHeight) // If real height is greater we have software buttons bar
                            softwareButtonsBarHeight = realHeight - usableHeight;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Space the keyboard takes: root height minus the bottom of the visible frame,
                // minus any navigation bar. Example: root 1920, visible bottom 1100, no bar gives
                // 820.
                int heightDifference = screenHeight - r.bottom - softwareButtonsBarHeight;

                final int orientation = getResources().getConfiguration().orientation;

                final int heightDifferencesDifference = previousScreenHeightDifference - heightDifference;

                // Closes the emoji popup when the visible area grew in the same orientation
                // (keyboard went away), or shrank after a rotation. lastOrientation is only
                // updated in this branch.
                if (heightDifferencesDifference > 0 && lastOrientation == orientation
                        || heightDifferencesDifference < 0 && lastOrientation != orientation) {
                    showEmojis(false);
                    lastOrientation = orientation;
                }

                previousScreenHeightDifference = heightDifference;

                // keyboardHeight only changes above the 200 px threshold, so it keeps the last
                // keyboard height after the keyboard hides.
                if (heightDifference > 200) { // if more than 200 pixels, its probably a keyboard...
                    isKeyBoardVisible = true;
                    keyboardHeight = heightDifference;

                    // Shows the popup again so it takes the new keyboard height.
                    if (mEmojisVisible)
                        showEmojis(true);

                } else {
                    isKeyBoardVisible = false;
                }

                mSoftKeyboard.setKeyboardShown(isKeyBoardVisible);
            }
        });

    }

    public void showEmojis(final boolean show) {
        // Hiding clears the flag at once; showing sets it only inside the posted runnable.
        if (!show)
            mEmojisVisible = false;

        getUIUpdater().post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    // The popup sits over the keyboard area, so the keyboard is opened first.
                    if (!isKeyBoardVisible)
                        mSoftKeyboard.openSoftKeyboard();

                    // The popup is only placed once a keyboard height has been measured; until
                    // then, only the flag and icon change.
                    if (keyboardHeight != 0) {
                        mEmojiPopupWindow.setHeight(keyboardHeight);
                        mEmojiPopupWindow.showAtLocation(mChatRootLayout, Gravity.BOTTOM, 0, 0);
                    }
                    mEmojisVisible = true;
                    mEmojiButton.setImageResource(R.drawable.chat_keyboard);
                } else {
                    AndroidUtil.dismiss(mEmojiPopupWindow);
                    mEmojiButton.setImageResource(R.drawable.chat_emoji_icon);
                }
            }
        });
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // A synthetic DEL key deletes through the edit text's normal key handling, like the soft
        // keyboard's backspace.
        mOutEditText.dispatchKeyEvent(new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    @Override
    public void onEmojiconSendClicked(View v) {
        sendMessage();
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        int start = mOutEditText.getSelectionStart();
        int end = mOutEditText.getSelectionEnd();
        // -1 means there is no selection. Otherwise the emoji replaces the selected text, or is
        // inserted at the cursor when start equals end.
        if (start == -1 || end == -1)
            return;
        mOutEditText.getText().replace(start, end, emojicon.getEmoji());
    }

    private final HashMap<String, ArrayList<ChatHistoryRow>> pendingSpecialMessages;
    private boolean newPendingSpecialMessage;

    public void addPendingSpecialMessage(final String specialMessageType, final ChatHistoryRow specialMessage) {
        // The per-type list is created on the first message of that type. All access goes through
        // the map's lock.
        synchronized (pendingSpecialMessages) {
            ArrayList<ChatHistoryRow> pendingSpecialMessagesOfType = pendingSpecialMessages.get(specialMessageType);
            if (pendingSpecialMessagesOfType == null) {
                pendingSpecialMessagesOfType = new ArrayList<>();
                pendingSpecialMessagesOfType.add(specialMessage);
                pendingSpecialMessages.put(specialMessageType, pendingSpecialMessagesOfType);
            } else {
                pendingSpecialMessagesOfType.add(specialMessage);
            }
        }
    }

    public void setNewPendingSpecialMessage() {
        newPendingSpecialMessage = true;
    }

    public void removeRockChallengePendingSpecialMessage() {
        synchronized (pendingSpecialMessages) {
            pendingSpecialMessages.remove("rock");
        }
    }

    public void setDeliveryStatusAnimate(final boolean deliveryStatusAnimate) {
        if (mConversationArrayAdapter != null) {
            mConversationArrayAdapter.setDeliveryStatusAnimate(deliveryStatusAnimate);
        }
    }

    public boolean getDeliveryStatusAnimate() {
        return mConversationArrayAdapter != null && mConversationArrayAdapter.getDeliveryStatusAnimate();
    }

    private boolean needSendTargetedActiveStateMessageTo;

    public void setNeedSendTargetedActiveStateMessageTo() {
        needSendTargetedActiveStateMessageTo = true;
    }

    private int needRefreshLastMessagesOfDeliveryStatusType;

    public void setNeedAnimatedRefreshLastMessagesOfDeliveryStatusType() {
        this.needRefreshLastMessagesOfDeliveryStatusType = 2;
    }

    private void requestEditTextFocus() {
        mOutEditText.requestFocus();
    }

    public void hideKeyboardAndPopups() {
        // Does nothing while no keyboard is visible; the emoji popup is only closed together with
        // the keyboard.
        if (isKeyBoardVisible) {
            if (mEmojisVisible) {
                showEmojis(false);
            }
            mSoftKeyboard.closeSoftKeyboard();
        }
    }

}
