package com.zalleria.utils;

import android.graphics.drawable.Drawable;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

public class FrescoUtils {

    /**
     * Sets the drawable drawn behind whatever the view's controller loads; null removes it. Rows
     * use it to show a local preview until the remote image arrives, and to clear a recycled row's
     * previous picture.
     */
    public static void setBackgroundImage(SimpleDraweeView view, Drawable drawable) {
        if (view == null || !view.hasHierarchy()) {
            return;
        }
        GenericDraweeHierarchy hierarchy = view.getHierarchy();
        hierarchy.setBackgroundImage(drawable);
    }
}
