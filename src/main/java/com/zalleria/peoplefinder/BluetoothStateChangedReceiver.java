/*
 * Listens for Bluetooth adapter state broadcasts, posts each raw state to the default EventBus,
 * and pauses or resumes scanning in the BLE service through its binder. TURNING_OFF and OFF stop
 * scanning; ON gives the binder the current adapter and starts scanning and broadcasting if the
 * binder supports scanning. A static flag set by renableOnDisable makes the next OFF turn the
 * adapter back on once. The context of the latest broadcast is kept in a field so the helper
 * methods can reach system services.
 */
package com.zalleria.peoplefinder;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

public class BluetoothStateChangedReceiver extends BroadcastReceiver {
	
	/**
	 * Carries the raw adapter state to EventBus subscribers; being an inner class, each event
	 * keeps a reference to the receiver that posted it.
	 */
	public class BluetoothStateChangedEvent {
		public final int state;
		public BluetoothStateChangedEvent(int state) {
			this.state = state;
		}
	}
	
	public static final String TAG = "BTStateChangedReceiver";
	/**
	 * Static so a request from renableOnDisable is still seen by whichever receiver instance
	 * handles the later OFF broadcast.
	 */
	private static boolean shouldRenable = false;
	Context ctx;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ctx = context;
		// It means the user has changed their bluetooth state.
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// A missing extra gives BluetoothAdapter.ERROR, which matches no case below, so only
			// the event is posted.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			
			Log.d(TAG, "BT State Changed to: " + state);
			EventBus.getDefault().post(new BluetoothStateChangedEvent(state));
			
			switch(state) {
			case BluetoothAdapter.STATE_TURNING_OFF:
				updateService(false);
				break;
				
			case BluetoothAdapter.STATE_OFF:
				updateService(false);
				// The flag is cleared before enabling so a later OFF does not restart the adapter
				// again.
				if(shouldRenable) {
					shouldRenable = false;
					renableBluetooth();
				}
				break;
				
			case BluetoothAdapter.STATE_ON:
				updateService(true);
				break;
			}
		}
	}

	public static void renableOnDisable() {
		shouldRenable = true;
		
		// we only want to do this once.  Just trigger it on the
		// first disable event, then we get generated back to
		// this BR, which should set shouldRenable to false
		// and trigger the code to re-enable it.
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void renableBluetooth() {
		Log.d(TAG, "Restarting Bluetooth...");
		BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
	    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
	    // enable() is asynchronous; the resulting ON broadcast comes back through onReceive, which
	    // then restarts scanning.
	    mBluetoothAdapter.enable();
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void updateService(boolean start) {
		// peekService only returns a binder for a service that is already running and bound, and
		// never starts it, so with no running service nothing changes.
		IBinder binder = peekService(ctx, new Intent(ctx, BLEPeopleFinder.class));
		if(binder != null) {
			PeopleFinderBinder bleBinder = (PeopleFinderBinder) binder;
			if(start) {
				if(!bleBinder.supportsScanning()) {
					Log.d(TAG, "Got BLE Binder... but device doesn't support scanning");
				} else {
					Log.d(TAG, "Got BLE Binder... startingScan");
					BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
				    // The adapter is handed over again before starting, so the binder scans with
				    // the adapter that just came on.
				    bleBinder.setBluetoothAdapter(bluetoothManager.getAdapter());
					bleBinder.startScanning();
					bleBinder.startBroadcasting();
				}
			} else {
				Log.d(TAG, "Got BLE Binder... stoppingScan");
				// Only scanning is stopped here; broadcasting is left as it is.
				bleBinder.stopScanning();
			}
		} else {
			Log.d(TAG, "No BLE Binder, couldn't change state");
		}
	}
	
	
}
