/*
 * Drives the Bluetooth finder and the nearby state manager under Robolectric. The first test feeds
 * scan results through the finder's LE scan callback, simulates a failed GATT connection through
 * the device shadow, and reads the per-address status map and the shared previouslyNearby map. The
 * second test hands two devices to the state manager and cycles startUp and shutDown. It then
 * waits for one device to drop out while the other stays, and clears the static state afterwards.
 */
package com.zalleria.peoplefinder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.zalleria.Device;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.utils.StateManagerLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the nearby finders rest on: per-address read status, and expiry of seen devices. */
@RunWith(RobolectricTestRunner.class)
public class NearbyRulesTest {

    /**
     * Builds one advertising data structure of 18 bytes. A length byte of 17 covers the type byte
     * plus 16 UUID bytes, type 0x07 marks a complete list of 128-bit service UUIDs, and the UUID
     * follows in little-endian order with its low 64 bits first, as BLE lays it out.
     */
    private static byte[] advertisement(String token) {
        UUID uuid = UUID.fromString(token);
        ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return bytes.array();
    }

    @Test
    public void eachAddressKeepsItsOwnStatusAndAFailedConnectionWaitsBeforeTheNextTry() {
        Context app = Device.app();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BLEPeopleFinder finder = Robolectric.setupService(BLEPeopleFinder.class);
        finder.onBind(new Intent(app, BLEPeopleFinder.class));
        ProximityLeScanCallback scan = (ProximityLeScanCallback) finder.getLEScanCallback();

        // a phone that advertises its token is identified without connecting
        BluetoothDevice advertiser = adapter.getRemoteDevice("00:00:00:00:18:0A");
        scan.onLeScan(advertiser, -50, advertisement("7304AAAA-0000-4000-8000-000000000018"));
        assertEquals(BLEPeopleFinder.STATUS_NEW, (int) finder.connectStatus.get(advertiser.getAddress()));
        assertEquals("7304AAAA-0000-4000-8000-000000000018",
                BLEPeopleFinder.previouslyNearby.get(advertiser.getAddress()).getTempToken());
        // No GATT client exists for this address, so the token came from the advertisement alone.
        assertTrue(shadowOf(advertiser).getBluetoothGatts().isEmpty());

        // one that doesn't is connected to, to read the token; its connection fails
        BluetoothDevice silent = adapter.getRemoteDevice("00:00:00:00:18:0B");
        scan.onLeScan(silent, -50, new byte[0]);
        assertEquals(BLEPeopleFinder.STATUS_CONNECTING, (int) finder.connectStatus.get(silent.getAddress()));
        // The shadow reports a disconnect with a non-zero status, which the finder must record as
        // a failed connection.
        shadowOf(silent).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(BLEPeopleFinder.STATUS_CONNECT_FAILED, (int) finder.connectStatus.get(silent.getAddress()));

        // seen again at once: no new connection until 10 s have passed
        scan.onLeScan(silent, -50, new byte[0]);
        // There is still one GATT client for this address, so the repeated scan opened no second
        // connection.
        assertEquals(1, shadowOf(silent).getBluetoothGatts().size());
    }

    @Test
    public void aDeviceNotSeenWithinItsTimeoutExpiresAndOthersStay() {
        Device.grantInstallPermissions();
        NearbyStateManager nearby = new StateManagerLoader.DefaultStateManagerLoader(Device.app()).getNearbyStateManager();
        String brief = "7304BBBB-0000-4000-8000-000000000018";
        String lasting = "7304CCCC-0000-4000-8000-000000000018";
        // The two devices differ in token and last argument: 1 for the one expected to expire, -1
        // for the one expected to stay. Both pass null as the first argument.
        nearby.currentDevices(List.of(new NearbyDevice(null, brief, 0.0, 1), new NearbyDevice(null, lasting, 0.0, -1)), false, -1);
        // the app goes to the background and comes back at once: expiry goes on
        NearbyStateManager.startUp();
        NearbyStateManager.shutDown();
        NearbyStateManager.startUp();
        try {
            assertTrue(NearbyStateManager.getDevices().containsKey(brief));
            // After brief leaves the device map, a removal time must be recorded for it. The
            // lasting device stays in the map with none.
            assertTrue(Device.waitFor(() -> !NearbyStateManager.getDevices().containsKey(brief)));
            assertNotNull(NearbyStateManager.getRemovalTime(brief));
            assertTrue(NearbyStateManager.getDevices().containsKey(lasting));
            assertNull(NearbyStateManager.getRemovalTime(lasting));
        } finally {
            // The manager's state is static, so it is shut down and reset even when an assertion
            // fails, and later tests don't see these devices.
            NearbyStateManager.shutDown();
            NearbyStateManager.resetDevices();
        }
    }
}
