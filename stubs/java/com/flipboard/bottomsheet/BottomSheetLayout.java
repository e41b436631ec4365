/*
 * Stand-in for com.flipboard.bottomsheet.BottomSheetLayout (Flipboard bottomsheet-core, not served): a
 * FrameLayout whose first child is the content; a sheet view shown with showWithSheetView sits at the
 * bottom over the content until dismissSheet. While a sheet shows, the content can be dimmed (a tap
 * on the dim dismisses the sheet) and its touches can be held back from the content.
 */
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {

    private static final int DIM_COLOR = Color.argb(0x66, 0, 0, 0);

    private boolean mShouldDimContentView = true;
    private boolean mInterceptContentTouch = true;
    private View mSheetView;
    private View mDimView;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether the content is dimmed while a sheet shows.
     */
    public void setShouldDimContentView(boolean shouldDimContentView) {
        mShouldDimContentView = shouldDimContentView;
    }

    /**
     * Whether touches on the content are held back from it while a sheet shows (a tap then
     * dismisses the sheet).
     */
    public void setInterceptContentTouch(boolean interceptContentTouch) {
        mInterceptContentTouch = interceptContentTouch;
    }

    public boolean isSheetShowing() {
        return mSheetView != null;
    }

    /**
     * Shows the view as the sheet, at the bottom and over the content, in place of any sheet
     * showing.
     */
    public void showWithSheetView(View sheetView) {
        if (mSheetView != null) {
            removeView(mSheetView);
        }
        if (mShouldDimContentView && mDimView == null) {
            mDimView = new View(getContext());
            mDimView.setBackgroundColor(DIM_COLOR);
            mDimView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSheet();
                }
            });
            addView(mDimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        LayoutParams sheetParams = params instanceof LayoutParams
                ? (LayoutParams) params
                : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sheetParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mSheetView = sheetView;
        addView(sheetView, sheetParams);
    }

    public void dismissSheet() {
        if (mSheetView != null) {
            removeView(mSheetView);
            mSheetView = null;
        }
        if (mDimView != null) {
            removeView(mDimView);
            mDimView = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mSheetView != null && mInterceptContentTouch && mDimView == null && !isOnSheet(event)) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSheetView != null && mInterceptContentTouch && !isOnSheet(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                dismissSheet();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnSheet(MotionEvent event) {
        return event.getY() >= mSheetView.getTop() && event.getY() < mSheetView.getBottom()
                && event.getX() >= mSheetView.getLeft() && event.getX() < mSheetView.getRight();
    }
}
