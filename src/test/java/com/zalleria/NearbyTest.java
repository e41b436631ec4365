package com.zalleria;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SeenEventObj;
import com.zalleria.peoplefinder.NearbyDevice;
import com.zalleria.peoplefinder.OnBootReceiver;
import com.zalleria.peoplefinder.PFBackgroundProcess;
import com.zalleria.peoplefinder.PFWakefulReceiver;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.ui.activities.SettingsHomeActivity;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.utils.LocationUtils;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standins.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** People nearby found over Wi-Fi and Bluetooth LE, seen events both ways. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest {

    /**
     * The MAC that both the peer's report and the device's Wi-Fi scan contain, so the two are
     * matched on the same Wi-Fi.
     */
    private static final String ACCESS_POINT = "aa:bb:cc:dd:ee:18";

    /**
     * Started fresh for each test and stopped in tearDown.
     */
    private StandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.startAll();
        Device.grantInstallPermissions();
        // Location and Bluetooth runtime permissions are granted before anything launches, so the
        // finder can scan and advertise.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_ADVERTISE, android.Manifest.permission.BLUETOOTH_CONNECT);
        Device.provideBoundServices();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    private static String tempToken() {
        // MyInfo's prefix plus a random UUID with its first four characters cut, upper-cased;
        // advertisement later parses the result with UUID.fromString.
        return (MyInfo.tempTokenPrefix + UUID.randomUUID().toString().substring(4)).toUpperCase(Locale.US);
    }

    /**
     * Builds an iq of type set with a random id and a single query element in the given namespace,
     * holding the children in order.
     */
    private static XPacket set(String namespace, XMLElement... children) {
        XPacket iq = new XPacket("iq");
        iq.addAttr("type", "set");
        iq.addAttr("id", UUID.randomUUID().toString());
        XMLElement query = new XMLElement("query");
        query.addAttr("xmlns", namespace);
        for (XMLElement child : children) {
            query.addElement(child);
        }
        iq.addElement(query);
        return iq;
    }

    /**
     * A null attr or body leaves that part out; the access point items, for example, carry only an
     * m attribute.
     */
    private static XMLElement element(String name, String attr, String value, String body) {
        XMLElement element = new XMLElement(name);
        if (attr != null) {
            element.addAttr(attr, value);
        }
        if (body != null) {
            element.setBody(body);
        }
        return element;
    }

    /**
     * Each access point becomes an i element with its MAC in m, under a px:wifi query. With no
     * arguments the list is empty, which is how the peer leaves the Wi-Fi.
     */
    private static XPacket wifi(String... accessPoints) {
        XMLElement[] items = new XMLElement[accessPoints.length];
        for (int i = 0; i < accessPoints.length; i++) {
            items[i] = element("i", "m", accessPoints[i], null);
        }
        return set("px:wifi", items);
    }

    /** A "seen by" presence from the server naming the temp token. */
    private static boolean seenBy(Packet packet, String tempToken, String status) {
        // Only a DefaultPacketExtension under proximity:seenevent is read. Each child must match
        // the temp token ignoring case and the status exactly.
        PacketExtension x = packet.getExtension("proximity:seenevent");
        if (!(x instanceof DefaultPacketExtension)) {
            return false;
        }
        for (PacketExtension item : ((DefaultPacketExtension) x).getExtensions()) {
            DefaultPacketExtension i = (DefaultPacketExtension) item;
            if (tempToken.equalsIgnoreCase(i.getAttr("temptoken")) && status.equals(i.getAttr("status"))) {
                return true;
            }
        }
        return false;
    }

    /** The adapter switched on or off, with the broadcasts a device sends on the way. */
    private static void switchBluetooth(BluetoothAdapter bluetooth, boolean on) {
        shadowOf(bluetooth).setEnabled(on);
        // Switching on sends one broadcast, STATE_ON. Switching off sends two in order,
        // TURNING_OFF then OFF.
        int[] states = on ? new int[]{BluetoothAdapter.STATE_ON} : new int[]{BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF};
        for (int state : states) {
            Device.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
    }

    /** Switches Bluetooth on; returns the adapter the app uses, the one it kept from an earlier start in this process if any. */
    private static BluetoothAdapter bluetoothOn() {
        // The system adapter is enabled first; the app may hold its own adapter in a
        // BaseProximityUtils static left by an earlier test in this process.
        BluetoothAdapter bluetooth = ((BluetoothManager) Device.app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // When that kept adapter exists it must be enabled too, and it is the one returned,
        // because it is the adapter whose scanner and advertiser the app uses.
        BluetoothAdapter kept = ReflectionHelpers.getStaticField(BaseProximityUtils.class, "mBluetoothAdapter");
        if (kept != null) {
            shadowOf(kept).setEnabled(true);
            return kept;
        }
        return bluetooth;
    }

    /** The callbacks of the advertisements the adapter runs. */
    private static Set<Object> advertisements(BluetoothAdapter bluetooth) {
        // Reads the advertiser's private mLegacyAdvertisers map by reflection; copying the keys
        // gives a snapshot that later comparisons can't change.
        Map<Object, Object> running = ReflectionHelpers.getField(bluetooth.getBluetoothLeAdvertiser(), "mLegacyAdvertisers");
        return Set.copyOf(running.keySet());
    }

    /** An advertisement listing the token as a complete 128-bit service UUID. */
    private static byte[] advertisement(String token) {
        // 18 bytes: a length of 17 (one type byte and 16 UUID bytes), type 0x07, then the 16 UUID
        // bytes little-endian, least-significant half first.
        UUID uuid = UUID.fromString(token);
        ByteBuffer bytes = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        return bytes.array();
    }

    /**
     * Searches NearbyStateManager's static nearby list for the contact with the public token, and
     * returns null when it is absent.
     */
    private static ContactObj nearby(String publicToken) {
        for (NearbyDevice device : NearbyStateManager.getNearbyContacts()) {
            if (publicToken.equals(device.getContact().getPublictoken())) {
                return device.getContact();
            }
        }
        return null;
    }

    /**
     * The peer is found nearby first through a shared Wi-Fi access point and then through a
     * Bluetooth LE advertisement, and each time it receives a seen-by presence naming the user's
     * temp token.
     */
    @Test
    public void aPeerOnTheSameWifiAndThenOverBluetoothIsNearbyAndSeesTheSeenEvents() throws Exception {
        Context app = Device.app();
        BluetoothAdapter bluetooth = bluetoothOn();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // This GPS fix becomes the last known location; its latitude, 51.5, is checked on the
        // stored seen event at the end.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // as at the start of the app's process: a location client on this device
        ReflectionHelpers.setStaticField(LocationUtils.class, "mLocationUtils", null);
        // With the singleton cleared, beginLocationUpdate and connect set up a location client
        // against this test's context.
        LocationUtils.beginLocationUpdate(app);
        LocationUtils.connect();

        String me = Device.signIn(standIns, "1.5550100180", "Ann");
        try (Peer pat = Peer.connect(standIns, "1.5550100181")) {
            String patToken = tempToken();
            // Before the user's app starts, the peer stores its temp token in private storage and
            // reports the shared access point.
            pat.send(set("jabber:iq:private", element("temptoken", "xmlns", "proximity:temptoken", patToken)));
            pat.send(wifi(ACCESS_POINT));

            Device.launch(new Intent(app, MainActivity.class));
            // The user's temp token is in the server's private data once the app has launched; the
            // peer's seen events must name it.
            assertTrue(Device.waitFor(() -> standIns.chat.privateData(me, "temptoken", "proximity:temptoken") != null));
            String myToken = standIns.chat.privateData(me, "temptoken", "proximity:temptoken");

            // Wi-Fi: the phone's scan finds the access point Pat's phone sees too
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            // The scan holds the shared MAC, and the scan-results broadcast makes the app read it.
            shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("Cafe", ACCESS_POINT, "", -50, 2412)));
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Over Wi-Fi the peer gets a seen-by presence with status new naming the user's token,
            // and it then shows up in the nearby list.
            assertTrue(Device.waitFor(() -> pat.poll(p -> seenBy(p, myToken, "new")) != null));
            assertTrue(Device.waitFor(() -> nearby(pat.publicToken) != null));

            // Pat leaves the Wi-Fi, then Pat's phone is heard over Bluetooth LE
            pat.send(wifi());
            // An empty access point list ends the Wi-Fi match, so the peer drops off the nearby
            // list before the Bluetooth step.
            assertTrue(Device.waitFor(() -> nearby(pat.publicToken) == null));
            // Exactly one scan callback is registered; it is copied into a list so it can be taken
            // by index.
            List<ScanCallback> scans = List.copyOf(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks());
            assertEquals(1, scans.size());
            // The peer's temp token arrives as the service UUID in the scan record, with an RSSI
            // of -60.
            scans.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:18"),
                    ScanRecord.parseFromBytes(advertisement(patToken)), -60, 0));
            assertTrue(Device.waitFor(() -> pat.poll(p -> seenBy(p, myToken, "new")) != null));
            // Heard over Bluetooth, the peer again gets a seen-by presence and returns to the
            // nearby list.
            ContactObj patContact = nearby(pat.publicToken);
            assertNotNull(patContact);
            // The latest seen event for the peer, read through a new DefaultStateManagerLoader,
            // carries the GPS latitude set above.
            List<SeenEventObj> events = new StateManagerLoader.DefaultStateManagerLoader(app).getNearbyStateManager()
                    .getLatestSeenEventsFor(patContact);
            assertEquals(51.5f, events.get(0).getLatitude(), 0.001f);
        }
    }

    @Test
    @Config(shadows = ShadowPeekServiceReceiver.class)
    public void bootBluetoothAndTheWakeupAlarmReachTheirReceivers() throws Exception {
        Context app = Device.app();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // the phone starts up with the app in the background; background scans are switched off,
        // so no wake-up alarm is set and no service starts
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The boot broadcast resolves first to OnBootReceiver.
        assertEquals(OnBootReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        app.sendBroadcast(boot);
        // Idling the main looper delivers the broadcast, so the alarm and service checks that
        // follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getAllStartedServices().isEmpty());

        // the app starts with Bluetooth off on a phone that has Bluetooth LE: the finder is bound
        // but doesn't scan
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Bluetooth is off on both the system adapter and any adapter kept in BaseProximityUtils,
        // so the app sees it off whichever adapter it uses.
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(false);
        BluetoothAdapter kept = ReflectionHelpers.getStaticField(BaseProximityUtils.class, "mBluetoothAdapter");
        if (kept != null) {
            shadowOf(kept).setEnabled(false);
        }
        String me = Device.signIn(standIns, "1.5550100182", "Bo");
        Device.launch(new Intent(app, MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.privateData(me, "temptoken", "proximity:temptoken") != null));
        // With the adapter off, no scan is registered even after sign-in has produced a temp
        // token.
        assertTrue(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // turned on: scanning and advertising; turning off: scanning stops; on again: scanning
        // and a new advertisement (the one before ended with the adapter)
        switchBluetooth(bluetooth, true);
        // Switching on registers one scan and one advertisement request; the advertiser callbacks
        // are saved so the next switch-on can be compared with them.
        assertTrue(Device.waitFor(() -> shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().size() == 1));
        assertEquals(1, shadowOf(bluetooth.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        Set<Object> advertised = advertisements(bluetooth);
        switchBluetooth(bluetooth, false);
        assertTrue(Device.waitFor(() -> shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));
        switchBluetooth(bluetooth, true);
        assertTrue(Device.waitFor(() -> shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().size() == 1));
        // After the second switch-on the set of advertiser callbacks differs from the saved
        // snapshot, while the request count still reads 1.
        assertNotEquals(advertised, advertisements(bluetooth));
        assertEquals(1, shadowOf(bluetooth.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        switchBluetooth(bluetooth, false);
        assertTrue(Device.waitFor(() -> shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty()));

        // the wake-up alarm starts the background run under a wake lock; switched off, the run
        // scans nothing and releases the wake lock
        app.sendBroadcast(new Intent(app, PFWakefulReceiver.class));
        // The explicit broadcast to PFWakefulReceiver stands in for the alarm firing; idling
        // delivers it, and runStartedService runs the service it started.
        shadowOf(Looper.getMainLooper()).idle();
        PFBackgroundProcess run = Device.runStartedService(PFBackgroundProcess.class);
        assertNotNull(run);
        // The wake lock is held once the run starts; the run stops itself, clears isRunning,
        // registers no scan and releases the wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(Device.waitFor(() -> shadowOf(run).isStoppedBySelf()));
        assertFalse(PFBackgroundProcess.isRunning);
        assertTrue(shadowOf(bluetooth.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
    /**
     * Switching visibility off in settings ends the running advertisement, and a STATE_ON
     * broadcast afterwards puts the user back on the radar.
     */
    @Test
    public void offTheRadarInSettingsEndsTheAdvertisementAndBluetoothComingOnEndsOffTheRadar() throws Exception {
        Context app = Device.app();
        // The Bluetooth LE feature is declared before launch, and bluetoothOn enables whichever
        // adapter the app uses.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = bluetoothOn();
        String me = Device.signIn(standIns, "1.5550100183", "Cy");
        Device.launch(new Intent(app, MainActivity.class));
        assertTrue(Device.waitFor(() -> standIns.chat.privateData(me, "temptoken", "proximity:temptoken") != null));
        // After sign-in with Bluetooth on, exactly one advertisement runs.
        assertTrue(Device.waitFor(() -> advertisements(adapter).size() == 1));

        // settings, opened over home: switching visibility off ends the advertisement
        Activity settings = Device.launch(new Intent(app, SettingsHomeActivity.class));
        // The switch is clicked only after the utils object inside settings has its blePFBinder,
        // that is, once the finder service is bound.
        Object settingsUtils = ReflectionHelpers.getField(settings, "utils");
        assertTrue(Device.waitFor(() -> ReflectionHelpers.getField(settingsUtils, "blePFBinder") != null));
        // The visible category switch is the visibility toggle; clicking it makes MyInfo report
        // off-the-radar, and then the advertisement ends.
        Device.findView(settings, v -> v.getId() == R.id.setting_category_switch && v.getVisibility() == View.VISIBLE).performClick();
        assertTrue(MyInfo.isOffTheRadar());
        assertTrue(Device.waitFor(() -> advertisements(adapter).isEmpty()));

        // Bluetooth coming on again puts me back on the radar
        switchBluetooth(adapter, true);
        // Only the STATE_ON broadcast is sent, and it clears off-the-radar.
        assertTrue(Device.waitFor(() -> !MyInfo.isOffTheRadar()));
    }
}
