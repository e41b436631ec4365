package com.zalleria.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Unit conversions, screen sizes and window (status bar, full screen) helpers shared by the
 * screens.
 */
public class ViewUtils {

    /**
     * Width of a location preview in a chat row, in pixels. 0 until the chat adapter sets it.
     */
    private static int preferredLocationWidth = 0;

    /**
     * Rounded to whole pixels. Example: 20dp at density 2.0 gives 40.
     */
    public static int getPxFromDP(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Scaled pixels follow the user's font size as well as the density.
     */
    public static int getPxFromSP(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Size of the display area available to the app, without the system decorations.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static void setPrefferedLocationWidth(int width) {
        preferredLocationWidth = width;
    }

    /**
     * Side of the location snapshot: the width a chat row gives a location, or three quarters of
     * the screen width while no chat has set it.
     */
    public static double getLocationSize(Context context) {
        if (preferredLocationWidth > 0) {
            return preferredLocationWidth;
        }
        return getScreenWidth(context) * 3.0 / 4.0;
    }

    /**
     * True when the text of the view is cut short by an ellipsis on any line. Needs a laid out
     * view.
     */
    public static boolean isEllipsized(TextView textView) {
        Layout layout = textView.getLayout();
        if (layout != null) {
            for (int line = 0; line < layout.getLineCount(); line++) {
                if (layout.getEllipsisCount(line) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Colours the view's current background (a shape from the resources, or a plain colour)
     * without changing the drawable shared with other views.
     */
    public static void initBackgroundColor(View view, int color) {
        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
        } else if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background.mutate()).getPaint().setColor(color);
        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background.mutate()).setColor(color);
        } else {
            view.setBackgroundColor(color);
        }
    }

    /**
     * Must run before setContentView. Only the platform window loses its title: an AppCompat
     * activity keeps its support action bar, which the caller hides itself.
     */
    public static void makeFullScreenWithoutTitleBar(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Status bar colours exist from Lollipop on; earlier versions keep theirs.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Shows or hides the status bar. With immersive false this is the full screen window flag,
     * and the content moves up into the freed space. With immersive true the bar is hidden
     * through the system UI flags and the content is laid out behind it either way, so it does
     * not move.
     */
    public static void setStatusBarVisible(Activity activity, boolean visible, boolean immersive) {
        Window window = activity.getWindow();
        if (immersive) {
            View decorView = window.getDecorView();
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (!visible) {
                flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            decorView.setSystemUiVisibility(flags);
        } else if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
