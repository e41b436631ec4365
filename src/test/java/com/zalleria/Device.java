package com.zalleria;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalleria.dal.MyInfo;
import com.zalleria.peoplefinder.BLEPeopleFinder;
import com.zalleria.peoplefinder.WifiPeopleFinder;
import com.zalleria.xmpp.ProximityXMPPService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/** What the device does for the program under Robolectric: grants, services, launches. */
public final class Device {

    private Device() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The permissions a device grants at install time (normal protection level). */
    public static void grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.CHANGE_WIFI_STATE,
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.RECEIVE_BOOT_COMPLETED, android.Manifest.permission.WAKE_LOCK,
                android.Manifest.permission.VIBRATE, android.Manifest.permission.READ_SYNC_SETTINGS,
                android.Manifest.permission.WRITE_SYNC_SETTINGS);
    }

    /**
     * Creates the services the program binds, as the system does on the first bind, so that a
     * bindService call gets each one's binder.
     */
    public static void provideBoundServices() {
        for (Class<? extends Service> type : java.util.List.of(ProximityXMPPService.class, BLEPeopleFinder.class,
                WifiPeopleFinder.class)) {
            Service service = Robolectric.setupService(type);
            Intent intent = new Intent(app(), type);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), type), service.onBind(intent));
        }
    }

    /**
     * Starts the activity an intent names as the device does: an activity that finishes in
     * onCreate is not started or shown.
     */
    public static Activity launch(Intent intent) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
            if (!controller.get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the main looper and waits, until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Stores the credentials and name of an account that registered earlier on the stand-in chat
     * server, as registration does; returns its username.
     */
    public static String signIn(StandIns standIns, String phone, String firstName) {
        Context app = app();
        String password = MyInfo.generatePassword(app);
        String[] account = standIns.chat.registerAccount(phone, password);
        MyInfo.setMyUsername(app, account[0]);
        MyInfo.setMyPassword(app, password);
        MyInfo.setMyPublicToken(app, account[1]);
        MyInfo.setMyPhoneNumber(app, phone);
        MyInfo.setMyName(app, firstName, "Example");
        return account[0];
    }

    private static final java.util.Map<Class<?>, Service> startedServices = new java.util.HashMap<>();

    /**
     * Runs what the program asked for with startService, as the system does, for the services of
     * the given types: each is created once and gets every intent through onStartCommand.
     */
    @SafeVarargs
    public static void runStartedServices(Class<? extends Service>... types) {
        java.util.List<Class<? extends Service>> run = java.util.List.of(types);
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            for (Class<? extends Service> type : run) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    Service service = startedServices.get(type);
                    if (service == null || service.getApplication() != app()) {
                        service = Robolectric.setupService(type);
                        startedServices.put(type, service);
                    }
                    service.onStartCommand(intent, 0, 1);
                }
            }
        }
    }
}
