package com.zalleria;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.zalleria.asmack.StethoDebugger;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.LocationUtils;

/**
 * Process-wide setup, before any activity, service or receiver runs: the image pipeline behind
 * every drawee view, the folder for the media files of chat rows, the context analytics events are
 * sent with, location updates (seen events carry the last known position), and the debugger that
 * shows the XMPP traffic to Stetho's inspector when debug mode is on.
 */
public class ProximityApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fresco.initialize(this);

        ChatHistoryRow.setCacheDir(AndroidUtil.getCacheDir(this));

        AnalyticsUtils.setContext(this);

        LocationUtils.beginLocationUpdate(this);
        LocationUtils.connect();

        System.setProperty("smack.debuggerClass", StethoDebugger.class.getName());
    }
}
