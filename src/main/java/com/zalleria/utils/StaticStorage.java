/*
 * Process-wide map from string keys to objects, kept in a static field and created lazily on first
 * use, so its values live only in memory for the life of the process.
 */
package com.zalleria.utils;

import java.util.HashMap;

public class StaticStorage {

    /**
     * For use with setInMemoryObject
     */
    public static String USERS_TO_DISPLAY = "users_to_display";



    private static HashMap<String, Object> storage = null;

    public static void init() {
        if (storage == null) {
            storage = new HashMap<>();
        }
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value, so callers
     * cannot tell the two apart.
     */
    public static Object getInMemoryObject(String key) {
        init();
        if (storage.containsKey(key)) {
            return storage.get(key);
        } else {
            return null;
        }
    }


    public static void setInMemoryObject(String key, Object value) {
        init();
        storage.put(key, value);
    }

    public static void removeInMemoryObject(String key) {
        init();
        storage.remove(key);
    }
}
