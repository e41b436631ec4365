package com.zalleria.utils;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.utils.BaseProximityInterface;

import java.io.File;

/**
 * The ScreenshotsContentObserver listens for screenshots, and if it finds
 * that one is taken, it sends a screenshot taken message.
 */
public class ScreenshotsContentObserver extends ContentObserver {

    private Handler handler;
    private BaseProximityInterface activity;
    /**
     * Because this starts at construction time, changes in the first second after creation are
     * ignored.
     */
    private long lastActualChangeTime = System.currentTimeMillis();
    private boolean isRegistered = false;

    /**
     * ContentObserver constructor.
     * @param activity the current Activity
     * @param handler which HandlerThread should this observer be working on
     */
    public ScreenshotsContentObserver(BaseProximityInterface activity, Handler handler) {
        super(handler);
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Ignore changes within a second of the last detected screenshot.
        long currentTime = System.currentTimeMillis();
        // Changes within 1000 ms of the last sent screenshot message are ignored, so a burst of
        // callbacks sends one message.
        if (currentTime - lastActualChangeTime >= 1000) {
            // The accepted modification window runs from 2500 ms before now to 1000 ms after. At
            // now = 10000, files modified between 7500 and 11000 count.
            long previousTimeCutoffForScreenshot = currentTime - 2500;
            long futureTimeCutoffForScreenshot = currentTime + 1000;

            // Only scan while disappearing rows are shown or were shown until recently.
            if (!ChatViewActivity.anyRowsDisappearing() &&
                    previousTimeCutoffForScreenshot > ChatViewActivity.getTimeOfLastChangeFromDisappearingRowsToNoDisappearingRows()) {
                // Returns when no rows are disappearing and the last switch to none happened more
                // than 2500 ms ago.
                return;
            }

            File file = new File(ImageUtils.getScreenshotsPath());

            if (file.isDirectory()) {
                File[] fileList = file.listFiles();

                // listFiles() returns null on an I/O error, and an empty directory has nothing to
                // scan.
                if (fileList != null && fileList.length > 0) {
                    // Scan from the end of the listing, looking for a file modified around now
                    for (int i = fileList.length - 1; i >= 0; i--) {
                        File screenshotFile = fileList[i];
                        long lastModifiedTime = screenshotFile.lastModified();
                        if (lastModifiedTime <= futureTimeCutoffForScreenshot && lastModifiedTime >= previousTimeCutoffForScreenshot) {
                            ChatViewActivity.sendScreenshotTakenMessage(activity);
                            // This updates only after a message is sent, so unmatched changes do
                            // not restart the debounce.
                            lastActualChangeTime = currentTime;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Quits the looper of the handler, if it has one.
     */
    public void endHandlerThread() {
        // quit() stops the looper this observer's callbacks run on and drops messages still
        // queued.
        if (handler.getLooper() != null) {
            this.handler.getLooper().quit();
        }
    }

    /**
     * This only records the caller's state. The observer never registers or unregisters itself.
     */
    public void setIsRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public boolean isRegistered() {
        return isRegistered;
    }
}
