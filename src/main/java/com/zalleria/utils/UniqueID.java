package com.zalleria.utils;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The id of this installation on this device. MyInfo uses it as the analytics identity and hashes
 * it into the login password, so it must not change once made: it is made on first use and kept
 * in the preferences from then on.
 */
public class UniqueID {
    private static final String DEVICE_UUID_KEY = "deviceUuid";
    /**
     * The ANDROID_ID that many devices of one old Android release share, which identifies nothing.
     */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    /**
     * Read or made once per process and shared by every instance.
     */
    private static UUID deviceUuid;

    public UniqueID(Context ctx) {
        synchronized (UniqueID.class) {
            if (deviceUuid == null) {
                deviceUuid = loadOrCreate(ctx);
            }
        }
    }

    public UUID getDeviceUuid() {
        return deviceUuid;
    }

    /**
     * A stored id wins. Otherwise the id is derived from the device's ANDROID_ID, so the same
     * device gives the same id again after the app's data was cleared; without a usable ANDROID_ID
     * it is random.
     */
    private static UUID loadOrCreate(Context ctx) {
        String stored = PreferenceUtils.getStringPreference(ctx, DEVICE_UUID_KEY, null);
        if (stored != null) {
            try {
                return UUID.fromString(stored);
            } catch (IllegalArgumentException e) {
                // not a UUID: replaced below
                e.printStackTrace();
            }
        }

        UUID uuid;
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0 && !SHARED_ANDROID_ID.equals(androidId)) {
            uuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
        } else {
            uuid = UUID.randomUUID();
        }
        PreferenceUtils.setStringPreference(ctx, DEVICE_UUID_KEY, uuid.toString());
        return uuid;
    }
}
