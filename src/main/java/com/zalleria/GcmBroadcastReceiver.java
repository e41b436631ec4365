package com.zalleria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives pushes (and the retries GCMReceiver schedules with the same extras) and hands them to
 * the GCMReceiver service, holding a wake lock until GCMReceiver calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName receiver = new ComponentName(context.getPackageName(), GCMReceiver.class.getName());
        startWakefulService(context, intent.setComponent(receiver));
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
