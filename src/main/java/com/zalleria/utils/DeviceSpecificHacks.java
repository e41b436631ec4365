package com.zalleria.utils;

import android.content.Context;
import android.os.Build;
import android.view.ContextThemeWrapper;

/**
 * Workarounds for platform bugs that only some devices have.
 */
public class DeviceSpecificHacks {

    /**
     * Samsung's Android 5.0 and 5.1 builds crash when the Material date picker is opened in some
     * locales (a missing resource in their calendar view). On those devices the dialog is given a
     * Holo dialog theme, which uses the old picker; everywhere else the context is returned as it
     * is.
     */
    public static Context hackForBrokenDatePickerDialogOnSamsungDevices(Context context) {
        if (isBrokenSamsungDevice()) {
            return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        }
        return context;
    }

    private static boolean isBrokenSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
}
