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

    /**
     * Finishes an activity started for a result as the device does: it pauses, the caller gets its
     * result and comes back to the foreground.
     */
    public static void returnResult(Activity caller, Activity finished) {
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        device.callActivityOnResume(caller);
    }

    /** The first view of the activity's window that matches, depth first, or null. */
    public static android.view.View findView(Activity activity, java.util.function.Predicate<android.view.View> matches) {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view.isShown() && matches.test(view)) {
                return view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper and draws the window's frames, as the screen does (sliding drawers and
     * scrollers move on when drawn), until a matching view shows (see findView), or ten seconds pass.
     */
    public static android.view.View waitForView(Activity activity, java.util.function.Predicate<android.view.View> matches) {
        android.view.View[] found = new android.view.View[1];
        android.view.View decor = activity.getWindow().getDecorView();
        android.graphics.Canvas screen = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            decor.draw(screen);
            return (found[0] = findView(activity, matches)) != null;
        });
        return found[0];
    }

    /** The views under root with this id that are shown, in layout order. */
    public static java.util.List<android.view.View> shown(android.view.View root, int id) {
        java.util.List<android.view.View> found = new java.util.ArrayList<>();
        if (root.getVisibility() != android.view.View.VISIBLE) {
            return found;
        }
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(shown(group.getChildAt(i), id));
            }
        }
        return found;
    }

    /**
     * Runs the service of the type that the program last asked the system to start
     * (startService), as the system does: creates it and hands it the intent; null when none was.
     */
    public static <T extends Service> T runStartedService(Class<T> type) {
        Intent started = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                started = intent;
            }
        }
        return started == null ? null : Robolectric.buildService(type, started).create().startCommand(0, 1).get();
    }

    /**
     * The user answers the permission dialog the activity asked for last: the activity pauses
     * under the dialog, gets the result and resumes.
     */
    public static void answerPermissionRequest(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "permission"));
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
