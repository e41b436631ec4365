/*
 * Runs in the background to compare the phone's contacts with what was saved on the previous run,
 * and acts only on what changed. doInBackground builds two maps keyed by number from the contacts
 * provider and sums their entry hashes. It rebuilds a name list only when that sum differs from
 * the saved one, or when none is saved. Changed names of zalleria numbers are written onto their
 * contacts, and that list is saved at once. Changed or new plain numbers go to the server as a
 * contact matching request, and their list is saved only when the server replies. The run ends
 * with the optional completion callback and, unless a matching request was queued, a roster fetch.
 */
package com.zalleria.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;

import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AddressBookContactsObserver;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.xmpp.AddressBookEntry;
import com.zalleria.xmpp.IQPacketCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;

/**
 * Reads phone contacts and splits them by formatted number. Numbers that belong to no roster or
 * removed contact go to the non-zalleria map; the rest go to the non-account zalleria map. Each set is
 * compared with a hash and a name list saved in preferences from the last run.
 */
public class UpdateFromAddressBookTask extends AsyncTask<Void, Void, Void> {

	public final String UPDATE_FROM_ADDRESS_BOOK_TASK_TAG = "UpdateFromAddressBook";
	public final String CONTACT_MATCHING_TAG = "ContactMatching";

	public static final String NON_ZALLERIA_CONTACTS_NAMES = "non-zalleria-contacts-names";
	public static final String NONACCOUNT_ZALLERIA_CONTACTS_NAMES = "nonaccount-zalleria-contacts-names";

	/**
	 * Keys for int sums of entry hashCodes. A saved 0 reads the same as nothing saved, so it
	 * always forces a recheck.
	 */
	public static final String NON_ZALLERIA_CONTACTS_HASH = "non-zalleria-contacts-hash";
	public static final String NON_ZALLERIA_ACCOUNT_CONTACTS_HASH = "non-zalleria-account-contacts-hash";

	BaseProximityInterface activity;
	UpdateFromAddressBookCompletionCallback completionCallback;

	/**
	 * Static, so it is shared by every instance. A task that finds it set returns at once and
	 * skips the matching, the completion callback and the roster fetch.
	 */
	static boolean running = false;

	/**
	 * Keyed by formatted number. Setup puts every number into the first map and then moves roster
	 * and removed contacts' numbers into the second, so after setup a number sits in only one of
	 * them.
	 */
	HashMap<String, AddressBookEntry> phoneNumberToNonZalleriaPhoneContactMap = new HashMap<String, AddressBookEntry>();
	HashMap<String, AddressBookEntry> phoneNumberToNonAccountZalleriaPhoneContactMap = new HashMap<String, AddressBookEntry>();
	/**
	 * Plain numbers sent for matching: those whose name changed since the saved list, plus those
	 * not in it at all.
	 */
	ArrayList<AddressBookEntry> nonZalleriaContactsChangedEntries = new ArrayList<AddressBookEntry>();

	/**
	 * Hashes are set by computeNewContactsTotalHashes. The names strings stay null until their
	 * compute method runs, and doInBackground uses that null to tell whether it ran.
	 */
	int nonZalleriaContactsNewHash;
	String nonZalleriaContactsNewNames;

	int nonZalleriaAccountContactsNewHash;
	String nonAccountZalleriaContactsNewNames;

	ContactsStateManager contactsStateManager;

	ProgressDialog progressDialog;

	/**
	 * The activity must also be a Context, since it is cast to one here and in every preference
	 * call. A progress dialog is shown only when a completion callback is given, and only that
	 * case dismisses it later.
	 */
	public UpdateFromAddressBookTask(BaseProximityInterface activity, UpdateFromAddressBookCompletionCallback completionCallback) {

		this.activity = activity;
		this.contactsStateManager = activity.getContactsStateManager();
		if (completionCallback != null) {
			this.completionCallback = completionCallback;
			progressDialog = ProgressDialog.show((Context) activity, "", ((Context) activity).getString(R.string.syncing_address_book), true);
		}

	}

	@Override
	protected Void doInBackground(Void... params) {
		// Cleared first, even when this run then stops because another task is running.
		AddressBookContactsObserver.updateScheduled.set(false);

		if (running) {
			return null;
		}
		running = true;

		boolean initiatedContactMatchingOnServer = false;

		try {

			setupPhoneNumberToContactMaps((Context) activity);

			computeNewContactsTotalHashes();

			// This must run before the matching step.
			// computeNonAccountZalleriaContactsChangedEntries removes numbers from the non-zalleria
			// map, which would drop them from the non-zalleria names if computed afterwards.
			if (shouldCheckIfNeedSyncContactsListFromAddressBook()) {
				computeNonZalleriaContactsChangedEntries();
				computeNonAccountZalleriaContactsChangedEntries();

				// Zalleria names are applied to contacts locally by the call above, so their hash
				// and list are saved with no server round trip.
				PreferenceUtils.setIntegerPreference((Context) activity, NON_ZALLERIA_ACCOUNT_CONTACTS_HASH, nonZalleriaAccountContactsNewHash);
				PreferenceUtils.setStringPreference((Context) activity, NONACCOUNT_ZALLERIA_CONTACTS_NAMES, nonAccountZalleriaContactsNewNames);
			}

			if (shouldCheckIfNeedPerformContactMatching()) {

				// A null value means the call above did not run. That method drains the non-zalleria
				// map, so calling it twice would give an empty name list.
				if (nonZalleriaContactsNewNames == null) {
					computeNonZalleriaContactsChangedEntries();
				}

				// An empty list means nothing changed or is new among plain numbers, for example
				// when contacts were only deleted, so the new hash and list are saved directly.
				if (nonZalleriaContactsChangedEntries.size() != 0) {
					//Send packet to server
					ContactMatchingIQCallback callback = new ContactMatchingIQCallback((Context) activity, nonZalleriaContactsNewHash, nonZalleriaContactsNewNames);

					activity.addXMPPAction(new XMPPActions.InitiateContactMatchingAction(nonZalleriaContactsChangedEntries, callback));
					initiatedContactMatchingOnServer = true;
					Log.d(CONTACT_MATCHING_TAG, "Sent Contact Matching Request");
				} else {
					PreferenceUtils.setIntegerPreference((Context) activity, NON_ZALLERIA_CONTACTS_HASH, nonZalleriaContactsNewHash);
					PreferenceUtils.setStringPreference((Context) activity, NON_ZALLERIA_CONTACTS_NAMES, nonZalleriaContactsNewNames);
				}
			}

		} catch (Exception e) {
			// Failures are only logged. The callback and roster fetch below still run, and the
			// names may still be null.
			e.printStackTrace();
		}

		if (completionCallback != null) {
			AndroidUtil.dismiss(progressDialog);
			// Called on the worker thread, not in onPostExecute. The string is null when neither
			// compute step ran, for example when both hashes were unchanged.
			completionCallback.onCompletion(nonZalleriaContactsNewNames);
		}
		if (!initiatedContactMatchingOnServer) {

			// When a matching request was queued, no roster fetch is queued here.
			activity.addXMPPAction(new XMPPActions.FetchRosterAction());
		}
		running = false;

		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {

	}

	/**
	 * The sum ignores order, so the same contacts read in any order give the same value, and int
	 * overflow wraps. An empty map sums to 0, which the check methods read as never saved, so an
	 * empty address book is rechecked on every run.
	 */
	private void computeNewContactsTotalHashes() {

		// calculate combined total hash of non-zalleria contacts.
		// Purpose is to quickly identify if phone contacts has changed.
		nonZalleriaContactsNewHash = 0;
		for (AddressBookEntry nonZalleriaPhoneContact : phoneNumberToNonZalleriaPhoneContactMap.values()) {
			nonZalleriaContactsNewHash += nonZalleriaPhoneContact.hashCode();
		}

		nonZalleriaAccountContactsNewHash = 0;
		for (AddressBookEntry nonZalleriaAccountContact : phoneNumberToNonAccountZalleriaPhoneContactMap.values()) {
			nonZalleriaAccountContactsNewHash += nonZalleriaAccountContact.hashCode();
		}

	}

	/**
	 * True when no hash is saved (default 0) or the saved plain-number sum differs from the new
	 * one. The next method applies the same rule to the zalleria-number sum.
	 */
	private boolean shouldCheckIfNeedPerformContactMatching() {
		int oldPhoneContactsHash = PreferenceUtils.getIntegerPreferenceWithDefaultValue((Context) activity, NON_ZALLERIA_CONTACTS_HASH, 0);
		Log.d("HashComparison", "Old: " + oldPhoneContactsHash + " New: " + nonZalleriaContactsNewHash);
		if (oldPhoneContactsHash == 0 || oldPhoneContactsHash != nonZalleriaContactsNewHash) {

			return true;
		} else {
			return false;
		}
	}

	private boolean shouldCheckIfNeedSyncContactsListFromAddressBook() {
		int oldAccountContactsHash = PreferenceUtils.getIntegerPreferenceWithDefaultValue((Context) activity, NON_ZALLERIA_ACCOUNT_CONTACTS_HASH, 0);
		Log.d("HashComparison", "Old: " + oldAccountContactsHash + " New: " + nonZalleriaAccountContactsNewHash);
		if (oldAccountContactsHash == 0 || oldAccountContactsHash != nonZalleriaAccountContactsNewHash) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null cursor leaves both maps empty. Rows whose account type is the app's own are skipped,
	 * and every other row with a usable number lands in the first map before zalleria numbers are
	 * moved out.
	 */
	public void setupPhoneNumberToContactMaps(Context mActivity) {
		Log.d(UPDATE_FROM_ADDRESS_BOOK_TASK_TAG, "Getting phone contacts");

		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE };

		Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, null);

		if (cursor != null) {

			String zalleriaAccountType = MyInfo.getAccountType(mActivity);
			if (cursor.moveToFirst()) {
				int COLUMN_INDEX_ACCOUNT_TYPE = cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
				int COLUMN_INDEX_CONTACT_PHONE_NUMBER = cursor.getColumnIndex(Phone.NUMBER);
				int COLUMN_INDEX_CONTACT_NAME = cursor.getColumnIndex(Phone.DISPLAY_NAME);

				do {
					String accountType = cursor.getString(COLUMN_INDEX_ACCOUNT_TYPE);
					String contactNumber = cursor.getString(COLUMN_INDEX_CONTACT_PHONE_NUMBER);

					if (accountType == null || !accountType.equals(zalleriaAccountType)) {
						String formattedPhoneNumber = AndroidUtil.formatPhoneNumber(contactNumber);
						/**
						 * The same number can be saved in several accounts. An entry is added
						 * when the formatted number isn't in the map yet; entries from Google
						 * accounts or without an account type overwrite an existing one.
						 */
						if (formattedPhoneNumber != null) {
							if (formattedPhoneNumber.contains(".")) {
								// Inside a do-while loop, continue jumps to the moveToNext
								// condition, so the row is skipped and reading goes on with the
								// next one.
								if (accountType != null && !accountType.equals("com.google")
										&& phoneNumberToNonZalleriaPhoneContactMap.containsKey(formattedPhoneNumber)) {
									continue;
								}
								AddressBookEntry phoneContactInfo = new AddressBookEntry();
								String contactName = cursor.getString(COLUMN_INDEX_CONTACT_NAME);
								// A name that matches the raw number once spaces and dashes are
								// removed is treated as no name. For example "555-12 34" for
								// number "5551234" leaves the entry nameless.
								if (contactName == null || contactName.replaceAll("[\\s\\-]", "").equals(contactNumber.replaceAll("[\\s\\-]", "")))
								{
									//ignore contact name
								} else {
									//remove line breaks and non-breaking spaces
									contactName = contactName.replaceAll("[\\n\u00A0]", "");
									contactName = contactName.trim();
									// Splits at the first space only: "Ann Lee Smith" gives the
									// given name "Ann" and the family name "Lee Smith", and a
									// single word becomes the given name. Newlines and no-break
									// spaces were stripped just above because they are the line
									// and field separators of the saved lists.
									String[] firstAndLastName = contactName.split(" ", 2);
									if (firstAndLastName.length == 2) {
										String firstName = firstAndLastName[0].trim();
										if (firstName.length() > 0) {
											phoneContactInfo.setGivenName(firstName);
										}
										String lastName = firstAndLastName[1].trim();
										if (lastName.length() > 0) {
											phoneContactInfo.setFamilyName(lastName);
										}
									} else if (contactName.length() > 0) {
										phoneContactInfo.setGivenName(contactName);
									}
								}
								// The formatted number, not the raw one, is stored and used as the
								// key.
								phoneContactInfo.setPhoneNumber(formattedPhoneNumber);
								phoneNumberToNonZalleriaPhoneContactMap.put(formattedPhoneNumber, phoneContactInfo);

							}
						}
					}

				} while (cursor.moveToNext());

			}
			cursor.close();

			/**
			 * Remove zalleria contacts from list of non-zalleria accounts
			 */
			List<ContactObj> zalleriaContactsWithPhoneNumbers = activity.getContactsStateManager()
					.getRosterContactsAndRemovedContactsWithPhoneNumbersAndSetupIfNecessary();
			// Numbers of roster and removed contacts move from the non-zalleria map to the
			// non-account map.
			for (ContactObj contactWithPhoneNumber : zalleriaContactsWithPhoneNumbers) {
				// remove returns null for a roster number with no address book row, so that
				// contact is ignored. A moved entry keeps its formatted number as its key in the
				// second map.
				AddressBookEntry removedNonAccountZalleriaContact = phoneNumberToNonZalleriaPhoneContactMap.remove(contactWithPhoneNumber.getPhoneNumber());
				if (removedNonAccountZalleriaContact != null) {
					phoneNumberToNonAccountZalleriaPhoneContactMap.put(removedNonAccountZalleriaContact.getPhoneNumber(), removedNonAccountZalleriaContact);
				}
			}
		}
		Log.d(UPDATE_FROM_ADDRESS_BOOK_TASK_TAG, "Got phone contacts");
	}

	/**
	 * Walks the saved list in order. A saved number still in the map is removed from it, flagged
	 * when its full name differs from the saved one, and written to the new list. A saved number
	 * no longer present is dropped from the new list. Whatever is left in the map is new since the
	 * last run.
	 */
	private void computeNonZalleriaContactsChangedEntries() {

		List<String> nonZalleriaContactNames = parseContactNames(PreferenceUtils.getStringPreference((Context) activity, NON_ZALLERIA_CONTACTS_NAMES, null));
		StringBuilder newNonZalleriaContactNamesBuilder = new StringBuilder();

		for (String phoneNumberAndOldName : nonZalleriaContactNames) {
			String[] phoneNumberAndOldNameArray = (phoneNumberAndOldName).split("\u00A0", 2);
			if (phoneNumberAndOldNameArray[1].length() == 0) {
				phoneNumberAndOldNameArray[1] = null;
			}

			AddressBookEntry addressBookContact = phoneNumberToNonZalleriaPhoneContactMap.remove(phoneNumberAndOldNameArray[0]);
			if (addressBookContact == null) {
				AddressBookEntry contact = phoneNumberToNonAccountZalleriaPhoneContactMap.get(phoneNumberAndOldNameArray[0]);
				if (contact == null) {
					// Do nothing
				} else {
					//Zalleria account
					//AddressBook contact could have changed and now becomes part of zalleria contact.
				}
			} else {
				String newName = addressBookContact.getFullName();
				if ((newName == null && phoneNumberAndOldNameArray[1] != null) || (newName != null && !newName.equals(phoneNumberAndOldNameArray[1]))) {
					nonZalleriaContactsChangedEntries.add(addressBookContact);
				}
				if (newNonZalleriaContactNamesBuilder.length() != 0)
					newNonZalleriaContactNamesBuilder.append("\n");
				newNonZalleriaContactNamesBuilder.append(addressBookContact.getPhoneNumber()).append("\u00A0");
				if (newName == null) {
					newName = "";
				}
				newNonZalleriaContactNamesBuilder.append(newName);
			}
		}

		// Every remaining entry is new, so each one is flagged and appended. These come after the
		// saved-order lines, in HashMap iteration order.
		Iterator<AddressBookEntry> nonZalleriaPhoneContactIterator = phoneNumberToNonZalleriaPhoneContactMap.values().iterator();
		while (nonZalleriaPhoneContactIterator.hasNext()) {
			AddressBookEntry addressBookContact = nonZalleriaPhoneContactIterator.next();
			nonZalleriaContactsChangedEntries.add(addressBookContact);

			String newName = addressBookContact.getFullName();

			if (newNonZalleriaContactNamesBuilder.length() != 0)
				newNonZalleriaContactNamesBuilder.append("\n");
			newNonZalleriaContactNamesBuilder.append(addressBookContact.getPhoneNumber()).append("\u00A0");
			if (newName == null) {
				newName = "";
			}
			newNonZalleriaContactNamesBuilder.append(newName);
		}

		nonZalleriaContactsNewNames = newNonZalleriaContactNamesBuilder.toString();

	}

	/**
	 * Same comparison for numbers of zalleria contacts. A changed name is written to the contact's
	 * cached address book name, and the contact is saved and redrawn.
	 */
	private void computeNonAccountZalleriaContactsChangedEntries() {

		// Each saved line falls into one of three cases: the number is still a zalleria number, it
		// has become a plain number, or it is no longer in the address book.
		List<String> nonAccountZalleriaContactNames = parseContactNames(PreferenceUtils.getStringPreference((Context) activity, NONACCOUNT_ZALLERIA_CONTACTS_NAMES, null));
		StringBuilder newNonAccountZalleriaContactNamesBuilder = new StringBuilder();

		for (String phoneNumberAndOldName : nonAccountZalleriaContactNames) {
			String[] phoneNumberAndOldNameArray = (phoneNumberAndOldName).split("\u00A0", 2);
			if (phoneNumberAndOldNameArray[1].length() == 0) {
				phoneNumberAndOldNameArray[1] = null;
			}

			AddressBookEntry addressBookContact = phoneNumberToNonAccountZalleriaPhoneContactMap.remove(phoneNumberAndOldNameArray[0]);
			if (addressBookContact == null) {
				// A number still in the address book but no longer a zalleria number is taken out of
				// the non-zalleria map here too.
				AddressBookEntry removedNonZalleriaContact = phoneNumberToNonZalleriaPhoneContactMap.remove(phoneNumberAndOldNameArray[0]);
				// Neither map has the number, so the address book no longer lists it. The contact
				// found through the JID made from the number loses its cached name. The save,
				// roster cache, chat list and fragment updates run only if a name was set.
				if (removedNonZalleriaContact == null) {
					//Look up the contact by JID and reset its cached address book name
					String JID = AndroidUtil.getJidFromPhoneNumber(phoneNumberAndOldNameArray[0]);
					ContactObj contact = contactsStateManager.getContactByJIDOrPublicToken(JID);
					if (contact != null) {
						/*
						 * Null out the cached address book name
						 */
						if (contact.getCachedAddressBookName() != null) {
							contact.setCachedAddressBookName(null);
							contactsStateManager.save(contact);
							ContactsStateManager.updateCachedRosterContact(contact);
							if (contact.hasChat()) {
								ChatListFragment.updateChatContact(contact);
							}
							ContactsStateManager.setPendingFragmentsUpdate();
						}
					}
				}

			} else {
				// When the name differs from the saved one, the new name (possibly null) becomes
				// the contact's cached address book name, followed by the same save and refresh
				// steps.
				String newName = addressBookContact.getFullName();
				if ((newName == null && phoneNumberAndOldNameArray[1] != null)
						|| (newName != null && !newName.equals(phoneNumberAndOldNameArray[1]))) {
					//Find contact and set name
					String JID = AndroidUtil.getJidFromPhoneNumber(phoneNumberAndOldNameArray[0]);
					ContactObj contact = contactsStateManager.getContactByJIDOrPublicToken(JID);
					if (contact != null) {
						contact.setCachedAddressBookName(newName);
						contactsStateManager.save(contact);
						ContactsStateManager.updateCachedRosterContact(contact);
						if (contact.hasChat()) {
							ChatListFragment.updateChatContact(contact);
						}
						ContactsStateManager.setPendingFragmentsUpdate();
					}
				}
				if (newNonAccountZalleriaContactNamesBuilder.length() != 0)
					newNonAccountZalleriaContactNamesBuilder.append("\n");
				newNonAccountZalleriaContactNamesBuilder.append(addressBookContact.getPhoneNumber()).append("\u00A0");
				if (newName == null) {
					newName = "";
				}
				newNonAccountZalleriaContactNamesBuilder.append(newName);
			}
		}

		// These numbers were not in the saved list. They are compared with the contact's current
		// cached name instead, so nothing is rewritten when the two already match.
		Iterator<AddressBookEntry> nonAccountZalleriaPhoneContactIterator = phoneNumberToNonAccountZalleriaPhoneContactMap.values().iterator();
		while (nonAccountZalleriaPhoneContactIterator.hasNext()) {
			AddressBookEntry addressBookContact = nonAccountZalleriaPhoneContactIterator.next();
			String JID = AndroidUtil.getJidFromPhoneNumber(addressBookContact.getPhoneNumber());
			ContactObj contact = contactsStateManager.getContactByJIDOrPublicToken(JID);
			if (contact != null) {
				String addressBookName = addressBookContact.getFullName();
				String contactCachedAddressBookName = contact.getCachedAddressBookName();
				if ((addressBookName == null && contactCachedAddressBookName != null)
						|| (addressBookName != null && !addressBookName.equals(contactCachedAddressBookName))) {
					//Properly set cached name and update UI
					contact.setCachedAddressBookName(addressBookName);
					contactsStateManager.save(contact);
					ContactsStateManager.updateCachedRosterContact(contact);
					if (contact.hasChat()) {
						ChatListFragment.updateChatContact(contact);
					}
					ContactsStateManager.setPendingFragmentsUpdate();
				}
			}
			String newName = addressBookContact.getFullName();
			if (newNonAccountZalleriaContactNamesBuilder.length() != 0)
				newNonAccountZalleriaContactNamesBuilder.append("\n");
			newNonAccountZalleriaContactNamesBuilder.append(addressBookContact.getPhoneNumber()).append("\u00A0");
			if (newName == null) {
				newName = "";
			}
			newNonAccountZalleriaContactNamesBuilder.append(newName);
		}

		nonAccountZalleriaContactsNewNames = newNonAccountZalleriaContactNamesBuilder.toString();

	}

	/**
	 * Reports whether any instance has set the static flag and not yet cleared it.
	 */
	public static boolean isRunning() {
		return running;
	}

	/**
	 * Empty or null input gives an empty list. Otherwise each "\n"-separated line becomes one
	 * entry, in a fixed-size list backed by the split array, so callers can read it but not add to
	 * it.
	 */
	public static List<String> parseContactNames(String contactsWithNames) {
		List<String> result = new ArrayList<String>();
		if (TextUtils.isEmpty(contactsWithNames)) {
			return result;
		}
		try {
			String[] lines = contactsWithNames.split("\n");
			result = Arrays.asList(lines);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}

	public interface UpdateFromAddressBookCompletionCallback {
		/**
		 * Do stuff after task completes
		 */
		public void onCompletion(String nonZalleriaContactsNewNames);
	}

	/**
	 * Holds its own copy of the hash and names from the moment the request was queued.
	 */
	public class ContactMatchingIQCallback implements IQPacketCallback {

		Context activity;
		int nonZalleriaContactsNewHash;
		String nonZalleriaContactsNewNames;

		public ContactMatchingIQCallback(Context activity, int nonZalleriaContactsNewHash, String nonZalleriaContactsNewNames) {
			this.activity = activity;
			this.nonZalleriaContactsNewHash = nonZalleriaContactsNewHash;
			this.nonZalleriaContactsNewNames = nonZalleriaContactsNewNames;
		}

		/**
		 * The reply's content is not read, so any packet received here causes the save.
		 */
		@Override
		public void onReceive(Packet packet) {

			/* Put them in preference only if server receives the payload */
			PreferenceUtils.setIntegerPreference(activity, NON_ZALLERIA_CONTACTS_HASH, nonZalleriaContactsNewHash);
			PreferenceUtils.setStringPreference(activity, NON_ZALLERIA_CONTACTS_NAMES, nonZalleriaContactsNewNames);
		}

	}

}
