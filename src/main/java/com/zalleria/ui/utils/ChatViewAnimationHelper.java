/*
 * Runs the delivery status animations of chat rows (collapse, expand then fade in, and text
 * switch) and holds back a chat refresh until they finish. Each start method marks the row view as
 * having transient state and records the view and its message row in two static sets. Each end
 * listener removes them, and once the view set is empty it clears the activity's animate flag and
 * runs any pending refresh. setPendingChatRefresh records a refresh and posts a failsafe on the
 * main looper. After 800 ms the failsafe drops any leftover animations and refreshes anyway.
 */
package com.zalleria.ui.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.adapters.ChatRowAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ChatViewAnimationHelper {

    /**
     * Bound to the main looper, so the failsafe runs on the UI thread, the same thread that
     * delivers the animation callbacks.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Duration in milliseconds for both ExpandAnimation and CollapseAnimation.
     */
    public static final int DELIVERY_STATUS_EXPAND_COLLAPSE_DURATION = 350;

    /**
     * Used only to detect that a start call targets a row that is already animating, which then
     * clears every animation, not just this row's.
     */
    private static Set<ChatHistoryRow> messageRowsAnimating = new HashSet<ChatHistoryRow>();
    /**
     * Holds row views, not status views; the clear paths look up the status child in each one.
     * When this set becomes empty, the held-back refresh runs.
     */
    private static Set<View> deliveryStatusViewsWithAnimationsInProgress = new HashSet<View>();

    /**
     * PENDING_CHAT_REFRESH_YES_SCROLL_TO_BOTTOM differs from YES only in passing true to
     * triggerUpdate.
     */
    static public final int PENDING_CHAT_REFRESH_NO = 0;
    static public final int PENDING_CHAT_REFRESH_YES = 1;
    static public final int PENDING_CHAT_REFRESH_YES_SCROLL_TO_BOTTOM = 2;
    public final static int FAILSAFE_CHAT_REFRESH_DELAY_IN_MILLIS = 800;

    /**
     * Set by setPendingChatRefresh and set back to NO by both clear paths.
     */
    static private int isPendingChatRefresh = PENDING_CHAT_REFRESH_NO;

    static FailsafeChatRefreshRunnable failsafeChatRefreshRunnable = new FailsafeChatRefreshRunnable();
    /**
     * One shared instance. currentlyPosted stops a second post while one is queued, and context is
     * whatever was stored at the last post.
     */
    static class FailsafeChatRefreshRunnable implements Runnable {
        public boolean currentlyPosted = false;
        public ChatViewActivity context;
        @Override
        public void run() {
            // Failsafe: drop any delivery status animations still running and
            // perform the pending chat refresh, if any.
            for (View deliveryStatusView : new ArrayList<View>(deliveryStatusViewsWithAnimationsInProgress)) {
                // Clears the status child's subtree, which is where the animations were started.
                clearAnimationTree(deliveryStatusView.findViewById(R.id.message_delivery_status));
                // Releasing transient state lets the list reuse the row view again.
                ViewCompat.setHasTransientState(deliveryStatusView, false);
            }

            deliveryStatusViewsWithAnimationsInProgress.clear();
            messageRowsAnimating.clear();

            // Also clears the animate flag, and it refreshes only if a refresh is still pending.
            clearChatAnimationFlagAndRefreshChatIfNeeded(context);
        }
    };

    /* ### TRIGGER ANIMATION FUNCTIONS ### */

    public static void startDeliveryStatusFadeOutAnim(final ChatViewActivity context,
                                                      final ChatRowAdapter.ChatRowViewHolder viewHolder,
                                                      final ChatHistoryRow messageRow) {

        // If this row is already animating, clear all running animations first.
        if (messageRowsAnimating.contains(messageRow)) {
            // This also discards any pending refresh and cancels the failsafe, so a refresh
            // requested earlier is not run by this row's end listener.
            clearDeliveryStatusAnimations(context);
        }

        // Must be visible for the collapse to show; the end listener sets it to GONE.
        viewHolder.message_delivery_status.setVisibility(View.VISIBLE);

        // Moves the bottom margin from 0 to minus the view's layout height while fading alpha from
        // 1 to 0.
        CollapseAnimation collapseAnimation = new CollapseAnimation(viewHolder.message_delivery_status,
                DELIVERY_STATUS_EXPAND_COLLAPSE_DURATION);
        collapseAnimation.setInterpolator(context, android.R.anim.decelerate_interpolator);
        collapseAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        viewHolder.message_delivery_status.setVisibility(View.GONE);
                        ViewCompat.setHasTransientState(viewHolder.rowView, false);

                        deliveryStatusViewsWithAnimationsInProgress.remove(viewHolder.rowView);
                        messageRowsAnimating.remove(messageRow);
                        // The refresh waits for the last tracked animation across all rows, not
                        // just this one.
                        if (deliveryStatusViewsWithAnimationsInProgress.size() == 0) {
                            clearChatAnimationFlagAndRefreshChatIfNeeded(context);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );

        // Set before starting so the row view is not reused for another item while its status view
        // animates.
        ViewCompat.setHasTransientState(viewHolder.rowView, true);
        viewHolder.message_delivery_status.startAnimation(collapseAnimation);

        deliveryStatusViewsWithAnimationsInProgress.add(viewHolder.rowView);
        messageRowsAnimating.add(messageRow);
    }

    public static void startDeliveryStatusFadeInAnim(final ChatViewActivity context,
                                                     final ChatRowAdapter.ChatRowViewHolder viewHolder,
                                                     final ChatHistoryRow messageRow) {

        // If this row is already animating, clear all running animations first.
        if (messageRowsAnimating.contains(messageRow)) {
            clearDeliveryStatusAnimations(context);
        }

        viewHolder.message_delivery_status.setVisibility(View.VISIBLE);

        // The row stays tracked through both phases because only this fade's end listener untracks
        // it and triggers the refresh.
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.delivery_status_fade_in_animation);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Restores full alpha that the expand phase set to 0; the fade animation itself
                // then governs what is drawn.
                viewHolder.message_delivery_status.setAlpha(1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ViewCompat.setHasTransientState(viewHolder.rowView, false);

                deliveryStatusViewsWithAnimationsInProgress.remove(viewHolder.rowView);
                messageRowsAnimating.remove(messageRow);
                if (deliveryStatusViewsWithAnimationsInProgress.size() == 0) {
                    clearChatAnimationFlagAndRefreshChatIfNeeded(context);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ExpandAnimation expandAnimation = new ExpandAnimation(context,
                viewHolder.message_delivery_status, DELIVERY_STATUS_EXPAND_COLLAPSE_DURATION);
        expandAnimation.setInterpolator(context, android.R.anim.decelerate_interpolator);
        expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Keeps the status hidden while its space opens up, so the text appears
                        // only in the fade phase.
                        viewHolder.message_delivery_status.setAlpha(0f);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Chains the fade after the expand, on the same status view.
                        viewHolder.message_delivery_status.startAnimation(fadeInAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                }
        );

        ViewCompat.setHasTransientState(viewHolder.rowView, true);
        viewHolder.message_delivery_status.startAnimation(expandAnimation);

        deliveryStatusViewsWithAnimationsInProgress.add(viewHolder.rowView);
        messageRowsAnimating.add(messageRow);
    }

    public static void initializeDeliveryStatusTextTransitionAnim(final ChatViewActivity context,
                                                                  final ChatRowAdapter.ChatRowViewHolder viewHolder,
                                                                  String beforeText, String afterText,
                                                                  final ChatHistoryRow messageRow) {

        // If this row is already animating, clear all running animations first.
        if (messageRowsAnimating.contains(messageRow)) {
            // Runs even when the texts are equal, so a call with no change still stops every
            // animation and drops a pending refresh.
            clearDeliveryStatusAnimations(context);
        }

        // Equal texts start nothing and track nothing, so they never delay a refresh.
        if (!beforeText.equals(afterText)) {
            // The before text is set first and the after text second, and the in animation's
            // listener is attached right after.
            viewHolder.message_delivery_status.setCurrentText(beforeText);
            viewHolder.message_delivery_status.setText(afterText);

            // Track the row while the in animation of the text switch runs.
            viewHolder.message_delivery_status.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Tracking starts only when the in animation actually starts, and
                            // unlike the other paths no transient state is set on the row.
                            deliveryStatusViewsWithAnimationsInProgress.add(viewHolder.rowView);
                            messageRowsAnimating.add(messageRow);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            deliveryStatusViewsWithAnimationsInProgress.remove(viewHolder.rowView);
                            messageRowsAnimating.remove(messageRow);
                            if (deliveryStatusViewsWithAnimationsInProgress.size() == 0) {
                                clearChatAnimationFlagAndRefreshChatIfNeeded(context);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    }
            );
        }
    }

    /* ### UTILITY FUNCTIONS ### */

    private static void clearAnimationTree(View view) {
        // findViewById returns null for a row view without a status child; this stops recursion at
        // leaves too.
        if (view == null) {
            return;
        }
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Recursion reaches every descendant, so nested animations are cleared as well.
                clearAnimationTree(group.getChildAt(i));
            }
        }
    }

    private static void clearChatAnimationFlagAndRefreshChatIfNeeded(ChatViewActivity context) {
        // The flag is cleared even when no refresh is pending.
        context.setDeliveryStatusAnimate(false);

        if (isPendingChatRefresh != PENDING_CHAT_REFRESH_NO) {
            // For example, pending 2 gives true (scroll to bottom) and pending 1 gives false.
            boolean needsScrollToBottom = (isPendingChatRefresh ==
                    PENDING_CHAT_REFRESH_YES_SCROLL_TO_BOTTOM);

            // Reset, and the failsafe marked not posted, before triggerUpdate. A
            // setPendingChatRefresh made during the update therefore starts a fresh cycle with its
            // own failsafe instead of being wiped.
            isPendingChatRefresh = PENDING_CHAT_REFRESH_NO;
            // The refresh happens now, so the failsafe is no longer needed
            mHandler.removeCallbacks(failsafeChatRefreshRunnable);
            failsafeChatRefreshRunnable.currentlyPosted = false;

            context.triggerUpdate(needsScrollToBottom);
        }
    }

    /**
     * Drops the pending refresh without running it; only later calls to setPendingChatRefresh
     * schedule one again.
     */
    public static void clearDeliveryStatusAnimations(ChatViewActivity context) {
        context.setDeliveryStatusAnimate(false);

        // Reset before clearing, so an end listener that runs during clearing and empties the set
        // finds no refresh to perform.
        isPendingChatRefresh = PENDING_CHAT_REFRESH_NO;
        // Iterates a copy, so listeners that remove entries while animations are cleared cannot
        // disturb the loop.
        for (View v : new ArrayList<View>(deliveryStatusViewsWithAnimationsInProgress)) {
            clearAnimationTree(v.findViewById(R.id.message_delivery_status));
            ViewCompat.setHasTransientState(v, false);
        }
        deliveryStatusViewsWithAnimationsInProgress.clear();
        messageRowsAnimating.clear();

        mHandler.removeCallbacks(failsafeChatRefreshRunnable);
        failsafeChatRefreshRunnable.currentlyPosted = false;
    }

    public static void setPendingChatRefresh(ChatViewActivity context, boolean isSendingNewMessage) {
        // For example, true gives 2 (refresh and scroll to bottom) and false gives 1. A later call
        // overwrites an earlier kind.
        isPendingChatRefresh = (isSendingNewMessage) ? PENDING_CHAT_REFRESH_YES_SCROLL_TO_BOTTOM : PENDING_CHAT_REFRESH_YES;

        // Only the first call posts; later calls do not push the deadline back, so the failsafe
        // fires 800 ms after the first call. Their context is ignored until the next post.
        if (!failsafeChatRefreshRunnable.currentlyPosted) {
            failsafeChatRefreshRunnable.context = context;

            failsafeChatRefreshRunnable.currentlyPosted = true;
            mHandler.postDelayed(failsafeChatRefreshRunnable,
                    FAILSAFE_CHAT_REFRESH_DELAY_IN_MILLIS);
        }
    }

    /* ### ANIMATION CLASSES ### */

    public static class ExpandAnimation extends Animation {

        private ChatViewActivity context;
        private View mAnimatedView;
        private int mMarginStart;
        private int mMarginEnd = 0;

        private ViewGroup.MarginLayoutParams mViewLayoutParams;

        public ExpandAnimation(ChatViewActivity context, View view, int duration) {
            setDuration(duration);
            this.context = context;
            mAnimatedView = view;
            mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // The constructor already pulls the view up by its full layout height, before the
            // animation starts. The cast needs MarginLayoutParams, and height must be a pixel
            // size.
            mViewLayoutParams.bottomMargin = view.getLayoutParams().height * -1;
            mMarginStart = mViewLayoutParams.bottomMargin;
            view.setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // For a height of 40, the start margin is -40, so at time 0.5 the margin is -40 +
            // (int)(40 * 0.5) = -20, and at 1 it reaches 0.
            mViewLayoutParams.bottomMargin = mMarginStart +
                    (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
            mAnimatedView.requestLayout();
            // Called on every frame so the activity can keep the growing status in view.
            context.scrollWithExpandingDeliveryStatusViewIfNeeded();
        }
    }

    public static class CollapseAnimation extends Animation {

        private View mAnimatedView;
        private int mMarginStart = 0;
        private int mMarginEnd;

        private ViewGroup.MarginLayoutParams mViewLayoutParams;

        public CollapseAnimation(View view, int duration) {
            setDuration(duration);
            mAnimatedView = view;
            mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Starts from a fully open margin regardless of where an interrupted expand left it.
            mViewLayoutParams.bottomMargin = 0;
            mMarginEnd = view.getLayoutParams().height * -1;
            view.setVisibility(View.VISIBLE);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            mViewLayoutParams.bottomMargin = mMarginStart +
                    (int) ((mMarginEnd - mMarginStart) * interpolatedTime);

            // Alpha reaches exactly 0 at the end, matching the GONE set by the collapse listener.
            mAnimatedView.setAlpha(1f - interpolatedTime);
            mAnimatedView.requestLayout();
        }
    }

    public static class AdjustTopMarginAnimation extends Animation {

        private View mAnimatedView;
        private int mTopMarginStart;
        private int mTopMarginEnd;

        private ViewGroup.MarginLayoutParams mLayoutParams;

        /**
         * Animates the top margin of the view, shifting it by the given distance.
         *
         * @param view              the view to animate
         * @param shiftDistanceInPx the amount to shift the top margin by
         * @param duration          the animation duration in milliseconds
         */
        public AdjustTopMarginAnimation(View view, int shiftDistanceInPx, int duration) {
            mAnimatedView = view;
            mLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            mTopMarginStart = mLayoutParams.topMargin;
            // The shift may be negative. For a top margin of 10 and a shift of -30, the end is
            // -20, and at time 0.5 the margin is 10 + (int)(-30 * 0.5) = -5.
            mTopMarginEnd = mTopMarginStart + shiftDistanceInPx;
            setInterpolator(new DecelerateInterpolator());
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // The int cast truncates toward zero, so intermediate margins may lag by under one
            // pixel, while time 1 lands exactly on the end value.
            mLayoutParams.topMargin = mTopMarginStart + (int) ((mTopMarginEnd - mTopMarginStart) * interpolatedTime);
            mAnimatedView.requestLayout();
        }
    }
}
