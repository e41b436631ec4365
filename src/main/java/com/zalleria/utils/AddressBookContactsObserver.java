/*
 * Merges bursts of contact changes into one delayed update. The first change seen while the sync
 * adapter is not running sets a static flag and schedules an UpdateFromAddressBookTask 1.5 s
 * later. While the flag stays true, further changes schedule nothing.
 */
package com.zalleria.utils;

import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Handler;

import com.zalleria.ContactsSyncAdapterService;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.utils.BaseProximityInterface;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class AddressBookContactsObserver extends ContentObserver {

    BaseProximityInterface activity;
    public static int UPDATE_DELAY_IN_MILLIS = 1500;

    Timer delayedUpdateTimer = new Timer();
    /**
     * Static, so all observer instances share the one pending-update flag.
     */
    public static AtomicBoolean updateScheduled = new AtomicBoolean(false);

    public AddressBookContactsObserver(BaseProximityInterface activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        // compareAndSet lets only one caller win, even if notifications arrive at the same time.
        if (!ContactsSyncAdapterService.isRunning() && updateScheduled.compareAndSet(false, true)) {
            DelayedUpdateTimerTask delayedUpdateTimerTask = new DelayedUpdateTimerTask();
            delayedUpdateTimer.schedule(delayedUpdateTimerTask, UPDATE_DELAY_IN_MILLIS);
        }
    }

    private class DelayedUpdateTimerTask extends TimerTask {

        @Override
        public void run() {
            final UpdateFromAddressBookTask updateFromAddressBookTask = new UpdateFromAddressBookTask(activity, null);
            // Started from the Timer thread on the thread-pool executor, so it can run alongside
            // other AsyncTasks instead of waiting in the serial queue.
            updateFromAddressBookTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
