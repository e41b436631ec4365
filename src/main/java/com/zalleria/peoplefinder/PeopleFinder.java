/*
 * Abstract Android service that defines what a proximity finder must provide: continuous or
 * one-off scanning with a results listener, broadcasting, a seen-event timeout, token reset and
 * access to its binder. isScanAllowed is a shared check that requires both the coarse and the fine
 * location permission.
 */
package com.zalleria.peoplefinder;

import android.Manifest;
import android.app.Service;
import android.content.Context;

import com.zalleria.utils.PermissionsHelper;

public abstract class PeopleFinder extends Service {

	public PeopleFinder() {
	}

	public abstract void setSeenEventTimeout(int timeout);
	public abstract int getSeenEventTimeout();
	public abstract PeopleFinderBinder getBinder();
	public abstract void startScanning();
	public abstract void stopScanning();
	public abstract boolean supportsScanning();
	public abstract void performOneScan(Context ctx, PeopleFinderBinder.onResultsListener listener);
	public abstract void startBroadcasting();
	public abstract void stopBroadcasting();
	public abstract void refreshBinder();
	public abstract void resetToken(String token);
	protected boolean isScanAllowed(Context ctx) {
		return PermissionsHelper.hasPermissions(ctx, new String[] {
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.ACCESS_FINE_LOCATION }
		);
	}
}
