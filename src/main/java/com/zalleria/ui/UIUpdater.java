/*
 * Runs a given Runnable on the main thread, either repeatedly at a fixed interval or once on
 * request from any thread. Repeated one-off requests are merged while one is still pending.
 */
package com.zalleria.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public class UIUpdater {

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private int UPDATE_INTERVAL = 2000; // 2 seconds
    private Runnable mStatusChecker;
    private Runnable updater;
    /**
     * True while a post from remoteUpdate is still waiting to run.
     */
    private AtomicBoolean updatePosted = new AtomicBoolean(false);

    public Runnable updateOnceRunnable = new Runnable() {
        @Override
        public void run() {
            updateOnce();
        }
    };

    public UIUpdater() {

    }

    public UIUpdater(final Runnable uiUpdater) {
        updater = uiUpdater;
        mStatusChecker = new Runnable() {
            // The first run only schedules the next one, so startUpdates does not update at once.
            // The flag is never reset, so a later startUpdates updates immediately.
            private boolean firstRun = true;

            @Override
            public void run() {
                if (!firstRun) {
                    uiUpdater.run();
                }
                firstRun = false;
                mHandler.postDelayed(mStatusChecker, UPDATE_INTERVAL);
            }
        };
    }

    public void updateOnce() {
        // The flag is cleared before running, so a request made during the update queues a fresh
        // one.
        updatePosted.set(false);
        updater.run();
    }

    /*
     * Post an update request to the UI thread.
     * It's for updates from other threads.
     */
    public void remoteUpdate() {
        // Only the caller that flips the flag from false to true posts; the others return.
        if (updatePosted.compareAndSet(false, true)) {
            mHandler.post(updateOnceRunnable);
        }
    }

    public void forceRemoteUpdate() {
        updatePosted.set(false);
        mHandler.post(updateOnceRunnable);
    }

    public void post(Runnable r) {
        mHandler.post(r);
    }

    public UIUpdater(final Runnable uiUpdater, int updateInterval) {
        this(uiUpdater);
        // mStatusChecker reads UPDATE_INTERVAL on each run, so setting it after this() still takes
        // effect.
        UPDATE_INTERVAL = updateInterval;
    }

    /**
     * Starts regular updates with the set interval
     */
    public synchronized void startUpdates() {
        mStatusChecker.run();
    }

    /**
     * Stops regular updates.
     */
    public synchronized void stopUpdates() {
        // Dropping the queued run ends the cycle, because each run schedules the next one.
        mHandler.removeCallbacks(mStatusChecker);
    }

}
