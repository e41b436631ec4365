/*
 * Keeps one process-wide map in which each contact can be found under up to three keys: its public
 * token, its jid and its numeric id. put and remove apply the same null and zero checks, so remove
 * clears every key that put added for the same field values.
 */
package com.zalleria.statemanager;

import com.zalleria.dal.ContactObj;

import java.util.HashMap;

public class UsersMemoryCache {
    /**
     * Keys are of mixed types: String tokens and jids, and Integer ids boxed from int.
     */
    private static HashMap<Object, ContactObj> contactsMapCache = new HashMap<Object, ContactObj>();

    public static void put(ContactObj contactObj){
        if (contactObj != null) {
            if(contactObj.getPublictoken() != null){
                contactsMapCache.put(contactObj.getPublictoken(), contactObj);
            }
            if (contactObj.getJid() != null) {
                contactsMapCache.put(contactObj.getJid(), contactObj);
            }
            // An id of 0 counts as unset and is never used as a key.
            if (contactObj.getId() != 0) {
                contactsMapCache.put(contactObj.getId(), contactObj);
            }
        }
    }

    public static void remove(ContactObj contactObj){
        if (contactObj != null) {
            if(contactObj.getPublictoken() != null){
                contactsMapCache.remove(contactObj.getPublictoken());
            }
            if (contactObj.getJid() != null) {
                contactsMapCache.remove(contactObj.getJid());
            }
            if (contactObj.getId() != 0) {
                contactsMapCache.remove(contactObj.getId());
            }
        }
    }

    public static boolean contains(Object object) {
        return contactsMapCache.containsKey(object);
    }

    /**
     * Looks up by a String key, so the same call finds contacts by token or by jid; it returns
     * null when the key is absent.
     */
    public static ContactObj get(String jidOrPublicToken) {
        return contactsMapCache.get(jidOrPublicToken);
    }

    @Deprecated
    public static ContactObj get(int contactId) {
        // contactId is boxed to Integer, which matches the keys that put stores for ids.
        return contactsMapCache.get(contactId);
    }

}
