/*
 * Serializable value object for one phone contact: a row ID, a name and a number. A deprecated
 * list of numbers is filled only by the two-argument constructor. Equality and hashing use the ID,
 * name and number, but not that list.
 */
package com.zalleria.contacts;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class ContactInfo implements Serializable {
	private int phoneContactID;
	private String contactName;
	private String contactNumber;

	@Deprecated
	private ArrayList<String> phoneNumbers;

	public ContactInfo() {
	}

	/**
	 * Leaves phoneContactID at 0 and contactNumber null; only the name and the deprecated list are
	 * set.
	 */
	public ContactInfo(String name, ArrayList<String> phoneNumbers) {
		this.contactName = name;
		this.phoneNumbers = phoneNumbers;
	}

	public String getName() {
		return contactName;
	}

	public ArrayList<String> getPhoneNumbers() {
		return phoneNumbers;
	}

	/**
	 * Searches only the deprecated list, by exact string match. Contacts made with the no-argument
	 * constructor have no list and always answer false.
	 */
	public boolean contains(String phone) {
		if (phoneNumbers == null)
			return false;
		else
			return phoneNumbers.contains(phone);
	}

	public int getPhoneContactID() {
		return phoneContactID;
	}

	public void setPhoneContactID(int phoneContactID) {
		this.phoneContactID = phoneContactID;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	public int getPhonesCount() {
		// Each contact counts as exactly one number, whatever its list holds. ContactsInfo sums
		// this value into its phone count.
		return 1;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ContactInfo that = (ContactInfo) o;

		if (phoneContactID != that.phoneContactID) return false;
		if (contactName != null ? !contactName.equals(that.contactName) : that.contactName != null)
			return false;
		return !(contactNumber != null ? !contactNumber.equals(that.contactNumber) : that.contactNumber != null);
	}

	@Override
	public int hashCode() {
		int result = phoneContactID;
		result = 31 * result + (contactName != null ? contactName.hashCode() : 0);
		result = 31 * result + (contactNumber != null ? contactNumber.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ContactInfo{" +
				"phoneContactID=" + phoneContactID +
				", contactName='" + contactName + '\'' +
				", contactNumber='" + contactNumber + '\'' +
				'}';
	}
}
