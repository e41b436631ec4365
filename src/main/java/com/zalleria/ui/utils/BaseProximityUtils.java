/*
 * Keeps an activity's links to the XMPP chat service and to the BLE and Wi‑Fi people-finder
 * services in step with the activity lifecycle. onStart binds the XMPP service; its connection
 * callback hands the binder to the three state managers, replays queued XMPP actions, then binds
 * the scanners unless off the radar, whose callbacks likewise replay their own queued actions.
 * Work submitted before a binder exists is queued and run once it arrives. The static liveUtils
 * points at the instance most recently constructed or started, so the static addXMPPAction routes
 * through it. When the whole app leaves the foreground, presence goes unavailable and a
 * DisconnectTimer unbinds everything after a configured timeout unless a later onStart or
 * onDestroy cancels it.
 */
package com.zalleria.ui.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.os.AsyncTaskCompat;
import android.util.Log;

import com.zalleria.GCMReceiver;
import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.peoplefinder.BLEPeopleFinder;
import com.zalleria.peoplefinder.PeopleFinderBinder;
import com.zalleria.peoplefinder.WifiPeopleFinder;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.PeopleFinderAction;
import com.zalleria.xmpp.ProximityXMPPService;
import com.zalleria.xmpp.XMPPBinder;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.packet.Presence;

public class BaseProximityUtils {
	/**
	 * Shared by every instance; created once from the first activity and reset to the current
	 * activity on each onStart.
	 */
	static StateManagerLoader loader;

	/**
	 * Set in the constructor and in onStart; addXMPPAction sends through it, and onResume compares
	 * it to this to see if another instance started since.
	 */
	private static BaseProximityUtils liveUtils;

	private static final int REQUEST_ENABLE_BT = 127;

	/**
	 * Static and fetched once in setupBLEService on API 18 and up; while null, the BLE binder is
	 * bound but never started.
	 */
	private static BluetoothManager bluetoothManager;
	private static BluetoothAdapter mBluetoothAdapter;

	private static final String TAG = "BaseProximityUtils";

	/**
	 * All start true here; they gate which services onStart and turnOnScanners bind.
	 */
	private boolean requireXMPP = true,requireBLE=true, requireWifi=true;

	protected XMPPBinder xmppBinder = null;
	private PeopleFinderBinder blePFBinder,wifiPFBinder;

	protected UIUpdater mUIUpdater;
	protected UIUpdater mTitleUpdater;

	/**
	 * mBound turns true whenever the XMPP callback fires, even if the binder is not kept, so
	 * onStop and stopAndUnbind can still unbind. shouldSendAvailable defers the available presence
	 * until the XMPP binder connects.
	 */
	private boolean mBound = false, shouldSendAvailable = false;

	/**
	 * The XMPP queue is static and each access locks on the list itself; the BLE and Wi‑Fi queues
	 * belong to this instance and are not locked.
	 */
	private static final LinkedList<XMPPAction> pendingXmppActions = new LinkedList<XMPPAction>();
	private LinkedList<PeopleFinderAction> pendingWifiActions = new LinkedList<PeopleFinderAction>(), pendingBLEActions = new LinkedList<PeopleFinderAction>();
	/**
	 * Last mode applied; updateOffTheRadar compares against it so scanners change only when the
	 * mode does.
	 */
	private static boolean isOffTheRadar;

	boolean mPFBound = false,mWifiPFBound=false;

	private BaseProximityInterface activity;

	private static DisconnectTimer disconnectTimer;

	private static String previousView;
	private static String previousPreviousView;

	/**
	 * Previous status code, used to spot the move into connected (3); starts at 0.
	 */
	private int lastStatus;

	public BaseProximityUtils(BaseProximityInterface activity) {
		this.activity = activity;

		if(loader == null)
			loader = new StateManagerLoader.DefaultStateManagerLoader((Activity) activity);

		liveUtils = this;
	}

	protected void onCreate() {
		Log.d(activity.getTag(),"onCreate()");
	}

	/** Defines callbacks for service bindings */
	protected ServiceConnection xmppConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// If the activity left the foreground before the bind finished, the binder is not
			// stored or started.
			if(!MyInfo.isInForeground(activity.getClass())) {
				Log.d(activity.getTag(),"XMPP Service bound, but activity already closed");
				mBound = true;
			} else {
				Log.d(activity.getTag(),"XMPP Service Bound");

				// The binder gets the activity and loader before startXMPP, then releases held
				// messages.
				xmppBinder = (XMPPBinder) service;

				xmppBinder.setActivity((Activity) activity);
				xmppBinder.setLoader(loader);
				xmppBinder.startXMPP(true);
				xmppBinder.releaseMessages();

				ContactsStateManager.setXMPPBinder(xmppBinder);
				ChatViewStateManager.setXMPPBinder(xmppBinder);
				NearbyStateManager.setXMPPBinder(xmppBinder);

				mBound = true;

				// The activity is told first, queued actions are replayed next, and only then can
				// scanners start and presence be sent.
				activity.onServiceConnected(xmppBinder);

				sendPendingXMPPActions();

				if (!isOffTheRadar) turnOnScanners();

				if (shouldSendAvailable) {
					// Goes through addXMPPAction, so it reaches the binder held by liveUtils or
					// waits in the queue.
					addXMPPAction(new XMPPActions.SendPresenceAction(null, Presence.Type.available));
					shouldSendAvailable = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(activity.getTag(),"XMPP Service Disconnected");
			mBound = false;
		}
	};

	private ServiceConnection mWifiConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG,"WiFi Service Bound");
			mWifiPFBound = true;

			wifiPFBinder = (PeopleFinderBinder) service;
			wifiPFBinder.setContext((Activity) activity);
			wifiPFBinder.setLoader(loader);

			// Passes whatever XMPP binder this instance holds right now, which can be null.
			wifiPFBinder.setXMPPBinder(getXMPPBinder());

			ContactsStateManager.setWifiBinder(wifiPFBinder);
			ChatViewStateManager.setWifiBinder(wifiPFBinder);
			NearbyStateManager.setWifiBinder(wifiPFBinder);

			wifiPFBinder.startScanning();

			sendPendingWifiActions();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mWifiPFBound = false;

			Log.d(TAG,"Wifi Service Disconnected");
		}
	};

	private ServiceConnection mBLEConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG,"BLE Service Bound");
			mPFBound = true;

			blePFBinder = (PeopleFinderBinder) service;
			blePFBinder.setContext((Activity) activity);
			blePFBinder.setLoader(loader);

			ContactsStateManager.setBLEBinder(blePFBinder);
			ChatViewStateManager.setBLEBinder(blePFBinder);
			NearbyStateManager.setBLEBinder(blePFBinder);

			// Without an enabled adapter the binder is still stored and queued BLE actions still
			// run, but no scanning or broadcasting starts.
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				blePFBinder.setBluetoothAdapter(mBluetoothAdapter);
				blePFBinder.startScanning();
				blePFBinder.startBroadcasting();
			}

			sendPendingBLEActions();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mPFBound = false;
			Log.d(TAG,"BLE Service Disconnected");
		}
	};

	public ServiceConnection getXMPPConnection() {
		return xmppConnection;
	}

	public void triggerUpdate() {
		if (mUIUpdater != null)
			mUIUpdater.remoteUpdate();
	}

	public XMPPBinder getXMPPBinder() {
		return xmppBinder;
	}

	public PeopleFinderBinder getWifiBinder() {
		return wifiPFBinder;
	}

	public PeopleFinderBinder getBLEBinder() {
		return blePFBinder;
	}

	public NearbyStateManager getNearbyStateManager() {
		return loader.getNearbyStateManager();
	}

	public ContactsStateManager getContactsStateManager() {
		return loader.getContactsStateManager();
	}

	public ChatViewStateManager getChatViewStateManager() {
		return loader.getChatViewStateManager();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onStart(Context ctx, boolean doUIUpdate) {
		Log.d(activity.getTag(),"onStart()");
		Log.d(TAG,"Start proc com.zalleria pid=" + android.os.Process.myPid());

		loader.reset((Activity)activity);

		if (requireXMPP) {
			// Cancelling a pending disconnect keeps the XMPP connection when the app returns
			// before the timeout.
			if (disconnectTimer != null) disconnectTimer.cancel();

			Intent intent = new Intent((Activity) activity, ProximityXMPPService.class);

			int flags = Context.BIND_AUTO_CREATE;
			// BIND_IMPORTANT is only added on API 14 and up.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				flags |= Context.BIND_IMPORTANT;
			}

			((Activity) activity).bindService(intent, xmppConnection, flags);

			// Scanners are bound here only when a binder is already held; otherwise turnOnScanners
			// binds them from the XMPP connection callback.
			if (xmppBinder != null) {
				if (requireBLE) setupBLEService();
				if (requireWifi) setupWifiService();
			}
		}

		liveUtils = this;

		// MyInfo's stored value is applied through updateOffTheRadar, which acts only if it
		// differs from the static flag.
		boolean newOffRadar = MyInfo.isOffTheRadar();
		updateOffTheRadar(ctx, newOffRadar);
		isOffTheRadar = newOffRadar;
		// Runs onForeground only when MyInfo reports no app activity in the foreground, that is,
		// on return from the background.
		setInForeground();

		screen(activity.getScreenName());

		if (doUIUpdate && mUIUpdater != null) mUIUpdater.updateOnce();

		// Restarts XMPP on a binder kept from an earlier bind.
		if (xmppBinder != null && mBound) {
			xmppBinder.startXMPP(true);
			xmppBinder.releaseMessages();
		}

		updateConnectionStatus();
	}

	/**
	 * Reports the screen with the two screens before it, then shifts the history; after A and B,
	 * reporting C sends B and A as previous screens.
	 */
	public static void screen(String screen) {
		if (screen != null) {
			AnalyticsUtils.screen(screen,
					AnalyticsUtils.createPropertiesForPrevScreens(previousView,
							previousPreviousView));

			previousPreviousView = previousView;
			previousView = screen;
		}
	}

	/**
	 * Starts the state managers, marks this activity foreground, then sends or defers the
	 * available presence and the Wi‑Fi device reload until the relevant binder exists.
	 */
	private void onForeground() {
		startUpStateManagers();

		MyInfo.setInForeground((Activity)activity);

		if (xmppBinder == null) {
			shouldSendAvailable  = true;
		} else {
			addXMPPAction(new XMPPActions.SendPresenceAction(null,Presence.Type.available));
		}

		if (wifiPFBinder == null || !mWifiPFBound) {
			addPFAction(PeopleFinderAction.PF_TYPE_WIFI,new PeopleFinderAction() {
				@Override
				public void onBinderReady(PeopleFinderBinder binder) {
					binder.reloadDevices();
				}
			});
		} else {
			wifiPFBinder.reloadDevices();
		}

		AnalyticsUtils.track("App Foregrounded");
		PeopleFinderBinder.onAppForeground((Activity) activity);
	}

	/**
	 * Runs when the last app activity stops. The DisconnectTimer is scheduled with no delay but
	 * sleeps inside run for the configured timeout on a new Timer thread.
	 */
	private void onBackground() {
		Log.d(TAG,"onBackground");
		AnalyticsUtils.track("App Backgrounded");
		GCMReceiver.clearNonChatMessages();
		GCMReceiver.buildNotification((Activity)activity, true);

		if(!MyInfo.hasLoginCredentials()) {
			AnalyticsUtils.track("Minimized App Before Verifying");
		}

		if (xmppBinder != null) {
			addXMPPAction(new XMPPActions.SendPresenceAction(null,Presence.Type.unavailable));
		}
		MyInfo.setInForeground((Activity)activity);

		getNearbyStateManager().clearNearbyDevices();
		MyInfo.setNotInForeground((Activity)activity);

		if (disconnectTimer != null) disconnectTimer.cancel();
		disconnectTimer = new DisconnectTimer();
		Timer t = new Timer();
		t.schedule(disconnectTimer, 0);

		PeopleFinderBinder.onAppBackground((Activity)activity);
		shutDownStateManagers();
	}

	/**
	 * Maps status codes 0 to 4 to text for logging; -1 (no binder) or any other code stays
	 * "Unknown". Statuses 1, 3, 3 log connecting, connected (starting one pending-stream upload on
	 * the parallel executor), then still connected.
	 */
	protected void updateConnectionStatus() {
		String status = "Unknown";

		int newStatus = getConnectionStatus();

		switch (newStatus) {
		case 0:
			status = ((Activity)activity).getString(R.string.disconnected);
			break;
		case 1:
			status = ((Activity)activity).getString(R.string.connecting);
			break;
		case 2:
			status = ((Activity)activity).getString(R.string.authenticating);
			break;
		case 3:
			if (mTitleUpdater != null) {
				mTitleUpdater.remoteUpdate();
			}

			// Pending streams are uploaded only on the transition into connected (3), not on
			// repeated reports of the same status.
			if (lastStatus != 3) {
				status = ((Activity)activity).getString(R.string.connected);
				AsyncTaskCompat.executeParallel(createNewUploadPendingStreamsTask(), new Void[] {});
			} else {
				status = ((Activity)activity).getString(R.string.still_connected);
			}

			break;
		case 4:
			status = ((Activity)activity).getString(R.string.authentication_failed);
			break;
		}

		Log.d(TAG,"CONNECTION STATUS: " + status);

		lastStatus = newStatus;
	}

	public void onConnectionStatusChange(int status) {
		updateConnectionStatus();
	}

	/**
	 * If another instance became live since this one started, the full start sequence runs again
	 * for this activity.
	 */
	protected void onResume(Context context) {
		Log.d(activity.getTag(),"onResume()");

		if (liveUtils != this) {
			MyInfo.reinitMyInfoIfNeeded(context);
			onStart(context,true);
		}
	}

	private void setInForeground(){
		if (!MyInfo.isInForeground()) {
			onForeground();
		} else {
			MyInfo.setInForeground((Activity)activity);
		}
	}
	
	private void startUpStateManagers() {
		ContactsStateManager.startUp();
		ChatViewStateManager.startUp();
		NearbyStateManager.startUp();
	}

	private void shutDownStateManagers() {
		ContactsStateManager.shutDown();
		ChatViewStateManager.shutDown();
		NearbyStateManager.shutDown();
	}

	/**
	 * Marks this activity not in the foreground first. If no app activity remains foreground, the
	 * app goes to the background and the timer handles disconnecting; otherwise another app
	 * activity is in front, so this instance unbinds its services at once and drops its binders.
	 */
	protected void onStop() {
		Log.d(activity.getTag(),"onStop() start");

		MyInfo.setNotInForeground((Activity)activity);

		if (!MyInfo.isInForeground()) {
			onBackground();
		} else {
			// Unbind from services

			if (requireXMPP) {
				if (xmppConnection != null && mBound) {
					unbindService(xmppConnection);
					mBound = false;
					xmppBinder = null;
				}
			}

			if (mBLEConnection != null && mPFBound) {
				unbindService(mBLEConnection);
				mPFBound = false;
				blePFBinder = null;
			}

			if (mWifiConnection != null && mWifiPFBound) {
				unbindService(mWifiConnection);
				mWifiPFBound = false;
				wifiPFBinder = null;
			}
		}

		Log.d(activity.getTag(),"onStop() end");
	}

	protected void onPause() {
		Log.d(activity.getTag(),"onPause()");
	}

	protected void onDestroy() {
		Log.d(activity.getTag(),"onDestroy()");

		if(disconnectTimer != null) disconnectTimer.cancel();
		stopAndUnbind();
	}

	/**
	 * Binds only the services not yet bound; binding is asynchronous and finishes in the
	 * connection callbacks.
	 */
	private void turnOnScanners() {
		Log.d(TAG,"turnOnScanners()");
		if (requireBLE && !mPFBound) {
			setupBLEService();
		}

		if (requireWifi && !mWifiPFBound) {
			setupWifiService();
		}
	}

	/**
	 * Scanning stops before unbinding; clearing the binders makes later addPFAction calls queue
	 * instead.
	 */
	private void turnOffScanners() {
		Log.d(TAG,"turnOffScanners()");
		if (blePFBinder != null) {
			blePFBinder.stopScanning();
		}

		if (wifiPFBinder != null) {
			wifiPFBinder.stopScanning();
		}

		if (mBLEConnection != null && mPFBound) {
			unbindService(mBLEConnection);
			mPFBound = false;
			blePFBinder = null;
		}

		if (mWifiConnection != null && mWifiPFBound) {
			unbindService(mWifiConnection);
			mWifiPFBound = false;
			wifiPFBinder = null;
		}
	}

	/**
	 * The unavailable presence is sent while the binder is still held, before unbinding; the
	 * shared loader is released last.
	 */
	private void stopAndUnbind() {
		if (xmppBinder != null) {
			addXMPPAction(new XMPPActions.SendPresenceAction(null,Presence.Type.unavailable));
		}

		if (mBound && xmppConnection != null) {
			unbindService(xmppConnection);
			mBound = false;
			xmppBinder = null;
		}

		turnOffScanners();

		if(loader != null) {
			loader.release();
		}
	}

	// pftype: 0 = BLE, 1 = Wifi
	public void addPFAction(int pftype, PeopleFinderAction action) {
		if (pftype == PeopleFinderAction.PF_TYPE_BLE) {
			if (getBLEBinder() != null) {
				action.onBinderReady(getBLEBinder());
			} else {
				pendingBLEActions.add(action);
			}
		} else if (pftype == PeopleFinderAction.PF_TYPE_WIFI) {
			if (getWifiBinder() != null) {
				action.onBinderReady(getWifiBinder());
			} else {
				pendingWifiActions.add(action);
			}
		}
	}

	/**
	 * setUpPacket always runs first, even when the action is only queued.
	 */
	public static void addXMPPAction(XMPPAction action) {
		action.setUpPacket();

		if(liveUtils == null || liveUtils.getXMPPBinder() == null) {
			synchronized (pendingXmppActions) {
				pendingXmppActions.add(action);
			}
		} else {
			action.onXMPPReady(liveUtils.getXMPPBinder());
		}
	}

	public boolean isConnected() {
		return getXMPPBinder() == null ? false : getXMPPBinder().isConnected();
	}

	/**
	 * -1 means no XMPP binder is held.
	 */
	public int getConnectionStatus() {
		XMPPBinder binder = getXMPPBinder();
		return binder == null ? -1 : binder.connectionStatus;
	}

	public boolean isAuthenticated() {
		return getXMPPBinder() == null ? false : getXMPPBinder().isAuthenticated();
	}

	/**
	 * Every queued action runs under the lock before the queue is cleared.
	 */
	private void sendPendingXMPPActions() {
		synchronized (pendingXmppActions) {
			for(XMPPAction action : pendingXmppActions) {
				action.onXMPPReady(xmppBinder);
			}

			pendingXmppActions.clear();
		}
	}

	private void sendPendingBLEActions() {
		for(PeopleFinderAction action : pendingBLEActions) {
			action.onBinderReady(blePFBinder);
		}

		pendingBLEActions.clear();
	}

	private void sendPendingWifiActions() {
		for(PeopleFinderAction action : pendingWifiActions) {
			action.onBinderReady(wifiPFBinder);
		}
		pendingWifiActions.clear();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void setupBLEService() {
		// BLE needs API 18; below it nothing is bound, so queued BLE actions stay queued.
		if(Build.VERSION.SDK_INT >= 18) {
			if (bluetoothManager == null) {
				bluetoothManager = (BluetoothManager) ((Activity) activity).getSystemService(Context.BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}

			Log.i(TAG,"Creating BLE service");
			((Activity) activity).bindService(new Intent((Activity) activity, BLEPeopleFinder.class), mBLEConnection, Context.BIND_AUTO_CREATE);
		}
	}

	public BluetoothAdapter getBluetoothAdapter() {
		return mBluetoothAdapter;
	}

	/**
	 * Rechecks the foreground state for any request or result code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		setInForeground();
	}

	private AsyncTask<Void,Void,Void> createNewUploadPendingStreamsTask() {
		return new AsyncTask<Void,Void,Void>() {
			@Override
			public Void doInBackground(Void... params) {
				MainActivity.uploadPendingStreams(activity);
				return null;
			}
		};
	}

	private void setupWifiService() {
		Log.i(TAG, "Creating Wifi service");
		((Activity) activity).bindService(new Intent((Activity) activity, WifiPeopleFinder.class), mWifiConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * On a change, persists the mode; going off stops BLE broadcasting, unbinds scanners and tells
	 * the nearby manager, while coming back binds scanners again.
	 */
	public void updateOffTheRadar(Context ctx, boolean isOff) {
		if (isOff != isOffTheRadar) {
			Log.i(TAG, "Changing off the radar mode to: " + isOff);
			MyInfo.setIsOffTheRadar(ctx, isOff);

			if (isOff) {
				if(blePFBinder != null) {
					blePFBinder.stopBroadcasting();
				}

				turnOffScanners();

				getNearbyStateManager().nowOffTheRadar();
			} else {
				turnOnScanners();
			}

			isOffTheRadar = isOff;
		}
	}

	/**
	 * Ensure safe unbinding of services
	 * @param conn service to disconnect from
	 */
	private void unbindService(ServiceConnection conn) {
		try {
			((Activity) activity).unbindService(conn);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * TimerTask.cancel does not stop a run already sleeping, so the cancelled flag is checked
	 * after the sleep; a timeout resource of N sleeps N × 1000 ms.
	 */
	private class DisconnectTimer extends TimerTask {
		private boolean cancelled = false;

		@Override
		public boolean cancel() {
			cancelled = true;
			return super.cancel();
		}

		@Override
		public void run() {
			//Kill the xmpp connection if this is still running in the background, so we don't have a zombie hanging around
			try {
				Thread.sleep(((Activity) activity).getResources().getInteger(R.integer.constants_background_xmpp_timeout) * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (!cancelled) {
				// Unbinds only if the app is still in the background when the sleep ends.
				if (!MyInfo.isInForeground()) {
					stopAndUnbind();
				}
			}
		}
	}
}
