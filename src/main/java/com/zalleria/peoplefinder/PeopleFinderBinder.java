/*
 * Binder that sits between clients and a PeopleFinder service. Scan and broadcast calls set local
 * flags and are then forwarded to the service, while found devices go to the nearby state manager.
 * Devices are accepted only while the app is in the foreground. While holding is on, they collect
 * in a static list until sendHeldNewDevices delivers them or clearPendingNewDevices drops them.
 * Static foreground and background hooks manage the wakeup alarm.
 */
package com.zalleria.peoplefinder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalleria.ProximityBinder;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.xmpp.XMPPBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PeopleFinderBinder extends ProximityBinder {
	public interface onResultsListener {
		void onResults();
	};
	final static String TAG = "PeopleFinderBinder";
	private boolean allowScan = false;
	private boolean holdNewDevices = false;
	private boolean allowBroadcast = false;
	private BluetoothAdapter bluetoothAdapter;
	private static PendingIntent alarmIntent;
	private static AlarmManager alarmMgr;
	XMPPBinder xmppBinder;

	/**
	 * Static, so devices held through one binder are seen by, and cleared through, every other
	 * instance.
	 */
	private static List<NearbyDevice> pendingNewDevices = new ArrayList<NearbyDevice>();
	
	
	public PeopleFinderBinder(PeopleFinder svc, Context ctx, StateManagerLoader loader) {
		super(svc, ctx, loader);
	}
	
	public static void onAppForeground(Context ctx) {
		turnOffWakeupAlarms(ctx);
	}
	
	public static void onAppBackground(Context ctx) {
		turnOnWakeupAlarms(ctx);
	}
	
	public void setHoldNewDevices(boolean b) {
		holdNewDevices = b;
	}
	
	private static void turnOnWakeupAlarms(Context ctx) {
			Log.d(TAG, "TurnOnWakeupAlarms");
	}
	
	/**
	 * The PendingIntent is rebuilt with the same receiver class and request code 0, so
	 * AlarmManager.cancel matches an alarm registered with an equal intent and removes it.
	 */
	private static void turnOffWakeupAlarms(Context ctx) {
		Intent intent = new Intent(ctx, PFWakefulReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Log.d(TAG, "TurnOffWakeupAlarms");
		alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(alarmIntent);
	}

	/**
	 * Flushes the held list with the caller's timeout and then empties it, whereas addDevices
	 * delivers directly with a timeout of -1.
	 */
	public void sendHeldNewDevices(int timeout) {
		Log.d(TAG, "sendHeldNewDevices");

		getNearbyStateManager().addDevices(pendingNewDevices, true, true, timeout);
		pendingNewDevices.clear();
	}
	
	public void clearPendingNewDevices() {
		Log.d(TAG, "clearPendingNewDevices");
		pendingNewDevices.clear();
	}	
	
	public void addDevice(NearbyDevice newDevice) {
		// Outside the foreground the device is dropped rather than held, whatever holdNewDevices
		// says.
		if (MyInfo.isInForeground()) {
			Log.d(TAG, "addDevice");
			if (holdNewDevices) {
				pendingNewDevices.add(newDevice);
			} else {
				getNearbyStateManager().addDevice(newDevice, true, true);
			}
		}
	}


	public void addDevices(Collection<NearbyDevice> newDevices) {
		if (MyInfo.isInForeground()) {
			Log.d(TAG, "addDevices");
			if (holdNewDevices) {
				pendingNewDevices.addAll(newDevices);
			} else {
				getNearbyStateManager().addDevices(newDevices, true, true, -1);
			}
		}
	}
	
	public void removeDevicesByTokens(Collection<String> tokens, Map<String, NearbyDevice> secondaryDeviceCache) {
		Log.d(TAG, "removeDevicesByTokens");
		getNearbyStateManager().removeDeviceByTokens(tokens, true, secondaryDeviceCache);
	}

	public void removeDeviceByAddr(String addr) {
		Log.d(TAG, "removeDeviceByAddr");
		getNearbyStateManager().removeDevice(addr, true);
	}

	public void notifyStillHere(Collection<NearbyDevice> devices, int timeout) {
		Log.d(TAG, "notifyStillHere");
		getNearbyStateManager().currentDevices(devices, true, timeout);
	}

	/**
	 * The flag is set before the service is told to start, so the service's scan loop sees
	 * scanningAllowed as true; stopScanning clears it first for the same reason.
	 */
	public void startScanning() {
		Log.d(TAG, "startScanning");
		allowScan = true;
		((PeopleFinder) getService()).startScanning();
	}
	
	public void startBroadcasting() {
		Log.d(TAG, "startBroadcasting");
		allowBroadcast = true;
		((PeopleFinder) getService()).startBroadcasting();
	}
	
	public void stopBroadcasting() {
		Log.d(TAG, "stopBroadcasting");
		allowBroadcast = false;
		((PeopleFinder) getService()).stopBroadcasting();
	}
	
	/**
	 * Passes no listener, so nothing is notified when this one-off scan returns results.
	 */
	public void performOneScan() {
		((PeopleFinder) getService()).performOneScan(ctx, null);
	}

	public void stopScanning() {
		Log.d(TAG, "stopScanning");
		allowScan = false;
		((PeopleFinder) getService()).stopScanning();
	}

	public void reloadDevices() {
		Log.d(TAG, "reloadDevices");
		((PeopleFinder) service).refreshBinder();
	}
	/**
	 * Being off the radar overrides the flag: scanning counts as allowed only when both conditions
	 * hold.
	 */
	public boolean scanningAllowed() {
		return allowScan && !MyInfo.isOffTheRadar();
	}

	public void setBluetoothAdapter(BluetoothAdapter adapter) {
		Log.d(TAG, "setBluetoothAdapter");
		bluetoothAdapter = adapter;
	}
	
	public BluetoothAdapter getBluetoothAdapter() {
		Log.d(TAG, "getBluetoothAdapter");
		return bluetoothAdapter;
	}
	
	public void setXMPPBinder(XMPPBinder xmppBinder) {
		Log.d(TAG, "setXMPPBinder");
		this.xmppBinder = xmppBinder;
	}
	
	public XMPPBinder getXMPPBinder() {
		Log.d(TAG, "getXMPPBinder");
		return xmppBinder;
	}
	
	/**
	 * Sets the flag without starting or stopping the service, unlike startScanning and
	 * stopScanning.
	 */
	public void setScanningAllowed(boolean b) {
		Log.d(TAG, "setScanningAllowed");
		allowScan = b;
	}
	
	public boolean supportsScanning() {
		Log.d(TAG, "supportsScanning");
		return ((PeopleFinder) getService()).supportsScanning();
	}

	public void resetTokenFor(String token) {
		Log.d(TAG, "resetTokenFor");
		((PeopleFinder) getService()).resetToken(token);
	}
}
