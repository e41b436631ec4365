/*
 * Wi-Fi based finder service that uses the access points around the device as its proximity data.
 * A background thread polls every 5 s. While scanning is allowed and no scan is pending, it either
 * reuses fresh system results or asks WifiManager for a new scan. The results broadcast then feeds
 * processResults, which rebuilds the BSSID list, notifies any one-off listener and queues an
 * upload over XMPP. onBind must run first, since it supplies the WifiManager and the seen-event
 * timeout.
 */
package com.zalleria.peoplefinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.ui.utils.XMPPActions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class WifiPeopleFinder extends PeopleFinder {
	public static final String TAG = "WifiPeopleFinder";
	/**
	 * Set by the constructor so that WifiResultsReceiver can reach the running service; it is null
	 * until one is created.
	 */
	private static WifiPeopleFinder instance;
	private PeopleFinderBinder binder = new PeopleFinderBinder(this, this, new StateManagerLoader.DefaultStateManagerLoader(this));
	private Thread scanThread;
	private volatile boolean scanInProgress = false;
	private static List<ScanResult> wifiList;
	private ArrayList<String> localAPs = new ArrayList<String>();
	private Date lastScanResultsDate;
	private final int SCANINTERVAL = 30;
	private int seenEventTimeout;
	private WifiManager mainWifi;
	private PeopleFinderBinder.onResultsListener resultsListener;
	
	public WifiPeopleFinder() {
		 instance = this;
	}
	@Override
	public int getSeenEventTimeout() {
		return seenEventTimeout;
	}
	@Override
	public void setSeenEventTimeout(int timeout) {
		seenEventTimeout = timeout;
	}
	public static WifiPeopleFinder getInstance() {
		return instance;
	}
	
	@Override
	public PeopleFinderBinder getBinder() {
		return binder;
	}

	@Override
	public void startScanning() {
		Log.d(TAG, "Start scan because of direct API call");
		Log.d(TAG, "isScanAllowed(getApplicationContext()): " + isScanAllowed(getApplicationContext()));
		if (isScanAllowed(getApplicationContext()))
			startScanThread();
	}

	/**
	 * Does not end the scan thread. The loop stops starting scans because the binder clears its
	 * allow flag before calling here. A pending one-off listener is fired once and dropped.
	 */
	@Override
	public synchronized void stopScanning() {
		Log.d(TAG, "Stop scan because of direct API call " + binder.scanningAllowed());
		if (resultsListener != null) {
			resultsListener.onResults();
			resultsListener = null;
		}
	}
	
	
	private boolean timeForNewScan() {
		// With SCANINTERVAL at 30 the limit is 30000 ms: results processed 25 s ago block a new
		// scan, and results from 31 s ago allow one.
		return lastScanResultsDate == null || System.currentTimeMillis() - lastScanResultsDate.getTime() > SCANINTERVAL * 1000;
		
	}
	
	// true when the system's results hold the same access points as the last processed ones
	private boolean systemResultsStale() {
		if (wifiList == null)
			return true;
		Set<String> oldMACS = new HashSet<String>();
		Set<String> systemMACS = new HashSet<String>();
		List<ScanResult>  results = mainWifi.getScanResults();
		if (results != null)
			for (ScanResult r : results) {
				systemMACS.add(r.BSSID);
			}

		for (ScanResult r : wifiList) {
			oldMACS.add(r.BSSID);
		}
		return oldMACS.equals(systemMACS);
		
		
		
	}
	private void startWifiScanning() {
		// Runs on the scan thread and polls every 5 s. Interruption ends the loop; other exceptions
		// are swallowed.
		while (true) {
			try {
				if (binder.scanningAllowed() && !scanInProgress && timeForNewScan()) {
					// Set here and cleared only by processResults on non-null results, so no
					// further scan starts until some results have been processed.
					scanInProgress = true;
					List<ScanResult>  oldResults = mainWifi.getScanResults();
					// When the system list already differs from the last processed one, it is used
					// directly instead of starting a scan.
					if (wifiList != null && oldResults != null && !systemResultsStale()) {
						Log.d(TAG, "Skipping scan because system already has new results");
						processResults(mainWifi.getScanResults());
					} else {
						Log.d(TAG, "Starting Scan");
						mainWifi.startScan();
					}
				}
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				return;
			} catch (Exception ex) {}
		}
	}
	
	private void startScanThread() {
		// A new thread starts only if none is alive, so repeated startScanning calls never run two
		// polling loops.
		if (scanThread == null || !scanThread.isAlive()) {
			scanThread = new Thread() {
				public void run() {
					startWifiScanning();
				}
			};
			scanThread.start();
		}
	}
	
	class WifiReceiver extends BroadcastReceiver {

		// Called when new scan results are available
		public void onReceive(Context c, Intent intent) {
			Log.d(TAG, "Got Results!");
			processResults(mainWifi.getScanResults());
		}
	}

	public List<String> getLocalAPs() {
		return localAPs;
	}
	
	private void uploadAPList() {
		if (binder.getXMPPBinder() != null && !MyInfo.isOffTheRadar())
			BaseProximityUtils.addXMPPAction(new XMPPActions.UploadWifiDevicesAction(localAPs, seenEventTimeout));
	}
	
	public void processResults() {
		// Entry point for WifiResultsReceiver. It does nothing until onBind or performOneScan has
		// set mainWifi, and a SecurityException from reading the results is ignored.
		if (mainWifi != null && isScanAllowed(getApplicationContext())) {
			try {
				processResults(mainWifi.getScanResults());
			} catch (SecurityException ex) {}
		}
	}
	
	private synchronized void processResults(List<ScanResult> results) {
		if (results != null) {
			lastScanResultsDate = new Date();
			wifiList = results;
			ArrayList<String> newAPList = new ArrayList<String>();

			for (int i = 0; i < wifiList.size(); i++) {
				newAPList.add(wifiList.get(i).BSSID);
			}
			// Clears the previous list in place before replacing it, so a list obtained earlier
			// from getLocalAPs ends up empty.
			localAPs.clear();
			localAPs = newAPList;
			Log.d(TAG, localAPs.size() + " total localAPs");
			scanInProgress = false;
			// The listener is not cleared here, so it is called on every batch of results until
			// stopScanning drops it.
			if (resultsListener != null) {
				resultsListener.onResults();
			}
			uploadAPList();
		}

	}
	@Override
	public IBinder onBind(Intent intent) {
		binder.setService(this);
		// For example, a resource value of 60 gives a timeout of 72.
		seenEventTimeout = getResources().getInteger(R.integer.constants_background_wakeup_interval_seconds) + 12;
		mainWifi = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		return binder;
	}

	@Override
	public void onDestroy() {
		if (scanThread != null)
			scanThread.interrupt();
		super.onDestroy();
	}
	
	public void onReceive(Packet packet) {
		for (PacketExtension ext : packet.getExtensions()) {
			if (ext instanceof DefaultPacketExtension) {
				String temptoken = ((DefaultPacketExtension) ext).getAttr("temptoken");
				if (temptoken != null) {
					// Only default extensions that carry a temptoken attribute produce a device,
					// and the binder still drops it unless the app is in the foreground.
					NearbyDevice nd = new NearbyDevice(null, temptoken, 0.0, 75);
					binder.addDevice(nd);
				}
			}
		}
	}
	@Override
	public void performOneScan(Context ctx, PeopleFinderBinder.onResultsListener listener) {
		mainWifi = (WifiManager) ctx.getSystemService(
				Context.WIFI_SERVICE);
		resultsListener = listener;
		// A missing last list or an unchanged set of access points starts a real scan; otherwise
		// the newer system results are processed at once.
		if (systemResultsStale()) {
			Log.d(TAG, "Starting a new one off scan");
			mainWifi.startScan();
		} else {
			Log.d(TAG, "We've already got new results, uploading those");
			processResults(mainWifi.getScanResults());
		}
	}
	@Override
	public boolean supportsScanning() {
		return true;
	}

	@Override
	public void startBroadcasting() {
		
	}
	@Override
	public void stopBroadcasting() {
		
	}
	
	@Override
	public void refreshBinder() {
		uploadAPList();
	}
	@Override
	public void resetToken(String token) {
		
	}

}
