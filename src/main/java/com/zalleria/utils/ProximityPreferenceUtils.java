/*
 * Typed getters and setters for this app's individual settings, each a thin wrapper that picks a
 * key and calls the inherited static helpers of PreferenceUtils on the default shared preferences.
 * Some keys come from string resources and others are literal constants held in this class. The
 * string-set keys rely on getStringSetPreference returning a fresh HashSet, so every add or remove
 * edits that copy and then writes the whole set back under the same key. Nothing is cached here;
 * every call goes straight to storage.
 */
package com.zalleria.utils;

import android.content.Context;

import com.zalleria.R;

import java.util.Set;

/**
 * Helper Storage class to query and save preference values.
 */
public class ProximityPreferenceUtils extends PreferenceUtils {

    private static final String UNOPENED_TEAM_JIDS = "unopened_team_jids";
    private static final String ADDED_ME_SKIPPED_JIDS = "added_me_skipped_jids";

    /**
     * Determines whether or not message alerts should be enabled.
     */
    public static boolean areMessageAlertsEnabled(Context context) {
        // Defaults to true, so alerts stay on until a false value has been stored.
        return getBooleanPreference(context, context.getString(R.string.constants_message_alerts_key), true);
    }
    public static void setMessageAlertsEnabled(Context context, boolean messageAlertsEnabled) {
        setBooleanPreference(context, context.getString(R.string.constants_message_alerts_key), messageAlertsEnabled);
    }

    /**
     * Retrieves the last time that the bluetooth reset dialog was shown
     */
    public static long getLastBluetoothResetDialogTime(Context context) {
        // Returns -1 when nothing has been stored, which lets callers tell a dialog that was never
        // shown from any real timestamp.
        return getLongPreference(context, context.getString(R.string.constants_last_bluetooth_reset_dialog_time_key), -1L);
    }
    /**
     * The Long is unboxed to a long on its way to setLongPreference, so passing null throws a
     * NullPointerException.
     */
    public static void setLastBluetoothResetDialogTime(Context context, Long time) {
        setLongPreference(context, context.getString(R.string.constants_last_bluetooth_reset_dialog_time_key), time);
    }

    /**
     * @return The stored number of unread chats
     */
    @Deprecated
    public static int getUnreadChatsCount(Context context) {
        // Keyed by a literal string rather than a resource, and returns 0 until a count has been
        // stored; the teams count below follows the same rule.
        return getIntegerPreferenceWithDefaultValue(context, "unread_chats_count", 0);
    }

    /**
     * Updates the stored number of unread chats
     */
    @Deprecated
    public static void setUnreadChatsCount(Context context, int unreadChatsCount) {
        setIntegerPreference(context, "unread_chats_count", unreadChatsCount);
    }

    /**
     * @return The stored number of unread teams
     */
    @Deprecated
    public static int getUnreadTeamsCount(Context context) {
        return getIntegerPreferenceWithDefaultValue(context, "unread_teams_count", 0);
    }

    /**
     * Updates the stored number of unread teams
     */
    @Deprecated
    public static void setUnreadTeamsCount(Context context, int unreadTeamsCount) {
        setIntegerPreference(context, "unread_teams_count", unreadTeamsCount);
    }

    /**
     * Retrieves the JIDs of teams that have not been opened yet.
     */
    public static Set<String> getUnopenedTeamJIDs(Context context) {
        // Never null: an absent key yields a new empty set, and the result is a copy, so changing
        // it does not touch storage until setUnopenedTeamJIDs is called.
        return getStringSetPreference(context, UNOPENED_TEAM_JIDS);
    }

    /**
     * Stores the JIDs of teams that have not been opened yet.
     */
    public static void setUnopenedTeamJIDs(Context context, Set<String> unopenedTeamJIDs) {
        setStringSetPreference(context, UNOPENED_TEAM_JIDS, unopenedTeamJIDs);
    }

    private final static String NEW_DOT_BADGED_CHATS = "new_dot_chats";
    public static Set<String> getNewDotBadgeChatIds(Context context) {
        return getStringSetPreference(context, NEW_DOT_BADGED_CHATS);
    }

    /**
     * The set is a copy, and add returns false when the id is already present, so re-adding the
     * same id skips the write entirely.
     */
    public static void addNewDotBadgeChatId(Context context, String dotBadgeChatId) {
        Set<String> newDotBadgeChatIds = getStringSetPreference(context, NEW_DOT_BADGED_CHATS);
        boolean didAdd = newDotBadgeChatIds.add(dotBadgeChatId);
        if (didAdd) {
            setStringSetPreference(context, NEW_DOT_BADGED_CHATS, newDotBadgeChatIds);
        }
    }

    /**
     * Removing an id that is not stored returns false and leaves storage unchanged.
     */
    public static void removeNewDotBadgeChatId(Context context, String dotBadgeChatId) {
        Set<String> newDotBadgeChatIds = getStringSetPreference(context, NEW_DOT_BADGED_CHATS);
        boolean didRemove = newDotBadgeChatIds.remove(dotBadgeChatId);
        if (didRemove) {
            setStringSetPreference(context, NEW_DOT_BADGED_CHATS, newDotBadgeChatIds);
        }
    }

    /**
     * Passing null to the editor removes the key, after which getNewDotBadgeChatIds returns an
     * empty set.
     */
    public static void clearNewDotBadgeChatIds(Context context) {
        setStringSetPreference(context, NEW_DOT_BADGED_CHATS, null);
    }

    private final static String NEW_DOT_BADGED_TEAMS = "new_dot_teams";
    public static Set<String> getNewDotBadgeTeamsIds(Context context) {
        return getStringSetPreference(context, NEW_DOT_BADGED_TEAMS);
    }

    /**
     * Same copy, edit and write-back pattern as the chat badge methods, but on its own key, so
     * chat and team ids never mix.
     */
    public static void addNewDotBadgeTeamId(Context context, String dotBadgeTeamId) {
        Set<String> newDotBadgeTeamIds = getStringSetPreference(context, NEW_DOT_BADGED_TEAMS);
        boolean didAdd = newDotBadgeTeamIds.add(dotBadgeTeamId);
        if (didAdd) {
            setStringSetPreference(context, NEW_DOT_BADGED_TEAMS, newDotBadgeTeamIds);
        }
    }

    public static void removeNewDotBadgeTeamId(Context context, String dotBadgeTeamId) {
        Set<String> newDotBadgeTeamIds = getStringSetPreference(context, NEW_DOT_BADGED_TEAMS);
        boolean didRemove = newDotBadgeTeamIds.remove(dotBadgeTeamId);
        if (didRemove) {
            setStringSetPreference(context, NEW_DOT_BADGED_TEAMS, newDotBadgeTeamIds);
        }
    }

    public static void clearNewDotBadgeTeamIds(Context context) {
        setStringSetPreference(context, NEW_DOT_BADGED_TEAMS, null);
    }

    public static Set<String> getAddedMeSkippedJids(Context context) {
        return getStringSetPreference(context, ADDED_ME_SKIPPED_JIDS);
    }

    /**
     * Writes the set back only when the JID was not already in it.
     */
    public static void addNewSkippedAddedMeJid(Context context, String skippedJid) {
        Set<String> addedMeSkippedJids = getStringSetPreference(context, ADDED_ME_SKIPPED_JIDS);
        boolean didAdd = addedMeSkippedJids.add(skippedJid);
        if (didAdd) {
            setStringSetPreference(context, ADDED_ME_SKIPPED_JIDS, addedMeSkippedJids);
        }
    }
}
