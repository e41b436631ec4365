/*
 * Handles Bluetooth LE advertisements for BLEPeopleFinder, reading and updating its shared maps
 * and its per-address connection status. Results from the newer ScanCallback API are adapted into
 * the legacy onLeScan path. Each sighting is recorded first. Then, unless too many failures have
 * built up, the device is identified from its advertisement or stored UUIDs, restored from the
 * previously-nearby cache, or given a connection attempt. Each of these actions is spaced out per
 * address through timeForAction.
 */
package com.zalleria.peoplefinder;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.util.Log;

import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ProximityLeScanCallback implements BluetoothAdapter.LeScanCallback {
    public static final String TAG = "ProximityLeScanCallback";
    private final BLEPeopleFinder blePeopleFinder;
    ProximityLeScanCallback(BLEPeopleFinder blePeopleFinder) {
        this.blePeopleFinder = blePeopleFinder;
    }

    /**
     * Returns a new wrapper on each call; a missing scan record is passed on as an empty byte
     * array, so onLeScan never receives null data.
     */
    public ScanCallback getScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                ProximityLeScanCallback.this.onLeScan(result.getDevice(), result.getRssi(), record != null ? record.getBytes() : new byte[0]);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    ScanRecord record = result.getScanRecord();
                    ProximityLeScanCallback.this.onLeScan(result.getDevice(), result.getRssi(), record != null ? record.getBytes() : new byte[0]);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "ScanFailed: " + errorCode);
            }
        };
    }

    @Override
    public void onLeScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
        if (blePeopleFinder.bluetoothCrashResolver != null)
            blePeopleFinder.bluetoothCrashResolver.notifyScannedDevice(btDevice, blePeopleFinder.getLEScanCallback());
        BLEPeopleFinder.lastSeen.put(btDevice.getAddress(), new Date());
        blePeopleFinder.lastScanResultDate = new Date();

        // When checkForAbundantFailures reports true, the sighting is only recorded, and no
        // decoding or connecting happens.
        if (!blePeopleFinder.checkForAbundantFailures()) {
            // An address not yet in connectStatus is registered as new. The status is read once
            // here, so every branch below acts on the status as it was on entry.
            Integer status = BLEPeopleFinder.STATUS_NEW;

            if (blePeopleFinder.connectStatus.containsKey(btDevice.getAddress())) {
                status = blePeopleFinder.connectStatus.get(btDevice.getAddress());
            } else {
                blePeopleFinder.connectStatus.put(btDevice.getAddress(), BLEPeopleFinder.STATUS_NEW);
            }

            if (status != BLEPeopleFinder.STATUS_GAVE_UP && BLEPeopleFinder.timeForAction(blePeopleFinder.lastDecoded, btDevice, 2)) {
                // Stamped before decoding, so a failed decode still waits out the spacing of 2
                // before the same address is decoded again.
                blePeopleFinder.lastDecoded.put(btDevice.getAddress(), new Date());
                if (blePeopleFinder.checkForMagicUUID(blePeopleFinder.decodeScanResults(scanRecord), btDevice, "scanResults Advertisement")) {
                    // we got what we need.
                    return;
                }
                if (blePeopleFinder.checkForStoredUUIDs(btDevice)) {
                    return;
                }
            }
            // A device known not to be a proximity device is retried with a spacing of 30, against
            // 5 for new or identified devices.
            if (status == BLEPeopleFinder.STATUS_NOT_PROXIMITY && BLEPeopleFinder.timeForAction(blePeopleFinder.lastConnect, btDevice, 30)) {
                blePeopleFinder.connectToDevice(btDevice);
            }
            if (status == BLEPeopleFinder.STATUS_NEW || status == BLEPeopleFinder.STATUS_IDENTIFIED) {
                if (BLEPeopleFinder.previouslyNearby.containsKey(btDevice.getAddress())) {
                    Log.d(BLEPeopleFinder.TAG, "Loading device from previouslyNearby");
                    NearbyDevice device = BLEPeopleFinder.previouslyNearby.get(btDevice.getAddress());
                    // Cached devices are added again straight away, without any connection
                    // attempt.
                    blePeopleFinder.addDeviceInternal(device);
                    return;
                } else if (BLEPeopleFinder.timeForAction(blePeopleFinder.lastConnect, btDevice, 5)) {
                    // if it has been more than 5 seconds since the last attempt, try to connect
                    blePeopleFinder.connectToDevice(btDevice);
                }
            }
            if ((status == BLEPeopleFinder.STATUS_READ_FAILED || status == BLEPeopleFinder.STATUS_CONNECT_FAILED) && BLEPeopleFinder.timeForAction(blePeopleFinder.lastConnect, btDevice, 10)) {
                // a strong signal that still fails to connect counts as a failure
                if (rssi > -80) {
                    blePeopleFinder.bleFailures++;
                }
                blePeopleFinder.connectToDevice(btDevice);
            }
        }
        return;
    }
}
