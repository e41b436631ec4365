/*
 * Receives Wi-Fi scan-results broadcasts and passes them to the running WifiPeopleFinder, which
 * reads the latest results itself; the intent's contents are never read.
 */
package com.zalleria.peoplefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WifiResultsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("WifiResults", "Results Incomming");
		if (WifiPeopleFinder.getInstance() != null) { // only when the wifi finder service exists
			WifiPeopleFinder.getInstance().processResults();
		}

	}

}
