package com.zalleria.peoplefinder;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.zalleria.R;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.utils.AnalyticsUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds people nearby over Bluetooth LE and lets them find us. The user's temp token
 * (MyInfo.getMyTempToken, "7304" followed by the rest of a UUID) is advertised as a 128-bit service
 * UUID, and a GATT server hands it out as the characteristic TEMP_TOKEN_CHARACTERISTIC_UUID of
 * PROXIMITY_SERVICE_UUID for devices whose advertisement can't carry it. Every sighting goes
 * through ProximityLeScanCallback, which reads the token from the advertisement, from the device's
 * cached UUIDs, or by connecting and reading the characteristic (connectToDevice).
 *
 * connectStatus holds, per device address, where reading its token stands:
 * 0 not tried, 1 token read (the device is in previouslyNearby), 2 the connection failed,
 * 3 connecting, 4 the token could not be read, 5 the device has no proximity service, 6 given
 * up after MAX_CONNECT_ATTEMPTS failures. The callback retries 2 and 4 after 10 s and 5 after
 * 30 s, and leaves 3 and 6 alone.
 *
 * While scanning, a check every CHECK_INTERVAL_SECONDS reports the devices still in range to the
 * binder (notifyStillHere) and the ones not seen for LOST_AFTER_SECONDS as gone.
 */
public class BLEPeopleFinder extends PeopleFinder {
	public static final String TAG = "BLEPeopleFinder";

	static final UUID PROXIMITY_SERVICE_UUID = UUID.fromString("b2a5e4c0-6f1d-4c8e-9a57-3d0c1f7e2a10");
	static final UUID TEMP_TOKEN_CHARACTERISTIC_UUID = UUID.fromString("b2a5e4c1-6f1d-4c8e-9a57-3d0c1f7e2a10");
	/**
	 * 16- and 32-bit UUIDs in advertisements are short forms of this one.
	 */
	private static final String BLUETOOTH_BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

	static final int STATUS_NEW = 0;
	static final int STATUS_IDENTIFIED = 1;
	static final int STATUS_CONNECT_FAILED = 2;
	static final int STATUS_CONNECTING = 3;
	static final int STATUS_READ_FAILED = 4;
	static final int STATUS_NOT_PROXIMITY = 5;
	static final int STATUS_GAVE_UP = 6;

	private static final int CHECK_INTERVAL_SECONDS = 5;
	private static final int LOST_AFTER_SECONDS = 30;
	private static final int CONNECT_TIMEOUT_SECONDS = 20;
	private static final int MAX_CONNECT_ATTEMPTS = 5;
	/**
	 * Connection failures of devices with a strong signal (counted by the scan callback) after
	 * which the Bluetooth stack is taken to be stuck and restarted.
	 */
	private static final int MAX_BLE_FAILURES = 20;
	/**
	 * Some stacks stop reporting during a long scan; one that has reported nothing for this long
	 * is restarted.
	 */
	private static final int SCAN_STALL_SECONDS = 60;
	private static final int ONE_SCAN_SECONDS = 10;
	/**
	 * Addresses unseen this long are forgotten (devices change their address every few minutes).
	 */
	private static final int FORGET_AFTER_SECONDS = 600;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private PeopleFinderBinder binder = new PeopleFinderBinder(this, this, new StateManagerLoader.DefaultStateManagerLoader(this));
	private Context ctx;
	private int seenEventTimeout;

	BluetoothCrashResolver bluetoothCrashResolver;
	Date lastScanResultDate;
	final Map<String, Integer> connectStatus = new ConcurrentHashMap<String, Integer>();
	final Map<String, Date> lastDecoded = new ConcurrentHashMap<String, Date>();
	final Map<String, Date> lastConnect = new ConcurrentHashMap<String, Date>();
	int bleFailures = 0;

	/**
	 * Shared by every instance, so a background scan (which makes its own instance) knows the
	 * devices the foreground service has met.
	 */
	static final Map<String, Date> lastSeen = new ConcurrentHashMap<String, Date>();
	static final Map<String, NearbyDevice> previouslyNearby = new ConcurrentHashMap<String, NearbyDevice>();

	/**
	 * The devices reported to the binder as nearby, by address.
	 */
	private final Map<String, NearbyDevice> nearbyDevices = new ConcurrentHashMap<String, NearbyDevice>();
	private final Map<String, Integer> connectAttempts = new ConcurrentHashMap<String, Integer>();
	private final Map<String, BluetoothGatt> openConnections = new ConcurrentHashMap<String, BluetoothGatt>();

	private final ProximityLeScanCallback leScanCallback = new ProximityLeScanCallback(this);
	private ScanCallback scanCallback;
	private boolean scanning = false;

	private BluetoothLeAdvertiser advertiser;
	private AdvertiseCallback advertiseCallback;
	private String advertisedToken;
	private BluetoothGattServer gattServer;

	private Timer timer;
	private TimerTask checkTask;
	private PeopleFinderBinder.onResultsListener resultsListener;

	public BLEPeopleFinder() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			bluetoothCrashResolver = new BluetoothCrashResolver(this);
		}
	}

	// -----------------------------------------------------------------------------------------
	// Time helpers

	/**
	 * Now moved by the given seconds; negative values go back.
	 */
	public static Date getNowPlus(int seconds) {
		return new Date(System.currentTimeMillis() + seconds * 1000L);
	}

	public static Date getDatePlus(Date date, int seconds) {
		return new Date(date.getTime() + seconds * 1000L);
	}

	/**
	 * True when the map has no time for the device, or its time lies more than seconds ago.
	 */
	static boolean timeForAction(Map<String, Date> times, BluetoothDevice device, int seconds) {
		Date last = times.get(device.getAddress());
		return last == null || last.before(getNowPlus(-seconds));
	}

	// -----------------------------------------------------------------------------------------
	// Service

	/**
	 * Needed when the finder is made directly (background scans) rather than bound as a service.
	 */
	public void setContext(Context context) {
		ctx = context;
		binder.setContext(context);
	}

	private Context getFinderContext() {
		return ctx != null ? ctx : getApplicationContext();
	}

	@Override
	public IBinder onBind(Intent intent) {
		binder.setService(this);
		if (ctx == null) {
			setContext(getApplicationContext());
		}
		// The seen timeout is the background wakeup interval plus 12 s, like the wifi finder's.
		seenEventTimeout = getResources().getInteger(R.integer.constants_background_wakeup_interval_seconds) + 12;
		return binder;
	}

	@Override
	public void onDestroy() {
		stopLeScan();
		stopChecks();
		stopBroadcasting();
		closeConnections();
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		super.onDestroy();
	}

	@Override
	public int getSeenEventTimeout() {
		return seenEventTimeout;
	}

	@Override
	public void setSeenEventTimeout(int timeout) {
		seenEventTimeout = timeout;
	}

	@Override
	public PeopleFinderBinder getBinder() {
		return binder;
	}

	private BluetoothAdapter getAdapter() {
		BluetoothAdapter adapter = binder.getBluetoothAdapter();
		if (adapter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			BluetoothManager manager = (BluetoothManager) getFinderContext().getSystemService(Context.BLUETOOTH_SERVICE);
			if (manager != null) {
				adapter = manager.getAdapter();
			}
		}
		return adapter;
	}

	@Override
	public boolean supportsScanning() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& getFinderContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				&& getAdapter() != null;
	}

	// -----------------------------------------------------------------------------------------
	// Scanning

	@Override
	public void startScanning() {
		Log.d(TAG, "Start scan because of direct API call");
		if (binder.scanningAllowed() && isScanAllowed(getFinderContext()) && startLeScan()) {
			startChecks();
		}
	}

	@Override
	public void stopScanning() {
		Log.d(TAG, "Stop scan because of direct API call " + binder.scanningAllowed());
		stopLeScan();
		stopChecks();
		// An adapter going off ends the advertisement too, so startBroadcasting starts a new one
		// once it is back on.
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			stopBroadcasting();
		}
		// A waiting listener is called even when the scan found nothing, and only once.
		PeopleFinderBinder.onResultsListener listener = resultsListener;
		resultsListener = null;
		if (listener != null) {
			listener.onResults();
		}
	}

	/**
	 * Scans for ONE_SCAN_SECONDS, then calls the listener (which is expected to stop the scan).
	 * New devices go to the binder as they are found; getCurrentlyNearbyTokens tells the result.
	 */
	@Override
	public void performOneScan(Context context, PeopleFinderBinder.onResultsListener listener) {
		if (ctx == null) {
			setContext(context);
		}
		resultsListener = listener;
		if (!binder.scanningAllowed() || !isScanAllowed(getFinderContext()) || !startLeScan()) {
			Log.d(TAG, "One off scan not possible");
			finishOneScan();
			return;
		}
		Log.d(TAG, "Starting a one off scan");
		getTimer().schedule(new TimerTask() {
			@Override
			public void run() {
				finishOneScan();
			}
		}, ONE_SCAN_SECONDS * 1000L);
	}

	private void finishOneScan() {
		PeopleFinderBinder.onResultsListener listener = resultsListener;
		resultsListener = null;
		if (listener != null) {
			listener.onResults();
		} else {
			stopLeScan();
		}
	}

	BluetoothAdapter.LeScanCallback getLEScanCallback() {
		return leScanCallback;
	}

	@SuppressWarnings("deprecation")
	private synchronized boolean startLeScan() {
		if (scanning) {
			return true;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return false;
		}
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			Log.d(TAG, "Bluetooth is off, not scanning");
			return false;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (!startLollipopScan(adapter)) {
					return false;
				}
			} else if (!adapter.startLeScan(leScanCallback)) {
				Log.w(TAG, "startLeScan refused");
				return false;
			}
		} catch (SecurityException e) {
			Log.w(TAG, "No permission to scan: " + e);
			return false;
		}
		scanning = true;
		lastScanResultDate = new Date();
		return true;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean startLollipopScan(BluetoothAdapter adapter) {
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null) {
			return false;
		}
		scanCallback = leScanCallback.getScanCallback();
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
		scanner.startScan(null, settings, scanCallback);
		return true;
	}

	@SuppressWarnings("deprecation")
	private synchronized void stopLeScan() {
		if (!scanning) {
			return;
		}
		scanning = false;
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				stopLollipopScan(adapter);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				adapter.stopLeScan(leScanCallback);
			}
		} catch (IllegalStateException | SecurityException e) {
			// the adapter is already off, which ends the scan anyway
			Log.d(TAG, "Stopping the scan: " + e);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopLollipopScan(BluetoothAdapter adapter) {
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner != null && scanCallback != null) {
			scanner.stopScan(scanCallback);
		}
		scanCallback = null;
	}

	private synchronized Timer getTimer() {
		if (timer == null) {
			timer = new Timer(TAG, true);
		}
		return timer;
	}

	private synchronized void startChecks() {
		if (checkTask != null) {
			return;
		}
		checkTask = new TimerTask() {
			@Override
			public void run() {
				try {
					checkDevices();
				} catch (RuntimeException e) {
					// a failed check must not end the timer
					Log.e(TAG, "Checking nearby devices failed", e);
				}
			}
		};
		getTimer().schedule(checkTask, CHECK_INTERVAL_SECONDS * 1000L, CHECK_INTERVAL_SECONDS * 1000L);
	}

	private synchronized void stopChecks() {
		if (checkTask != null) {
			checkTask.cancel();
			checkTask = null;
		}
	}

	/**
	 * Reports who is still here and who is gone, gives up connections that hang, forgets old
	 * addresses and restarts a scan that went quiet.
	 */
	private void checkDevices() {
		Date lostBefore = getNowPlus(-LOST_AFTER_SECONDS);
		List<NearbyDevice> stillHere = new ArrayList<NearbyDevice>();
		for (Map.Entry<String, NearbyDevice> entry : nearbyDevices.entrySet()) {
			String address = entry.getKey();
			Date seen = lastSeen.get(address);
			if (seen == null || seen.before(lostBefore)) {
				Log.d(TAG, "Lost " + entry.getValue());
				nearbyDevices.remove(address);
				binder.removeDeviceByAddr(address);
			} else {
				entry.getValue().updateSeenTime();
				stillHere.add(entry.getValue());
			}
		}
		if (!stillHere.isEmpty()) {
			binder.notifyStillHere(stillHere, seenEventTimeout);
		}

		Date connectDeadline = getNowPlus(-CONNECT_TIMEOUT_SECONDS);
		for (Map.Entry<String, BluetoothGatt> connection : openConnections.entrySet()) {
			Date started = lastConnect.get(connection.getKey());
			if (started == null || started.before(connectDeadline)) {
				Log.d(TAG, "Connection to " + connection.getKey() + " timed out");
				finishConnection(connection.getKey(), connection.getValue(), STATUS_CONNECT_FAILED);
			}
		}

		Date forgetBefore = getNowPlus(-FORGET_AFTER_SECONDS);
		for (Iterator<Map.Entry<String, Date>> it = lastSeen.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, Date> entry = it.next();
			String address = entry.getKey();
			if (entry.getValue().before(forgetBefore) && !nearbyDevices.containsKey(address)) {
				it.remove();
				previouslyNearby.remove(address);
				connectStatus.remove(address);
				connectAttempts.remove(address);
				lastDecoded.remove(address);
				lastConnect.remove(address);
			}
		}

		if (scanning && lastScanResultDate != null && lastScanResultDate.before(getNowPlus(-SCAN_STALL_SECONDS))) {
			Log.d(TAG, "No scan results for a while, restarting the scan");
			stopLeScan();
			startLeScan();
		}
	}

	/**
	 * The tokens of the devices seen within LOST_AFTER_SECONDS.
	 */
	public Set<String> getCurrentlyNearbyTokens() {
		Set<String> tokens = new HashSet<String>();
		Date lostBefore = getNowPlus(-LOST_AFTER_SECONDS);
		for (Map.Entry<String, NearbyDevice> entry : nearbyDevices.entrySet()) {
			Date seen = lastSeen.get(entry.getKey());
			if (seen != null && !seen.before(lostBefore)) {
				tokens.add(entry.getValue().getTempToken());
			}
		}
		return tokens;
	}

	/**
	 * Forgets every device met so far, so each is read and reported anew.
	 */
	public void clearDevices() {
		nearbyDevices.clear();
		previouslyNearby.clear();
		lastSeen.clear();
		connectStatus.clear();
		connectAttempts.clear();
		lastDecoded.clear();
		lastConnect.clear();
	}

	/**
	 * Called when a token could not be looked up (it may have changed): the devices that
	 * announced it are forgotten, so their token is read again on the next sighting.
	 */
	@Override
	public void resetToken(String token) {
		if (token == null) {
			return;
		}
		Set<String> addresses = new HashSet<String>();
		for (Map.Entry<String, NearbyDevice> entry : previouslyNearby.entrySet()) {
			if (token.equalsIgnoreCase(entry.getValue().getTempToken())) {
				addresses.add(entry.getKey());
			}
		}
		for (Map.Entry<String, NearbyDevice> entry : nearbyDevices.entrySet()) {
			if (token.equalsIgnoreCase(entry.getValue().getTempToken())) {
				addresses.add(entry.getKey());
			}
		}
		for (String address : addresses) {
			previouslyNearby.remove(address);
			nearbyDevices.remove(address);
			connectStatus.remove(address);
			connectAttempts.remove(address);
			lastDecoded.remove(address);
			lastConnect.remove(address);
		}
	}

	@Override
	public void refreshBinder() {
		if (!nearbyDevices.isEmpty()) {
			binder.addDevices(new ArrayList<NearbyDevice>(nearbyDevices.values()));
		}
	}

	// -----------------------------------------------------------------------------------------
	// Reading tokens

	/**
	 * The service UUIDs listed in an advertisement (AD types 0x02-0x07: complete or incomplete
	 * lists of 16-, 32- and 128-bit UUIDs, little-endian). Malformed data ends the list.
	 */
	List<UUID> decodeScanResults(byte[] scanRecord) {
		List<UUID> uuids = new ArrayList<UUID>();
		if (scanRecord == null) {
			return uuids;
		}
		int offset = 0;
		while (offset < scanRecord.length) {
			int length = scanRecord[offset] & 0xff;
			if (length == 0 || offset + 1 + length > scanRecord.length) {
				break;
			}
			int type = scanRecord[offset + 1] & 0xff;
			int dataStart = offset + 2;
			int dataEnd = offset + 1 + length;
			int uuidSize = 0;
			if (type == 0x02 || type == 0x03) {
				uuidSize = 2;
			} else if (type == 0x04 || type == 0x05) {
				uuidSize = 4;
			} else if (type == 0x06 || type == 0x07) {
				uuidSize = 16;
			}
			if (uuidSize > 0) {
				for (int i = dataStart; i + uuidSize <= dataEnd; i += uuidSize) {
					uuids.add(readUuid(scanRecord, i, uuidSize));
				}
			}
			offset = dataEnd;
		}
		return uuids;
	}

	private static UUID readUuid(byte[] data, int offset, int size) {
		if (size == 16) {
			long least = 0;
			long most = 0;
			for (int i = 7; i >= 0; i--) {
				least = (least << 8) | (data[offset + i] & 0xff);
			}
			for (int i = 15; i >= 8; i--) {
				most = (most << 8) | (data[offset + i] & 0xff);
			}
			return new UUID(most, least);
		}
		long value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return UUID.fromString(String.format(Locale.US, "%08x", value) + BLUETOOTH_BASE_UUID_SUFFIX);
	}

	/**
	 * Another user's temp token: the app's prefix, and not our own.
	 */
	static boolean isTempToken(String token) {
		return token != null && token.startsWith(MyInfo.tempTokenPrefix)
				&& !token.equalsIgnoreCase(MyInfo.getMyTempToken());
	}

	/**
	 * Adds the device when one of the UUIDs is a temp token; source only names where the UUIDs
	 * came from, for the log.
	 */
	boolean checkForMagicUUID(List<UUID> uuids, BluetoothDevice device, String source) {
		if (uuids == null) {
			return false;
		}
		for (UUID uuid : uuids) {
			String token = uuid.toString().toUpperCase(Locale.US);
			if (isTempToken(token)) {
				Log.d(TAG, "Found a token in " + source);
				addDeviceInternal(new NearbyDevice(device.getAddress(), token, 0.0, seenEventTimeout));
				return true;
			}
		}
		return false;
	}

	/**
	 * The UUIDs the system has cached for the device from an earlier service discovery.
	 */
	boolean checkForStoredUUIDs(BluetoothDevice device) {
		ParcelUuid[] stored;
		try {
			stored = device.getUuids();
		} catch (SecurityException e) {
			return false;
		}
		if (stored == null || stored.length == 0) {
			return false;
		}
		List<UUID> uuids = new ArrayList<UUID>(stored.length);
		for (ParcelUuid parcelUuid : stored) {
			uuids.add(parcelUuid.getUuid());
		}
		return checkForMagicUUID(uuids, device, "stored UUIDs");
	}

	/**
	 * Reports the device to the binder unless it is already reported with the same token, and
	 * remembers it in previouslyNearby.
	 */
	void addDeviceInternal(NearbyDevice device) {
		String address = device.getMAC();
		previouslyNearby.put(address, device);
		NearbyDevice current = nearbyDevices.get(address);
		if (current != null && current.getTempToken().equals(device.getTempToken())) {
			current.updateSeenTime();
			return;
		}
		nearbyDevices.put(address, device);
		if (current != null) {
			// the device now announces another token
			binder.removeDeviceByAddr(address);
		}
		Log.d(TAG, "New device nearby: " + device);
		binder.addDevice(device);
	}

	/**
	 * Connects to the device to read its token from the GATT server; the outcome lands in
	 * connectStatus.
	 */
	void connectToDevice(BluetoothDevice device) {
		String address = device.getAddress();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || openConnections.containsKey(address)) {
			return;
		}
		lastConnect.put(address, new Date());
		connectStatus.put(address, STATUS_CONNECTING);
		BluetoothGatt gatt = null;
		try {
			gatt = connectGatt(device, new TokenReader(address));
		} catch (SecurityException e) {
			Log.w(TAG, "No permission to connect: " + e);
		}
		if (gatt == null) {
			recordFailure(address, STATUS_CONNECT_FAILED);
		} else {
			openConnections.put(address, gatt);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private BluetoothGatt connectGatt(BluetoothDevice device, BluetoothGattCallback callback) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return device.connectGatt(getFinderContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
		}
		return device.connectGatt(getFinderContext(), false, callback);
	}

	private void finishConnection(String address, BluetoothGatt gatt, int status) {
		if (openConnections.remove(address) == null) {
			return;
		}
		if (status == STATUS_IDENTIFIED) {
			connectAttempts.remove(address);
			connectStatus.put(address, status);
		} else if (status == STATUS_NEW) {
			// closed by us, not failed: the device is simply tried again
			connectStatus.put(address, status);
		} else {
			recordFailure(address, status);
		}
		try {
			gatt.disconnect();
			gatt.close();
		} catch (SecurityException e) {
			Log.d(TAG, "Closing the connection: " + e);
		}
	}

	private void recordFailure(String address, int status) {
		Integer attempts = connectAttempts.get(address);
		int failures = attempts == null ? 1 : attempts + 1;
		connectAttempts.put(address, failures);
		connectStatus.put(address, failures >= MAX_CONNECT_ATTEMPTS ? STATUS_GAVE_UP : status);
	}

	private void closeConnections() {
		for (Map.Entry<String, BluetoothGatt> connection : openConnections.entrySet()) {
			finishConnection(connection.getKey(), connection.getValue(), STATUS_NEW);
		}
	}

	/**
	 * Connects, finds the proximity service and reads the token characteristic.
	 */
	private class TokenReader extends BluetoothGattCallback {
		private final String address;

		TokenReader(String address) {
			this.address = address;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				if (!gatt.discoverServices()) {
					finishConnection(address, gatt, STATUS_READ_FAILED);
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				finishConnection(address, gatt, STATUS_CONNECT_FAILED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				finishConnection(address, gatt, STATUS_READ_FAILED);
				return;
			}
			BluetoothGattService service = gatt.getService(PROXIMITY_SERVICE_UUID);
			BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(TEMP_TOKEN_CHARACTERISTIC_UUID);
			if (characteristic == null) {
				finishConnection(address, gatt, STATUS_NOT_PROXIMITY);
			} else if (!gatt.readCharacteristic(characteristic)) {
				finishConnection(address, gatt, STATUS_READ_FAILED);
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			if (status != BluetoothGatt.GATT_SUCCESS || value == null) {
				finishConnection(address, gatt, STATUS_READ_FAILED);
				return;
			}
			String token = new String(value, UTF8).trim().toUpperCase(Locale.US);
			if (!isTempToken(token)) {
				finishConnection(address, gatt, STATUS_NOT_PROXIMITY);
				return;
			}
			finishConnection(address, gatt, STATUS_IDENTIFIED);
			lastSeen.put(address, new Date());
			addDeviceInternal(new NearbyDevice(address, token, 0.0, seenEventTimeout));
		}
	}

	/**
	 * After many failed connections to devices in good range the Bluetooth stack is usually
	 * stuck; it is then switched off, and BluetoothStateChangedReceiver switches it back on and
	 * restarts the finder. Returns true when that happens, so the sighting is not handled.
	 */
	boolean checkForAbundantFailures() {
		if (bleFailures < MAX_BLE_FAILURES) {
			return false;
		}
		bleFailures = 0;
		Log.w(TAG, "Too many failed connections, restarting Bluetooth");
		AnalyticsUtils.track(AnalyticsUtils.ACTION_BLUETOOTH_ERROR, "reason", "connection failures");
		restartBluetooth();
		return true;
	}

	@SuppressWarnings("deprecation")
	private void restartBluetooth() {
		stopLeScan();
		closeConnections();
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null) {
			return;
		}
		BluetoothStateChangedReceiver.renableOnDisable();
		try {
			adapter.disable();
		} catch (SecurityException e) {
			Log.w(TAG, "Can't restart Bluetooth: " + e);
		}
	}

	// -----------------------------------------------------------------------------------------
	// Broadcasting

	@Override
	public void startBroadcasting() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Log.d(TAG, "This Android version can't advertise");
			return;
		}
		if (MyInfo.isOffTheRadar()) {
			return;
		}
		startAdvertising();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private synchronized void startAdvertising() {
		String token = MyInfo.getMyTempToken();
		if (token == null) {
			Log.d(TAG, "No temp token to advertise");
			return;
		}
		if (advertiser != null) {
			if (token.equals(advertisedToken)) {
				return;
			}
			stopBroadcasting();
		}
		UUID tokenUuid;
		try {
			tokenUuid = UUID.fromString(token);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "The temp token is no UUID: " + token);
			return;
		}
		BluetoothAdapter adapter = getAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			return;
		}
		try {
			BluetoothLeAdvertiser leAdvertiser = adapter.getBluetoothLeAdvertiser();
			if (leAdvertiser == null) {
				Log.d(TAG, "This device can't advertise");
				return;
			}
			openGattServer();

			AdvertiseSettings settings = new AdvertiseSettings.Builder()
					.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
					.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
					.setConnectable(true)
					.build();
			AdvertiseData data = new AdvertiseData.Builder()
					.setIncludeDeviceName(false)
					.addServiceUuid(new ParcelUuid(tokenUuid))
					.build();
			AdvertiseData scanResponse = new AdvertiseData.Builder()
					.setIncludeDeviceName(false)
					.addServiceUuid(new ParcelUuid(PROXIMITY_SERVICE_UUID))
					.build();
			advertiseCallback = new AdvertiseCallback() {
				@Override
				public void onStartSuccess(AdvertiseSettings settingsInEffect) {
					Log.d(TAG, "Advertising started");
				}

				@Override
				public void onStartFailure(int errorCode) {
					Log.w(TAG, "Advertising failed: " + errorCode);
					synchronized (BLEPeopleFinder.this) {
						if (advertiseCallback == this) {
							advertiser = null;
							advertiseCallback = null;
							advertisedToken = null;
						}
					}
				}
			};
			leAdvertiser.startAdvertising(settings, data, scanResponse, advertiseCallback);
			advertiser = leAdvertiser;
			advertisedToken = token;
		} catch (SecurityException e) {
			Log.w(TAG, "No permission to advertise: " + e);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void openGattServer() {
		if (gattServer != null) {
			return;
		}
		BluetoothManager manager = (BluetoothManager) getFinderContext().getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			return;
		}
		gattServer = manager.openGattServer(getFinderContext(), new BluetoothGattServerCallback() {
			@Override
			public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
				BluetoothGattServer server = gattServer;
				if (server == null) {
					return;
				}
				if (!TEMP_TOKEN_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
					server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null);
					return;
				}
				String token = MyInfo.getMyTempToken();
				byte[] value = token == null || MyInfo.isOffTheRadar() ? new byte[0] : token.getBytes(UTF8);
				if (offset > value.length) {
					server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
				} else {
					server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, offset, value.length));
				}
			}
		});
		if (gattServer == null) {
			return;
		}
		BluetoothGattService service = new BluetoothGattService(PROXIMITY_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(TEMP_TOKEN_CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
		gattServer.addService(service);
	}

	@Override
	public void stopBroadcasting() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			stopAdvertising();
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private synchronized void stopAdvertising() {
		try {
			if (advertiser != null && advertiseCallback != null) {
				advertiser.stopAdvertising(advertiseCallback);
			}
		} catch (IllegalStateException | SecurityException e) {
			// the adapter is already off, which ends advertising anyway
			Log.d(TAG, "Stopping advertising: " + e);
		}
		advertiser = null;
		advertiseCallback = null;
		advertisedToken = null;
		if (gattServer != null) {
			try {
				gattServer.close();
			} catch (SecurityException e) {
				Log.d(TAG, "Closing the GATT server: " + e);
			}
			gattServer = null;
		}
	}

	/**
	 * Android 4.3 and 4.4 crash their Bluetooth service once they have seen about 1990 distinct
	 * devices since it started. This counts the addresses seen and restarts Bluetooth a little
	 * before that point; BluetoothStateChangedReceiver turns it back on.
	 */
	static class BluetoothCrashResolver {
		private static final int DISTINCT_DEVICE_LIMIT = 1900;

		private final BLEPeopleFinder finder;
		private final Set<String> distinctAddresses = new HashSet<String>();

		BluetoothCrashResolver(BLEPeopleFinder finder) {
			this.finder = finder;
		}

		@SuppressWarnings("deprecation")
		void notifyScannedDevice(BluetoothDevice device, BluetoothAdapter.LeScanCallback callback) {
			boolean restart;
			synchronized (distinctAddresses) {
				distinctAddresses.add(device.getAddress());
				restart = distinctAddresses.size() >= DISTINCT_DEVICE_LIMIT;
				if (restart) {
					distinctAddresses.clear();
				}
			}
			if (restart) {
				Log.w(TAG, "Seen " + DISTINCT_DEVICE_LIMIT + " devices, restarting Bluetooth before it crashes");
				AnalyticsUtils.track(AnalyticsUtils.ACTION_BLUETOOTH_ERROR, "reason", "too many devices");
				finder.restartBluetooth();
			}
		}
	}
}
