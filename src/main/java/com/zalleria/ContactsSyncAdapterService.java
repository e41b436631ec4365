package com.zalleria;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.tasks.UpdateFromAddressBookTask;
import com.zalleria.ui.utils.StateManagerLoader;
import com.zalleria.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The contacts-provider side of address-book sync. Friends (roster contacts) are written into the
 * device's address book as raw contacts of the app's account (R.string.ACCOUNT_TYPE), keyed by
 * their JID as source id, with their name, phone number and a profile row of type
 * MIMETYPE_PROFILE whose DATA4 is the JID (MainActivity opens that chat when the row is tapped in
 * the contacts app). The system binds this service to run the sync adapter.
 */
public class ContactsSyncAdapterService extends Service {
    private static final String TAG = "ContactsSyncAdapter";

    public static final String MIMETYPE_PROFILE = "vnd.android.cursor.item/vnd.com.zalleria.profile";

    /**
     * Change notifications of the contacts provider arrive shortly after a write, so the writes
     * count as running for this long after they end.
     */
    private static final long CHANGE_NOTIFICATION_DELAY_MILLIS = 2000;

    private static final AtomicInteger writesInProgress = new AtomicInteger(0);
    private static volatile long lastWriteEndTime = 0;

    private static final Object syncAdapterLock = new Object();
    private static ContactsSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    /**
     * True while this class writes to the contacts provider, and for a moment after, so an
     * observer of the address book can tell the app's own changes from the user's.
     */
    public static boolean isRunning() {
        return writesInProgress.get() > 0
                || System.currentTimeMillis() - lastWriteEndTime < CHANGE_NOTIFICATION_DELAY_MILLIS;
    }

    private static void startWriting() {
        writesInProgress.incrementAndGet();
    }

    private static void endWriting() {
        lastWriteEndTime = System.currentTimeMillis();
        writesInProgress.decrementAndGet();
    }

    /**
     * Removes the app's raw contacts from the device's address book and forgets what the last
     * address-book matching saw (UpdateFromAddressBookTask's hashes and name lists), so the next
     * update reads and matches every phone contact again. A sync of the account is requested to
     * write the friends back.
     */
    public static void clearAddressBookContacts(Context context) {
        PreferenceUtils.setIntegerPreference(context, UpdateFromAddressBookTask.NON_ZALLERIA_CONTACTS_HASH, 0);
        PreferenceUtils.setIntegerPreference(context, UpdateFromAddressBookTask.NON_ZALLERIA_ACCOUNT_CONTACTS_HASH, 0);
        PreferenceUtils.setStringPreference(context, UpdateFromAddressBookTask.NON_ZALLERIA_CONTACTS_NAMES, null);
        PreferenceUtils.setStringPreference(context, UpdateFromAddressBookTask.NONACCOUNT_ZALLERIA_CONTACTS_NAMES, null);

        Account account = MyInfo.getAccount(context);
        String accountType = MyInfo.getAccountType(context);
        startWriting();
        try {
            Uri uri = RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                    .build();
            int deleted = context.getContentResolver().delete(uri, RawContacts.ACCOUNT_TYPE + " = ?", new String[]{accountType});
            Log.d(TAG, "Removed " + deleted + " contacts from the address book");
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to clear the address book: " + e);
        } finally {
            endWriting();
        }

        if (account != null) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
        }
    }

    /**
     * Writes the contact into the device's address book under the account. With replaceExisting,
     * an earlier raw contact of the same JID is removed first, so there is never more than one.
     * Contacts without a JID are skipped. Returns whether the contact was written.
     */
    public static boolean addContact(Context context, Account account, ContactObj contact, boolean replaceExisting) {
        String jid = contact.getJid();
        if (account == null || TextUtils.isEmpty(jid)) {
            return false;
        }
        startWriting();
        try {
            ContentResolver resolver = context.getContentResolver();
            if (replaceExisting) {
                resolver.delete(asSyncAdapter(RawContacts.CONTENT_URI, account),
                        RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.SOURCE_ID + " = ?",
                        new String[]{account.type, jid});
            }
            resolver.applyBatch(ContactsContract.AUTHORITY, buildInsertOperations(context, account, contact));
            return true;
        } catch (RemoteException | OperationApplicationException | SecurityException e) {
            Log.w(TAG, "Can't add " + jid + " to the address book: " + e);
            return false;
        } finally {
            endWriting();
        }
    }

    private static ArrayList<ContentProviderOperation> buildInsertOperations(Context context, Account account, ContactObj contact) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        String jid = contact.getJid();
        String name = contact.getDisplayableName();

        operations.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI, account))
                .withValue(RawContacts.ACCOUNT_NAME, account.name)
                .withValue(RawContacts.ACCOUNT_TYPE, account.type)
                .withValue(RawContacts.SOURCE_ID, jid)
                .build());

        Uri dataUri = asSyncAdapter(Data.CONTENT_URI, account);
        operations.add(ContentProviderOperation.newInsert(dataUri)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name)
                .withValue(StructuredName.GIVEN_NAME, contact.getFirstNameOrNull())
                .withValue(StructuredName.FAMILY_NAME, contact.getLastNameOrNull())
                .build());

        String phoneNumber = dialablePhoneNumber(contact.getPhoneNumber());
        if (phoneNumber != null) {
            operations.add(ContentProviderOperation.newInsert(dataUri)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phoneNumber)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .build());
        }

        // DATA2 and DATA3 are what the contacts app shows for the row, DATA4 is read when it is
        // opened
        operations.add(ContentProviderOperation.newInsert(dataUri)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, MIMETYPE_PROFILE)
                .withValue(Data.DATA1, jid)
                .withValue(Data.DATA2, context.getString(R.string.app_name))
                .withValue(Data.DATA3, context.getString(R.string.contacts_profile_action, name))
                .withValue(Data.DATA4, jid)
                .build());
        return operations;
    }

    /**
     * The app keeps numbers as "country code.national number" ("1.5551234567"); the address book
     * gets "+15551234567".
     */
    private static String dialablePhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        String digits = phoneNumber.replace(".", "");
        return digits.startsWith("+") ? digits : "+" + digits;
    }

    private static Uri asSyncAdapter(Uri uri, Account account) {
        return uri.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, account.name)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, account.type)
                .build();
    }

    /**
     * Makes the account's raw contacts match the roster: friends missing from the address book
     * are added (and marked as added), rows of people no longer friends are removed.
     */
    static void performSync(Context context, Account account, SyncResult syncResult) {
        StateManagerLoader loader = new StateManagerLoader.DefaultStateManagerLoader(context);
        startWriting();
        try {
            ContactsStateManager contactsStateManager = loader.getContactsStateManager();
            Map<String, Long> existing = loadRawContactIdsByJid(context, account);

            Map<String, ContactObj> friends = new HashMap<String, ContactObj>();
            for (ContactObj contact : contactsStateManager.loadRosterContacts(null)) {
                if (!TextUtils.isEmpty(contact.getJid())) {
                    friends.put(contact.getJid(), contact);
                }
            }

            for (ContactObj friend : friends.values()) {
                if (!existing.containsKey(friend.getJid())) {
                    if (!addContact(context, account, friend, false)) {
                        syncResult.stats.numIoExceptions++;
                        continue;
                    }
                    syncResult.stats.numInserts++;
                }
                if (!friend.addedToLocalAddressBook()) {
                    contactsStateManager.setAddedToAddressBook(friend);
                }
            }

            ContentResolver resolver = context.getContentResolver();
            for (Map.Entry<String, Long> row : existing.entrySet()) {
                if (!friends.containsKey(row.getKey())) {
                    resolver.delete(asSyncAdapter(RawContacts.CONTENT_URI, account),
                            RawContacts._ID + " = ?", new String[]{String.valueOf(row.getValue())});
                    syncResult.stats.numDeletes++;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to sync the address book: " + e);
            syncResult.stats.numAuthExceptions++;
        } finally {
            endWriting();
            loader.release();
        }
    }

    private static Map<String, Long> loadRawContactIdsByJid(Context context, Account account) {
        Map<String, Long> ids = new HashMap<String, Long>();
        Cursor cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                new String[]{RawContacts._ID, RawContacts.SOURCE_ID},
                RawContacts.ACCOUNT_NAME + " = ? AND " + RawContacts.ACCOUNT_TYPE + " = ? AND " + RawContacts.DELETED + " = 0",
                new String[]{account.name, account.type}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String jid = cursor.getString(1);
                    if (jid != null) {
                        ids.put(jid, cursor.getLong(0));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    private static class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

        ContactsSyncAdapter(Context context) {
            super(context, true);
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
                                  ContentProviderClient provider, SyncResult syncResult) {
            Log.d(TAG, "Syncing the address book of " + account.name);
            performSync(getContext(), account, syncResult);
        }
    }
}
