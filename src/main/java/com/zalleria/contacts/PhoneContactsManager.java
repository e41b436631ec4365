/*
 * Reads phone numbers from the device: contacts from the contacts provider's phone rows, sorted by
 * display name, and recent numbers from the call log, newest first. Contact numbers are reduced to
 * digits and de-duplicated by number and by name. The sets doing this belong to the instance, so a
 * second call on the same manager skips what the first returned. Recent numbers go into a static
 * cache shared by all instances; when call-log permission is missing, it is requested once,
 * remembered through a stored preference.
 */
package com.zalleria.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.zalleria.utils.PermissionsHelper;
import com.zalleria.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class PhoneContactsManager {
	// Numbers of this length or shorter are skipped
	public static final int MIN_NUMBER_LEN = 5;
	public static final int RECENT_FOR_ANALYZE_EVENTS_COUNT = 300;
	/**
	 * Static buffer reused by every stripNonDigits call and cleared at the start of each one.
	 */
	private static final StringBuilder sb = new StringBuilder(20);
	private static ArrayList<String> cachedRecentNumbers = new ArrayList<>();
	private static boolean recentNumbersAreCached = false;
	private Context context;
	private HashSet<String> addedNumbers = new HashSet<>();
	private HashSet<String> addedUsers = new HashSet<>();

	public PhoneContactsManager(Context context) {
		this.context = context;
	}

	public ContactsInfo getAllPhoneContacts() {
		return new ContactsInfo(getAllPhoneContacts(Integer.MAX_VALUE));
	}

	public ContactsInfo getPhoneContacts(int count) {
		return new ContactsInfo(getAllPhoneContacts(count));
	}

	public ArrayList<ContactInfo> getAllPhoneContacts(int limit) {
		Log.d("START", "Getting all Contacts");
		ArrayList<ContactInfo> arrContacts = new ArrayList<>();
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts._ID,};

		final String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";

		// Perform the query
		Cursor phones =
				context.getContentResolver().query(uri, projection, null, null, sortOrder);
		if (phones != null) {
			phones.moveToFirst();

			int i = 0;
			// i counts only rows that pass the length check, duplicates included, so a skipped
			// short number does not use up the limit.
			while (!phones.isAfterLast() && i < limit) {
				String contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				int phoneContactID = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));

				if (contactNumber != null) {
					// The length test runs on the raw text before stripping. "+1 (23)" has 7
					// characters, so it is kept and becomes "123", while "12345" is skipped.
					if (contactNumber.length() <= MIN_NUMBER_LEN) {
						phones.moveToNext();
						continue;
					} else
						contactNumber = stripNonDigits(contactNumber);
				}

				// A row is dropped if either its number or its name was seen before, so a contact
				// with several numbers keeps only the first row read for it.
				if (!(addedNumbers.contains(contactNumber))
						&& !(addedUsers.contains(name))) {
					ContactInfo contact = new ContactInfo();
					contact.setPhoneContactID(phoneContactID);
					contact.setContactName(name);
					contact.setContactNumber(contactNumber);

					arrContacts.add(contact);
					addedNumbers.add(contactNumber);
					addedUsers.add(name);
				}

				phones.moveToNext();
				i++;
			}

			phones.close();
			Log.d("END", "Got all Contacts");
		}

		return arrContacts;
	}

	public ArrayList<String> getRecentPhoneCalls() {
		return getRecentPhoneCalls(RECENT_FOR_ANALYZE_EVENTS_COUNT);
	}

	private synchronized ArrayList<String> getRecentPhoneCalls(int limitValue) {
		// The cache is static, so every manager shares the class lock while reading or filling it.
		synchronized (PhoneContactsManager.class) {
		// The flag is set only after a completed read. A missing permission or a failed query
		// therefore leaves the next call free to try again.
		if (cachedRecentNumbers.size() > 0 || recentNumbersAreCached)
			return cachedRecentNumbers;
		else {
			Cursor phones = null;
			if (PermissionsHelper.hasPermissions(context, new String[]{Manifest.permission.READ_CALL_LOG})) {
				Log.d("START", "Getting recent phone calls");
				Uri uri = CallLog.Calls.CONTENT_URI;
				String[] projection = {
						CallLog.Calls.NUMBER
				};

				final String sortOrder = CallLog.Calls.DATE + " DESC";
				try {
					phones =
							context.getContentResolver().query(uri, projection, null, null, sortOrder);
				} catch (SecurityException e) {
					e.printStackTrace();
				}

				if (phones == null)
					return cachedRecentNumbers;

				phones.moveToFirst();
				int i = 0;
				// Every row examined counts toward the limit, empty and repeated numbers included,
				// so fewer unique numbers than the limit may result. Numbers are kept as stored,
				// not stripped.
				while (!phones.isAfterLast() && i < limitValue) {
					String contactNumber = phones.getString(phones.getColumnIndex(CallLog.Calls.NUMBER));
					if (contactNumber != null
							&& contactNumber.length() > 0
							&& !cachedRecentNumbers.contains(contactNumber))
						cachedRecentNumbers.add(contactNumber);

					phones.moveToNext();
					i++;
				}
				phones.close();

				recentNumbersAreCached = true;
				Log.d("END", "Got recent phone calls");
			} else {
				boolean hasAskedForCallsPermissionPreviously =
						PreferenceUtils.getBooleanPreference(context, "callsPermissionAsked", false);
				if (!hasAskedForCallsPermissionPreviously) {
					/*
					 Set the "callsPermissionAsked" Boolean
					 to true so we don't ask for this permission again.
					*/
					PreferenceUtils.setBooleanPreference(context, "callsPermissionAsked", true);
					// The preference is written before the request, so the prompt appears at most
					// once. This branch requires context to be an Activity.
					ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_CALL_LOG}, PermissionsHelper.PERMISSION_REQUEST_RECENT_CALLS);
				}
			}


			return cachedRecentNumbers;
		}
		}
	}

	public static String stripNonDigits(String input) {
		sb.setLength(0);
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			// Keeps only '0' through '9' (codes 48 to 57); for example, "+1 (555) 010-2030"
			// becomes "15550102030".
			if (ch > 47 && ch < 58)
				sb.append(ch);
		}
		return sb.toString();
	}
}
