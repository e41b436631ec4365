/*
 * Each intent runs one background proximity pass: it builds Wi-Fi and BLE finders, binds the XMPP
 * service and waits for it to authenticate, runs one scan of each, then checkDone compares the
 * results with earlier passes, adjusts the seen-event timeouts and flushes held XMPP messages
 * before tearing down. Static fields carry scan history, timeouts and the running flag between
 * passes, while instance fields hold this pass's binders and the completion flags set by the
 * result listeners. A timeout grows while the same APs or tokens keep appearing, capped at 600
 * seconds, and resets to the sleep interval plus 12 when something new shows up. As written, the
 * BAIL flag in onHandleIntent skips all of this.
 */
package com.zalleria.peoplefinder;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.TrafficStats;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.xmpp.ProximityXMPPService;
import com.zalleria.xmpp.XMPPBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PFBackgroundProcess extends IntentService {
	public static final String TAG = "PFBackgroundProcess";
	/**
	 * Read by PFWakefulReceiver and onHandleIntent to avoid overlapping passes; set in setupEnv
	 * and cleared in tearDown only when an intent was recorded.
	 */
	public static boolean isRunning = false;
	/**
	 * -1 means not yet read from resources; setupEnv loads these once and later passes reuse them.
	 */
	private static int maxWorkTime = -1;
	private static int maxXMPPTime = -1;
	
	private static int wifiSeenEventTimeout = -1;
	private static int bleSeenEventTimeout = -1;
	private static int backgroundProcessSleepTime = -1;
	
	private static final int MAX_BLE_TIMEOUT = 600;
	private static final int MAX_WIFI_TIMEOUT = 600;
	
	/**
	 * Rolling window of at most five past AP sets, trimmed in
	 * checkWifiResultsForSamenessAndUpdateTimeout.
	 */
	private static List<Set<String>> lastWifiScanResults = new ArrayList<Set<String>>();
	private static Date lastWifiScan;
	private static Set<String> lastBLEScanResults;
	
	private static Date lastBLEUpload;
	
	/**
	 * Set by the result listeners and polled by checkDone to decide when both scans are finished.
	 */
	private boolean wifiDone = false;
	private boolean bleDone = false;
	
	private Date startWorkTime;
	private Date startXMPPTime;
	
	private PeopleFinderBinder wifiBinder;
	private PeopleFinder wifi;
	private PeopleFinderBinder bleBinder;
	private PeopleFinder ble;
	
	private XMPPBinder xmppBinder;
	private int myUID;
	private long startRX = -1;
	private long startTX = -1;
	
	StateManagerLoader loader;
	
	private Intent intent;
	
	
	private boolean mBindRequested = false;
	
	/**
	 * Snapshot taken before NearbyStateManager is reset, passed along when lost BLE tokens are
	 * removed.
	 */
	private ConcurrentHashMap<String, NearbyDevice> oldDevices;
	
	public PFBackgroundProcess() {
		super("PFBackgroundProcess");
	}

	private PeopleFinderBinder.onResultsListener wifiResults = new PeopleFinderBinder.onResultsListener() {

		private boolean called = false;
		@Override
		public void onResults() {
			if(!wifiDone) {
				called = true;
				checkWifiResultsForSamenessAndUpdateTimeout(((WifiPeopleFinder)wifi).getLocalAPs());
				// Keeps seen events alive past the next wakeup: with a sleep interval of 300 and a
				// timeout of 312, the Wi-Fi finder gets 624 seconds.
				wifi.setSeenEventTimeout(wifiSeenEventTimeout+backgroundProcessSleepTime+12);
				wifi.stopScanning();
				wifiDone = true;
			} else {
				Log.w(TAG, "wifiResults called multiple times!  Ignoring.");
			}
			
		}};

	private PeopleFinderBinder.onResultsListener bleResults = new PeopleFinderBinder.onResultsListener() {
		private boolean called = false;
		@Override
		public void onResults() {
			if(!bleDone) {
				called = true;
				stopBLE();
				bleDone = true;
			} else {
				Log.w(TAG, "bleResults called multiple times!  Ignoring.");
			}
		}};		
		
		
	
	
	private void stopBLE() {
		bleBinder.stopScanning();
	}
	
	private boolean workersTimedOut() {
		// maxWorkTime is in seconds, so it is scaled to milliseconds before comparing with elapsed
		// time.
		return System.currentTimeMillis() - startWorkTime.getTime() > PFBackgroundProcess.maxWorkTime*1000;
	}
	
	private boolean xmppTimedOut() {
		return System.currentTimeMillis() - startXMPPTime.getTime() > PFBackgroundProcess.maxXMPPTime*1000;
	}
	
	
	/**
	 * Returns false to keep the caller polling until both scans finish or the work time runs out;
	 * when it returns true it has already flushed XMPP and torn down.
	 */
	private boolean checkDone() {
		Set<String> newBLEResults = null;
		if(!workersTimedOut()) {
			if((!wifiDone || !bleDone)) {
				return false;
			} else {
				Log.d(TAG, "Scanners finished, submitting results (if any)");
			}
		} else {
			Log.d(TAG, "Timing out workers, submitting results (if any)");
			if(!bleDone) {
				Log.d(TAG, "BLE Not done yet, forcibly stopping..");
				stopBLE();
			}
			if(!wifiDone) {
				Log.d(TAG, "Wifi Not done yet, forcibly stopping..");
				wifi.stopScanning();
			}
		}
		
		if(ble != null) {
			newBLEResults = ((BLEPeopleFinder)ble).getCurrentlyNearbyTokens();
		}
		
		// if we've found something that's jumping out and saying 
		// nearby addition/removal, do it.  Otherwise if it's just 
		// re-seeing a steady state do nothing.
		if(ble != null && (readyForBleUpload() || hasNewBLEResult(newBLEResults))) {
			checkBLEResultsForSamenessAndUpdateTimeout(newBLEResults);
			lastBLEUpload = new Date();
			// when running in background, actually only send the "seen" events 
			// for a little while after we broadcast/scan, then hold them are leave them out
			ble.setSeenEventTimeout(bleSeenEventTimeout+backgroundProcessSleepTime+12);
			// let them all "Just Happen" effectively, so set any lingering ones to go out
			bleBinder.sendHeldNewDevices(bleSeenEventTimeout+backgroundProcessSleepTime+12);
			// need to collect and make sure when the SM is walked to update, that it doesn't now expire old ones
			// also just never lost new ones, since timeout will be dealt with correctly there
			sendBLELostEvents(newBLEResults);
			// Must come after sendBLELostEvents, which compares against the previous set; swapping
			// them would report no lost tokens.
			updateBLEResults(newBLEResults);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		
		// finish sending everything, even if it's past the max time
		if(xmppBinder.hasQueue()) {
			Log.d(TAG, "We have messages, starting xmpp");
			xmppBinder.startXMPP(false);
			xmppBinder.releaseMessages();
			startXMPPTime = new Date();
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} while((xmppBinder.hasQueue() || XMPPBinder.hasUnAckedIQs()) && !xmppTimedOut());
			
			
			// Reached when messages or unacknowledged IQs remained when the XMPP time budget ran
			// out.
			if(xmppTimedOut()) {
				Log.d(TAG, "calling resetService");
				xmppBinder.resetService();
			}
			
		} else {
			Log.d(TAG, "Nothing to upload");
		}
		
		
		tearDown();
		return true;
	}

	
	/**
	 * The wake lock is released and the running flag cleared only when an intent was recorded; the
	 * service is unbound only if the bind request succeeded.
	 */
	private void tearDown() {
		if(loader != null) {
			loader.release();
		}
		if(this.intent != null) {
			PFWakefulReceiver.completeWakefulIntent(intent);
			isRunning = false;
			if(mBindRequested && xmppConnection != null) {
	            unbindService(xmppConnection);
	            mBindRequested = false;
	        }
		}
	}

	/**
	 * The first call is always ready; otherwise, with a timeout of 72 and a last upload at t, it
	 * becomes ready after t+57 seconds.
	 */
	private boolean readyForBleUpload() {
		boolean ready = false;
		if(lastBLEUpload == null) {
			ready = true;
		} else {
			// find out if we're in the last 15 seconds of the old timeout
			Date bleEnd = BLEPeopleFinder.getDatePlus(lastBLEUpload, bleSeenEventTimeout-15);
			Log.d(TAG, "now: "+(new Date()));
			Log.d(TAG, "bleSeenEventTimeout: "+bleSeenEventTimeout);
			Log.d(TAG, "lastBLEUpload: "+lastBLEUpload);
			Log.d(TAG, "readyForBleUpload(): "+ (new Date()).after(bleEnd));
			ready = (new Date()).after(bleEnd);
		}
		return ready;
	}
	
	/**
	 * Same rule as readyForBleUpload, measured from the last Wi-Fi scan.
	 */
	private boolean readyForWifiScan() {
		boolean ready = false;
		if(lastWifiScan == null) {
			ready = true;
		} else {
			Date wifiEnd = BLEPeopleFinder.getDatePlus(lastWifiScan, wifiSeenEventTimeout-15);
			Log.d(TAG, "now: "+(new Date()));
			Log.d(TAG, "wifiSeenEventTimeout: "+wifiSeenEventTimeout);
			Log.d(TAG, "lastWifiScan: "+lastWifiScan);
			Log.d(TAG, "readyForWifiScan(): "+ (new Date()).after(wifiEnd));
			ready =  (new Date()).after(wifiEnd);
		}
		return ready;
	}
	
	/**
	 * The first scan only seeds history; after that, if every AP was seen in any of the last five
	 * scans, the timeout grows by two sleep intervals (sleep 60: 72, 192, 312, ..., capped at
	 * 600), otherwise it resets.
	 */
	private void checkWifiResultsForSamenessAndUpdateTimeout(Collection<String> accessPoints) {
		lastWifiScan = new Date();
		Set<String> results = new HashSet<String>();
		results.addAll(accessPoints);
		
		if(lastWifiScanResults.size() == 0) {
			lastWifiScanResults.add(results);
			// not enough history to determine anything
		} else {
			Set<String> oldSet = new HashSet<String>();
			for(Set<String> old: lastWifiScanResults) {
				oldSet.addAll(old);
			}
			Log.d(TAG, " set size: " + oldSet.size());
			Log.d(TAG, "wifi newResults set size: " + results.size());
			if(oldSet.containsAll(results)) {
				wifiSeenEventTimeout += 2*backgroundProcessSleepTime;
				Log.d(TAG, "increasing wifi timeout to " +wifiSeenEventTimeout);
				if(wifiSeenEventTimeout > MAX_WIFI_TIMEOUT) { 
					wifiSeenEventTimeout = MAX_WIFI_TIMEOUT;
				}
			} else {
				Log.d(TAG, "New aps found, resetting timeout");
				resetWifiSeenEventTimeout();
			}
			lastWifiScanResults.add(results);
			// Adding a sixth set drops the oldest, keeping the window at five.
			if(lastWifiScanResults.size() > 5) {
				lastWifiScanResults.remove(0);
			}
		}	
	}
	
	/**
	 * Tokens in the previous set but not in the new one are lost; on the first upload the previous
	 * set was just set to the new one, so none are reported.
	 */
	private void sendBLELostEvents(Set<String> newBLEResults) {
		List<String> removedDevices = new ArrayList<String>();
		for(String oldResult : lastBLEScanResults) {
			if(!newBLEResults.contains(oldResult)) {
				removedDevices.add(oldResult);
			}
		}
		bleBinder.removeDevicesByTokens(removedDevices, oldDevices);
	}
	/**
	 * The first call stores the set and reports new; after that, {A,B} against {B,A} is not new,
	 * while {A} against {A,B} is.
	 */
	private boolean hasNewBLEResult(Set<String> newResults) {
		boolean hasNewResults = true;
		if(lastBLEScanResults == null) {
			lastBLEScanResults = newResults;
		} else {
			if(lastBLEScanResults.size() == newResults.size()) {
				if(lastBLEScanResults.containsAll(newResults)) {
					hasNewResults = false;
				}
			}
		}
		return hasNewResults;
	}

	private void updateBLEResults(Set<String> newResults) {
		lastBLEScanResults = newResults;
	}
	
	/**
	 * Unlike Wi-Fi, an unchanged BLE set grows the timeout by one sleep interval and compares only
	 * with the previous scan.
	 */
	private void checkBLEResultsForSamenessAndUpdateTimeout(Set<String> newResults) {
		if(lastBLEScanResults == null) {
			lastBLEScanResults = newResults;
			// not enough history to determine anything
		} else {
			Log.d(TAG, "oldSetSized: "+lastBLEScanResults.size() + " ("+lastBLEScanResults+")");
			Log.d(TAG, "newResults: "+newResults.size() + " (" +newResults + ")");
			if(lastBLEScanResults.size() == newResults.size() && lastBLEScanResults.containsAll(newResults)) {
				// everyone we saw was someone nearby previously
				bleSeenEventTimeout += backgroundProcessSleepTime;
				Log.d(TAG, "increasing ble timeout to " + bleSeenEventTimeout);
				if(bleSeenEventTimeout > MAX_BLE_TIMEOUT) {
					// don't get outrageous
					bleSeenEventTimeout = MAX_BLE_TIMEOUT;
				}
			} else {
				Log.d(TAG, "resetting ble timeout");
				resetBleSeenEventTimeout();
			}
		}
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// While BAIL is true, each intent only logs and releases its wake lock; the branches below run only once it is false.
		boolean BAIL = true;
		if(BAIL) {
			Log.d("PeopleFinderBinder", "Disabled background process until we have eng. resources to tune it to not drain battery");
			PFWakefulReceiver.completeWakefulIntent(intent);
		} else
		if(isRunning) {
			Log.d("PeopleFinderBinder", "Other background scan already running, not duplicating");
		} else {
			// Kept so tearDown can release the wake lock taken by PFWakefulReceiver.
			this.intent = intent;
			
			setupEnv();
			
			// has some built in wait time, for safety
			Log.d(TAG, "Waiting for xmppbinder...");
			// xmppBinder is filled in by the xmppConnection callback while this worker thread
			// polls for it.
			if(!waitForXMPPBinder()) {
				Log.w(TAG, "Couldn't get XMPP Connection");
				tearDown();
			} else {
				// Held new devices from an earlier pass are cleared so checkDone releases only
				// this pass's ones.
				if(ble != null && bleBinder != null) {
					ble.setSeenEventTimeout(bleSeenEventTimeout);
					bleBinder.clearPendingNewDevices();
					
					ble.performOneScan(this, bleResults);
				}
				
				// Wi-Fi scans only near the end of its timeout window; otherwise it is marked done
				// so checkDone does not wait for it.
				if(readyForWifiScan()) {
					wifi.setSeenEventTimeout(wifiSeenEventTimeout+backgroundProcessSleepTime);
					wifi.performOneScan(this, wifiResults);
				} else {
					wifiDone = true;
				}
				// Polls every 500 ms; the final checkDone call performs the upload and teardown.
				do {
					try {
						Log.d(TAG, "Waiting for scans to finish...");
						printTrafficStats();
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}while(!checkDone());
				Log.d(TAG, "checkDone() says finished, existing");
				printTrafficStats();
			}
		}
	}
	

	
	
	private void resetWifiSeenEventTimeout() {
		// Also the starting value, so timeouts grow from the sleep interval plus 12.
		PFBackgroundProcess.wifiSeenEventTimeout = PFBackgroundProcess.backgroundProcessSleepTime+12;
	}
	
	private void resetBleSeenEventTimeout() {
		PFBackgroundProcess.bleSeenEventTimeout = PFBackgroundProcess.backgroundProcessSleepTime+12;
	}
	
	/**
	 * The sleep interval must be loaded before the timeout resets, since both add 12 to it; left
	 * at -1 they would become 11.
	 */
	private void setupEnv() {
		if(PFBackgroundProcess.backgroundProcessSleepTime == -1) {
			PFBackgroundProcess.backgroundProcessSleepTime = getResources().getInteger(R.integer.constants_background_wakeup_interval_seconds);
		}
		
		if(bleSeenEventTimeout == -1) {
			resetBleSeenEventTimeout();
		}
		
		if(wifiSeenEventTimeout == -1) {
			resetWifiSeenEventTimeout();
		}
		
		isRunning = true;
		wifiDone = false;
		bleDone = false;
		startWorkTime = new Date();
		
		myUID = android.os.Process.myUid();
		startRX = TrafficStats.getUidRxBytes(myUID);
		startTX = TrafficStats.getUidTxBytes(myUID);
		
		loader = new StateManagerLoader.DefaultStateManagerLoader(this);

		if(PFBackgroundProcess.maxWorkTime == -1 || maxXMPPTime == -1) {
			PFBackgroundProcess.maxWorkTime = getResources().getInteger(R.integer.proximity_max_background_scan_time);
			PFBackgroundProcess.maxXMPPTime = getResources().getInteger(R.integer.proximity_max_background_upload_time);
		}
		
		MyInfo.init(this);
		MyInfo.reloadContact(this);
		
		
		// save off the old devices
		oldDevices = NearbyStateManager.getDevices();
		
		// clear the old devices
		NearbyStateManager.resetDevices();
		
		Log.d("PeopleFinderBinder","Booting peoplefinders...");

		wifi = new WifiPeopleFinder();
		wifiBinder = wifi.getBinder();
		wifiBinder.setLoader(loader);

		// Runs after the loader exists, since the BLE binder is given it.
		setupBLE();

		if(xmppBinder == null || !xmppBinder.isAlive()) {
			Intent xintent = new Intent(this, ProximityXMPPService.class);
			startService(xintent);
			// Started as well as bound, so the XMPP service keeps running after tearDown unbinds
			// it.
			mBindRequested = bindService(xintent, xmppConnection, Context.BIND_AUTO_CREATE);
		}
		

	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void setupBLE() {
		// Below API 18 no BLE finder is made; ble stays null and bleDone is set so checkDone waits
		// only for Wi-Fi.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			ble = new BLEPeopleFinder();
			((BLEPeopleFinder)ble).setContext(getApplicationContext());
			bleBinder = ble.getBinder();
			BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		    bleBinder.setBluetoothAdapter(bluetoothManager.getAdapter());
		    bleBinder.setScanningAllowed(true);
		    bleBinder.setHoldNewDevices(true);
		    bleBinder.setLoader(loader);
		    
		    
		} else {
			bleDone = true;
		}

	}
	
	/**
	 * Polls every 100 ms until the binder is bound, alive and authenticated, sharing the
	 * maxXMPPTime budget measured from now.
	 */
	private boolean waitForXMPPBinder() {
		startXMPPTime = new Date();
		while(xmppBinder == null || !xmppBinder.isAlive() || !xmppBinder.isAuthenticated()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(xmppTimedOut()) {
				return false;
			}
		}
		return true;
	}
	
	protected ServiceConnection xmppConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.w(TAG, "XMPP Service Bound");
            
            // As part of the background process, we want to hold all messages, only allowing
            // INCOMING messages to go through.
            xmppBinder = (XMPPBinder)service;
            xmppBinder.setLoader(loader);
            xmppBinder.startXMPP(false);
            xmppBinder.holdAllMessages();
            NearbyStateManager.setXMPPBinder(xmppBinder);
            ChatViewStateManager.setXMPPBinder(xmppBinder);
            ContactsStateManager.setXMPPBinder(xmppBinder);
            if(PFBackgroundProcess.this.bleBinder != null) {
                PFBackgroundProcess.this.bleBinder.setXMPPBinder(xmppBinder);
            }
            // wifiBinder is set in setupEnv before bindService is requested.
            PFBackgroundProcess.this.wifiBinder.setXMPPBinder(xmppBinder);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.w(TAG, "XMPP Service Disconnected");
        }            
    };

    private void printTrafficStats() {
    	long endRX = TrafficStats.getUidRxBytes(myUID);
    	long endTX = TrafficStats.getUidTxBytes(myUID);
    	
    	// Scales the bytes used by 60*24 and divides by 1024, treating the usage as per minute:
    	// 2048 bytes becomes 2880 Kb.
    	Log.d(TAG, "Start RX: " + startRX + " End RX: " + endRX + " Used: " + (endRX-startRX) + " Daily: " + ((endRX-startRX)*60*24/1024)  + " Kb");
    	Log.d(TAG, "Start TX: " + startTX + " End TX: " + endTX + " Used: " + (endTX-startTX) + " Daily: " + ((endTX-startTX)*60*24/1024)  + " Kb");
    }
}
