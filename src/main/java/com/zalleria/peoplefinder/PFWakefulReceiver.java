/*
 * Starts PFBackgroundProcess as a wakeful service, holding a wake lock while it launches, unless a
 * pass is already flagged as running; the service releases the lock through completeWakefulIntent.
 */
package com.zalleria.peoplefinder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class PFWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	
    	if(!PFBackgroundProcess.isRunning) {
    		Log.d("PeopleFinderBinder", "Background processing started");
    		
    		// Start the service, keeping the device awake while it is launching.
    		Intent service = new Intent(context, PFBackgroundProcess.class);
    		startWakefulService(context, service);
    	} else {
    		Log.d("PeopleFinderBinder", "Background process already running, not duplicating");
    	}
        
    }
}
