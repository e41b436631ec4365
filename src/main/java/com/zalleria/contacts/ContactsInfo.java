/*
 * Holds a list of contacts and serves their numbers as arrays, either all of them or a page taken
 * from a starting offset. phoneCount sums getPhonesCount, which is 1 per contact, so it equals the
 * contact count and decides what has returns.
 */
package com.zalleria.contacts;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class ContactsInfo {

	private ArrayList<ContactInfo> contacts;
	private int phoneCount = 0;

	public ContactsInfo(ArrayList<ContactInfo> contacts) {
		this.contacts = contacts;

		for (ContactInfo contact : contacts) {
			phoneCount += contact.getPhonesCount();
		}
	}

	public ArrayList<ContactInfo> getContacts() {
		return contacts;
	}

	public boolean contains(String phoneNumber) {
		for (ContactInfo contact : contacts) {
			if (phoneNumber.equals(contact.getContactNumber()))
				return true;
		}

		return false;
	}

	public String[] generatePhoneNumbersArr() {
		ArrayList<String> result = new ArrayList<>();
		for (ContactInfo contact : contacts) {
			for (String number : contact.getPhoneNumbers()) {
				result.add(number);
			}
		}

		return toArray(result);
	}

	/**
	 * Walks all numbers in order, skips the first from of them, and stops once count have been
	 * collected. For example, over numbers a to f with from 2 and count 3 it returns c, d, e.
	 */
	public String[] generatePhoneNumbersArr(int from, int count) {
		ArrayList<String> result = new ArrayList<>();

		int index = 0;
		for (ContactInfo contact : contacts) {
			for (String number : contact.getPhoneNumbers()) {
				if (index >= from) {
					result.add(number);
				}
				if (result.size() == count) {
					return toArray(result);
				}
				index++;
			}
		}

		return toArray(result);
	}

	private String[] toArray(ArrayList<String> arr) {
		return arr.toArray(new String[arr.size()]);
	}

	public boolean has(int from) {
		return phoneCount > from;
	}
}
