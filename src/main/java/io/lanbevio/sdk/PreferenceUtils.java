package io.lanbevio.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's settings. They live in the app's default shared preferences, where the app reads the
 * pending uploads of a broadcast too.
 */
public class PreferenceUtils {

    /**
     * Never null: an empty set when the key is missing. The set is a copy, so callers may change
     * it; they save it with setStringSetPreference.
     */
    public static Set<String> getStringSetPreference(Context context, String key) {
        Set<String> stored = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
        return stored == null ? new HashSet<String>() : new HashSet<>(stored);
    }

    public static boolean setStringSetPreference(Context context, String key, Set<String> set) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(key, set).commit();
    }

    /**
     * Never null: "" when the key is missing.
     */
    public static String getStringPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * A null value removes the key.
     */
    public static boolean setStringPreference(Context context, String key, String value) {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }
}
