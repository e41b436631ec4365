/*
 * When a broadcast arrives and the app is not in the foreground, hands the context to
 * PeopleFinderBinder.onAppBackground.
 */
package com.zalleria.peoplefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalleria.dal.MyInfo;

public class OnBootReceiver extends BroadcastReceiver 
{
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	if (!MyInfo.isInForeground())
    		PeopleFinderBinder.onAppBackground(context);
    }
}
