package com.zalleria.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for interacting with Shared Preferences
 */
public class PreferenceUtils {

    public static final String CHAT_NOTIFICATION_ENABLED_PREFIX = "chatnotificationenabled";
    public static final String DELETE_MESSAGE_PREFIX = "deletemessage";
    public static final String GROUP_CHAT_NOTIFICATION_ENABLED_PREFIX = "groupchatnotificationenabled";
    public static final String BLOCKED_USER_PREFIX = "blockeduser";
    public static final String LIVE_VIDEO_GIF_PREFIX = "livevideogif";
    public static final String CREATE_FIRST_TEAM_NOT_NEEDED = "createFirstTeamNotNeeded";



    /**
     * Add an element to a Set Preference.  If the key does not yet
     * exist, a new set is made with objectToAppend as its only element.
     *
     * @return boolean
     */
    public static boolean addToSetPreference(Context context, String key, String objectToAppend) {
        // A missing key yields null here, so a new set is started. Adding an element already
        // present leaves the set unchanged, but the set is still written.
        Set<String> setPreference = getSetPreference(context, key);
        if (setPreference == null) {
            setPreference = new HashSet<>();
        }
        setPreference = new HashSet<>(setPreference);
        setPreference.add(objectToAppend);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(key, setPreference);
        // commit() writes synchronously and returns true only when the new values reached
        // persistent storage.
        return editor.commit();
    }

    /**
     * Removes an element from a Set Preference.
     *
     * @return boolean
     */
    public static boolean removeFromSetPreference(Context context, String key, String objectToRemove) {
        Set<String> setPreference = getSetPreference(context, key);
        // Without a stored set there is nothing to remove, so false is returned and nothing is
        // written. Removing an element that is absent still rewrites the same set.
        if (setPreference == null) {
            return false;
        }
        setPreference = new HashSet<>(setPreference);
        setPreference.remove(objectToRemove);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(key, setPreference);
        return editor.commit();
    }

    /**
     * Retrieve a Set<String> object from shared preferences using the provided
     * key.
     *
     * @return Set<String>
     */
    public static Set<String> getSetPreference(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The null default lets callers tell a missing key from a stored empty set.
        return settings.getStringSet(key, null);
    }

    /**
     * Method used to retrieve a boolean setting from shared preferences.  It
     * defaults to a value of false.
     *
     * @return boolean
     */
    public static boolean getBooleanPreference(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key, false);
    }

    /**
     * Method used to retrieve a boolean setting from shared preferences with a custom default value.
     * It defaults to a value of defaultValue.
     *
     * @return boolean
     */
    public static boolean getBooleanPreference(Context context, String key, boolean defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(key, defaultValue);
    }

    /**
     * Method used to set a boolean setting in shared preferences.
     *
     * @return boolean
     */
    public static boolean setBooleanPreference(Context context, String key, Boolean val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // val is unboxed here, so a null Boolean throws NullPointerException.
        editor.putBoolean(key, val);
        return editor.commit();
    }

    /**
     * Method used to retrieve a numerical (float) setting from shared
     * preferences.
     *
     * @return Float
     */
    public static Float getNumericalPreference(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields 0. A value stored under this key with another type makes getFloat
        // throw ClassCastException.
        return settings.getFloat(key, 0);
    }

    /**
     * Method used to retrieve a numerical (float) setting from shared
     * preferences with a custom default value.
     *
     * @return Float
     */
    public static Float getNumericalPreferenceWithDefaultValue(Context context, String key, Float defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // defaultValue is unboxed for getFloat, so passing null throws even when the key exists.
        return settings.getFloat(key, defaultValue);
    }

    /**
     * Method used to set a float setting in shared preferences.
     *
     * @return boolean
     */
    public static boolean setFloatPreference(Context context, String key, Float val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // val is unboxed, so a null Float throws NullPointerException.
        editor.putFloat(key, val);
        return editor.commit();
    }

    /**
     * Method to set an integer setting in shared preferences
     *
     * @return boolean
     */
    public static boolean setIntegerPreference(Context context, String key, int val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, val);
        return editor.commit();
    }

    /**
     * Method used to retrieve an integer setting from shared preferences with a
     * custom default value.
     *
     * @return Integer
     */
    public static Integer getIntegerPreferenceWithDefaultValue(Context context, String key, Integer defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // defaultValue is unboxed for getInt and must not be null.
        return settings.getInt(key, defaultValue);
    }
    /**
     * Method used to set a String setting in shared preferences.
     *
     * @return boolean
     */
    public static boolean setStringPreference(Context context, String key, String val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, val);
        // Passing null for val removes the key, as putString(key, null) is equivalent to
        // remove(key).
        return editor.commit();
    }

    /**
     * Used to retrieve a string setting from shared preferences, with empty
     * string as the default value.
     *
     * @return String.
     */
    public static String getStringPreference(Context context, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(key, "");
    }

    /**
     * Used to retrieve a string setting from shared preferences.
     *
     * @return String.
     */
    public static String getStringPreference(Context context, String key, String defaultVal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(key, defaultVal);
    }


    /**
     * Method used to retrieve a long setting from shared preferences.  Pass in a default value to be
     * returned if the setting was not found.
     *
     * @return long
     */
    public static long getLongPreference(Context context, String key, long defaultValue) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong(key, defaultValue);
    }

    /**
     * Method used to set a long integer setting in shared preferences.
     *
     * @return boolean
     */
    public static boolean setLongPreference(Context context, String key, long val) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, val);
        return editor.commit();
    }

    /**
     * Method used to retrieve a set of string objects from the shared
     * preferences.  If no value is found an empty HashSet is created and
     * returned to the caller.
     *
     * @return HashSet<String>
     */

    public static HashSet<String> getStringSetPreference(Context context, String key) {
        // The result is always a new HashSet and never null. Callers may change it without
        // touching the instance held by SharedPreferences, but must save changes with
        // setStringSetPreference.
        Set<String> storedStrings = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
        HashSet<String> strings;
        if (storedStrings == null) {
            strings = new HashSet<>();
        } else {
            strings = new HashSet<>(storedStrings);
        }
        return strings;
    }

    /**
     * Method used to set a Set of string objects in the shared
     * preferences.
     *
     * @return boolean
     */

    public static boolean setStringSetPreference(Context context, String key, Set<String> set) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // A null set removes the key, so later reads through getStringSetPreference return an
        // empty set.
        editor.putStringSet(key, set);
        return editor.commit();
    }

    /**
     * Reads the store images in the gallery shared preference
     *
     * @param ctx a valid context object
     */
    public static boolean canStoreImagesInGallery(Context ctx) {
        // Defaults to true when the user has never changed the setting.
        return getBooleanPreference(ctx, ctx.getResources().getString(R.string.constants_allow_photos_in_gallery), true);
    }

    /**
     * Gets the preference key storing whether to display a notification for this contact
     *
     * @param contact The contact of the conversation.  (Solo Chat or Team Chat)
     * @return the preference key for the contact.
     */
    public static String getChatNotificationPreferenceKey(ContactObj contact) {
        // Solo chats are keyed by public token username and other chats by JID username. For
        // example, "chatnotificationenabled-" + username for a solo chat.
        if (contact.isSoloChat()) {
            return CHAT_NOTIFICATION_ENABLED_PREFIX + "-" + contact.getPublicTokenUsername();
        } else {
            return GROUP_CHAT_NOTIFICATION_ENABLED_PREFIX + "-" + contact.getJidUsername();
        }
    }

    /**
     * Sets enabled or disabled notification preferences in order to filter notifications based on that contact
     * @param ctx          a valid Context object
     * @param contact      The contact to enable/disable notifications for
     * @param isEnabled    True to display notifications from this contact, false to block them.
     */
    public static void setChatNotificationEnabled(Context ctx, ContactObj contact, boolean isEnabled) {
        setBooleanPreference(ctx, getChatNotificationPreferenceKey(contact), isEnabled);
    }

    /**
     * Gets whether notifications are enabled or disabled for this conversation.
     * @param ctx      A valid Context object.
     * @param contact  The contact to check if notifications are enabled or disabled for.
     * @return True to display notifications from this contact.
     */
    public static boolean getChatNotificationEnabled(Context ctx, ContactObj contact) {
        // Defaults to true, so conversations that were never configured show notifications.
        return getBooleanPreference(ctx, getChatNotificationPreferenceKey(contact), true);
    }

    public static boolean allowInChatNotifications(Context ctx) {
        return getBooleanPreference(ctx, ctx.getResources().getString(R.string.constants_alert_in_chat_key), true);
    }

    /**
     * Builds a JSON object holding every app preference key listed in the resource array, plus
     * every stored per-chat notification flag.
     */
    public static JSONObject generatePreferencesJson(Context ctx) {
        JSONObject prefsObject = new JSONObject();
        
        //get preference keys to place in json object
        String[] prefKeys = ctx.getResources().getStringArray(R.array.proximity_app_preferences_keys);
        
        for (String key : prefKeys) {
            try {
                // Keys that were never set are reported as true, matching the getters' default.
                prefsObject.put(key, getBooleanPreference(ctx, key, true));
            } catch (JSONException e) {
                // A failed put is logged and skipped, so the remaining keys are still exported.
                Log.e("PreferenceUtils", "Error while creating preferences JSON object: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // grab all notification filter preferences and append them to json
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> settingsMap = settings.getAll();
        for (String key : settingsMap.keySet()) {
            // contains() rather than startsWith() is used, so it matches both
            // "chatnotificationenabled-…" and "groupchatnotificationenabled-…" keys, because the
            // group prefix contains the solo one.
            if (key.contains(CHAT_NOTIFICATION_ENABLED_PREFIX)) {
                try {
                    prefsObject.put(key, settingsMap.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return prefsObject;
    }
    
    //-----------------------------------------------
    // Block user methods
    //-----------------------------------------------

    public static String getBlockedUserPreferenceKey(String jid) {
        // The key has the form "blockeduser-" + jid. getBlockedUserJIDs relies on this exact
        // prefix and separator.
        return PreferenceUtils.BLOCKED_USER_PREFIX  + "-"  + jid;
    }

    /**
     * Returns whether the user is blocked or not
     */
    public static boolean getUserIsBlocked(Context ctx, String jid) {
        return getBooleanPreference(ctx, getBlockedUserPreferenceKey(jid), false);
    }

    /**
     * Sets whether the user is blocked or not
     */
    public static void setUserIsBlocked(Context ctx, String jid, boolean isBlocked) {
        // Unblocking removes the key instead of storing false. getBlockedUserJIDs checks only
        // whether a key exists, not its value, so a stored false would still be listed.
        if (isBlocked) {
            setBooleanPreference(ctx, getBlockedUserPreferenceKey(jid), true);
        } else {
            removePreferenceKey(ctx, getBlockedUserPreferenceKey(jid));
        }
    }

    public static ArrayList<String> getBlockedUserJIDs(Context ctx) {
        ArrayList<String> blockedUserJIDs = new ArrayList<>();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        Map<String, ?> settingsMap = settings.getAll();

        // This skips the prefix and the "-" separator: 11 characters plus 1 gives 12, so
        // "blockeduser-x" yields "x".
        int jidStartIndex = PreferenceUtils.BLOCKED_USER_PREFIX.length() + 1;
        for (String key : settingsMap.keySet()) {
            // A key equal to the bare prefix is shorter than 12 characters, so substring throws.
            // That key is caught and skipped.
            if (key.startsWith(PreferenceUtils.BLOCKED_USER_PREFIX)) {
                try {
                    String jid = key.substring(jidStartIndex);
                    blockedUserJIDs.add(jid);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

        return blockedUserJIDs;
    }

    //-----------------------------------------------
    // LiveVideo GIF preference
    //-----------------------------------------------
    public static String getLiveVideoGifPreferenceKey(String xmpp) {
        return LIVE_VIDEO_GIF_PREFIX + "-" + xmpp;
    }
    public static String getLiveVideoGifForXMPP(Context ctx, String xmpp) {
        // The null default means null is returned when no GIF is stored, unlike the one-argument
        // string getter, which returns "".
        return getStringPreference(ctx, getLiveVideoGifPreferenceKey(xmpp), null);
    }
    public static void setLiveVideoGifForXMPP(Context ctx, String xmpp, String gifToken) {
        // A null token removes the key rather than storing a value.
        if (gifToken != null) {
            setStringPreference(ctx, getLiveVideoGifPreferenceKey(xmpp), gifToken);
        } else {
            removePreferenceKey(ctx, getLiveVideoGifPreferenceKey(xmpp));
        }
    }

    //-----------------------------------------------------
    // Delete message on received methods (ephemeral mode)
    //-----------------------------------------------------

    public static String getDeleteMessagePreferenceKey(String xmppid) {
        return DELETE_MESSAGE_PREFIX  + "-"  + xmppid;
    }

    /**
     * Returns whether the message should be deleted when received
     */
    public static boolean shouldDeleteMessageWhenReceived(Context ctx, String xmppid) {
        return getBooleanPreference(ctx, getDeleteMessagePreferenceKey(xmppid), false);
    }

    /**
     * Sets whether the message should be deleted when received
     */
    public static void setShouldDeleteMessageWhenReceived(Context ctx, String xmppid, boolean shouldDeleteOnReceived) {
        // false removes the key, so storage only ever holds entries that are enabled.
        if (shouldDeleteOnReceived) {
            setBooleanPreference(ctx, getDeleteMessagePreferenceKey(xmppid), true);
        } else {
            removePreferenceKey(ctx, getDeleteMessagePreferenceKey(xmppid));
        }
    }

    public static void removePreferenceKey(Context ctx, String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        // apply() updates memory at once and writes to disk asynchronously without a result. The
        // setters use commit() instead.
        editor.apply();
    }

}
