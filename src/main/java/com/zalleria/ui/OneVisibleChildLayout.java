/*
 * A ViewFlipper that fades each newly shown child in over 400 ms, with a helper that delays
 * showing a loading child. showLoadingIfNeeded hides the whole layout and, after LOADING_DELAY ms,
 * shows the given child only if the layout is still hidden. Any setDisplayedChild call made before
 * then makes the layout visible and so cancels that switch.
 */
package com.zalleria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.zalleria.ui.utils.BezierInterpolator;

public class OneVisibleChildLayout extends ViewFlipper {
    private static final int LOADING_DELAY = 500;
    
    public OneVisibleChildLayout(Context context) {
        super(context);
        init();
    }

    public OneVisibleChildLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        animation.setDuration(400);
        animation.setInterpolator(new BezierInterpolator());
        setInAnimation(animation);
    }

    public void showLoadingIfNeeded(final int child) {
    	setVisibility(View.GONE);
    	postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getVisibility() == View.GONE) {
					setDisplayedChild(child);
				}
			}
		}, LOADING_DELAY);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Asking for the child already on screen does nothing, and does not make the layout
        // visible. Child 0 is the exception: asking for it always unhides the layout and sets it
        // again.
        if (whichChild != getDisplayedChild() || (whichChild == 0)) {
            setVisibility(View.VISIBLE);
            super.setDisplayedChild(whichChild);
        }
    }
}
