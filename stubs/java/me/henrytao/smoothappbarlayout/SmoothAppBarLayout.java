/*
 * Stand-in for me.henrytao.smoothappbarlayout.SmoothAppBarLayout (smooth-app-bar-layout library, not
 * served): an AppBarLayout of the design library. It collapses as AppBarLayout does (its children's
 * scroll flags and minimum heights decide); the minimum height set on it is its own View minimum.
 */
package me.henrytao.smoothappbarlayout;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

public class SmoothAppBarLayout extends AppBarLayout {

    public SmoothAppBarLayout(Context context) {
        super(context);
    }

    public SmoothAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
