package com.zalleria.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalleria.R;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.utils.ViewUtils;
import com.zalleria.utils.ProximityPreferenceUtils;

/**
 * Tab strip for a ViewPager. Type 0 shows the icons of a MainPagerAdapter with a badge on each
 * tab; the other types show the page titles. The selected tab is drawn opaque and the others faded,
 * with an optional underline under the selected tab.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private static final int TABS_TYPE_ICONS = 0;
    private static final String BADGE_TAG = "badge";

    private static final float UNSELECTED_ALPHA = 0.5f;
    private static final int INDICATOR_HEIGHT_DP = 2;
    private static final int TITLE_TEXT_SIZE_SP = 14;
    private static final int TAB_PADDING_DP = 12;
    private static final int BADGE_SIZE_DP = 18;
    private static final int DOT_BADGE_SIZE_DP = 8;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener userPageChangeListener;
    private MainActivity activity;

    private int tabsType = 1;
    private boolean distributeEvenly = false;
    private boolean evenlyEffect = false;

    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);

        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setTabsType(int tabsType) {
        this.tabsType = tabsType;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * No underline under the selected tab; the selection shows only in the tabs themselves.
     */
    public void hideSelector() {
        tabStrip.showIndicator = false;
        tabStrip.invalidate();
    }

    /**
     * While the pager scrolls, the two tabs it moves between fade into each other evenly with the
     * scroll, instead of switching when the page is selected.
     */
    public void enableEvenlyEffect() {
        evenlyEffect = true;
    }

    /**
     * The host whose counts fill the badges.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The listener gets every pager event after the tabs have followed it.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        userPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Chats tab: number of chats with unread messages, or a dot for chats with a new badge only.
     * Friends tab: number of people who added me. An empty count hides the badge.
     */
    public void refreshTabBadge(int position) {
        if (position >= tabStrip.getChildCount()) {
            return;
        }
        TextView badge = (TextView) tabStrip.getChildAt(position).findViewWithTag(BADGE_TAG);
        if (badge == null || activity == null) {
            return;
        }

        int count = 0;
        boolean dot = false;
        if (position == MainActivity.CHATS_TAB_INDEX) {
            count = ChatListFragment.getUnreadChatsCount();
            dot = !ProximityPreferenceUtils.getNewDotBadgeChatIds(activity).isEmpty();
        } else if (position == MainActivity.FRIENDS_TAB_INDEX) {
            count = activity.getAddedMeCount();
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
        if (count > 0) {
            badge.setText(String.valueOf(count));
            params.height = ViewUtils.getPxFromDP(getContext(), BADGE_SIZE_DP);
            params.width = LayoutParams.WRAP_CONTENT;
            badge.setMinWidth(params.height);
            badge.setVisibility(View.VISIBLE);
        } else if (dot) {
            badge.setText(null);
            params.height = ViewUtils.getPxFromDP(getContext(), DOT_BADGE_SIZE_DP);
            params.width = params.height;
            badge.setMinWidth(0);
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
        badge.setLayoutParams(params);
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            if (tabsType == TABS_TYPE_ICONS && adapter instanceof MainPagerAdapter) {
                tabView = createIconTabView(((MainPagerAdapter) adapter).getDrawableId(i));
            } else {
                tabView = createTitleTabView(adapter.getPageTitle(i));
            }

            LinearLayout.LayoutParams params;
            if (distributeEvenly) {
                params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            } else {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }

            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabStrip.addView(tabView, params);

            if (tabsType == TABS_TYPE_ICONS) {
                refreshTabBadge(i);
            }
        }
        updateSelection(viewPager.getCurrentItem(), 0f);
    }

    private View createIconTabView(int drawableId) {
        Context context = getContext();
        int padding = ViewUtils.getPxFromDP(context, TAB_PADDING_DP);

        FrameLayout tab = new FrameLayout(context);
        tab.setBackgroundResource(selectableBackground());

        ImageView icon = new ImageView(context);
        icon.setImageResource(drawableId);
        icon.setPadding(padding, padding, padding, padding);
        tab.addView(icon, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        TextView badge = new TextView(context);
        badge.setTag(BADGE_TAG);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        badge.setTypeface(Typeface.DEFAULT_BOLD);
        badge.setGravity(Gravity.CENTER);
        int badgePadding = ViewUtils.getPxFromDP(context, 4);
        badge.setPadding(badgePadding, 0, badgePadding, 0);
        GradientDrawable badgeBackground = new GradientDrawable();
        badgeBackground.setCornerRadius(ViewUtils.getPxFromDP(context, BADGE_SIZE_DP / 2));
        badgeBackground.setColor(getResources().getColor(R.color.main_accent_color));
        badge.setBackgroundDrawable(badgeBackground);
        badge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                ViewUtils.getPxFromDP(context, BADGE_SIZE_DP), Gravity.CENTER);
        // To the upper right of the icon.
        badgeParams.leftMargin = ViewUtils.getPxFromDP(context, 20);
        badgeParams.bottomMargin = ViewUtils.getPxFromDP(context, 14);
        tab.addView(badge, badgeParams);
        return tab;
    }

    private View createTitleTabView(CharSequence title) {
        Context context = getContext();
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SIZE_SP);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setAllCaps(true);
        textView.setSingleLine();
        textView.setText(title);
        textView.setBackgroundResource(selectableBackground());
        int padding = ViewUtils.getPxFromDP(context, TAB_PADDING_DP);
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private int selectableBackground() {
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;
    }

    /**
     * position is the page on the left of the scroll, offset how far the pager is on its way to the
     * next page (0 when settled).
     */
    private void updateSelection(int position, float offset) {
        int selected = offset > 0.5f ? position + 1 : position;
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            View tab = tabStrip.getChildAt(i);
            tab.setSelected(i == selected);
            float alpha;
            if (evenlyEffect && i == position) {
                alpha = 1f - (1f - UNSELECTED_ALPHA) * offset;
            } else if (evenlyEffect && i == position + 1) {
                alpha = UNSELECTED_ALPHA + (1f - UNSELECTED_ALPHA) * offset;
            } else {
                alpha = i == selected ? 1f : UNSELECTED_ALPHA;
            }
            tab.setAlpha(alpha);
        }
        tabStrip.onViewPagerPageChanged(position, offset);
        scrollToTab(position, offset);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            int targetScrollX = tab.getLeft() + Math.round(offset * tab.getWidth());
            scrollTo(targetScrollX, 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position < tabStrip.getChildCount()) {
                updateSelection(position, positionOffset);
            }
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A tap moves the pager without scroll events while idle; the tabs follow here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                updateSelection(position, 0f);
            }
            if (userPageChangeListener != null) {
                userPageChangeListener.onPageSelected(position);
            }
        }
    }

    /**
     * The row of tabs, which draws the underline under the selected one.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private boolean showIndicator = true;
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
            indicatorHeight = ViewUtils.getPxFromDP(context, INDICATOR_HEIGHT_DP);
            indicatorPaint.setColor(context.getResources().getColor(R.color.main_accent_color));
        }

        void onViewPagerPageChanged(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (!showIndicator || getChildCount() == 0 || position >= getChildCount()) {
                return;
            }
            View tab = getChildAt(position);
            float left = tab.getLeft();
            float right = tab.getRight();
            if (offset > 0f && position < getChildCount() - 1) {
                View next = getChildAt(position + 1);
                left = offset * next.getLeft() + (1f - offset) * left;
                right = offset * next.getRight() + (1f - offset) * right;
            }
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
