package com.zalleria;

import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

/**
 * Once a test turns it on, the window manager tells the app that each window it adds is visible, as
 * on the device. Robolectric's window session leaves every window "not visible to the app", so views
 * that load only while shown, such as Fresco's drawees, wait forever; it stays off by default
 * because frames then run for every visible window, which is slow under Robolectric.
 */
@Implements(value = WindowManagerGlobal.class, isInAndroidSdk = false)
public class ShadowVisibleWindowManagerGlobal extends ShadowWindowManagerGlobal {

    static boolean windowsVisible;

    @Override
    protected WindowSessionDelegate createWindowSessionDelegate() {
        return new WindowSessionDelegate() {
            @Override
            protected Object addToDisplay(Object[] args) {
                int result = (Integer) super.addToDisplay(args);
                return windowsVisible ? result | WindowManagerGlobal.ADD_FLAG_APP_VISIBLE : result;
            }
        };
    }
}
