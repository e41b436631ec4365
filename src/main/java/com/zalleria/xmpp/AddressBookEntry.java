/*
 * Holds one address-book contact (phone number, given name, family name) so it can be passed
 * between Android components as a Parcelable. writeToParcel writes the three strings in a fixed
 * order, and the private Parcel constructor, reached through CREATOR, reads them back in that same
 * order. equals and hashCode use all three fields, and two nulls count as equal.
 */
package com.zalleria.xmpp;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressBookEntry implements Parcelable{
    private String phoneNumber;
    private String givenName;
    private String familyName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getPhoneNumber());
        out.writeString(getGivenName());
        out.writeString(getFamilyName());
    }

    /**
     * Android finds this static field by name when it rebuilds entries from a Parcel.
     */
    public static final Parcelable.Creator<AddressBookEntry> CREATOR =
            new Parcelable.Creator<AddressBookEntry>() {

                @Override
                public AddressBookEntry createFromParcel(Parcel parcel) {
                    return new AddressBookEntry(parcel);
                }

                @Override
                public AddressBookEntry[] newArray(int size) {
                    return new AddressBookEntry[size];
                }
    };

    private AddressBookEntry(Parcel parcel){
        setPhoneNumber(parcel.readString());
        setGivenName(parcel.readString());
        setFamilyName(parcel.readString());
    }

    public AddressBookEntry() {
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressBookEntry that = (AddressBookEntry) o;

        if (phoneNumber != null ? !phoneNumber.equals(that.phoneNumber) : that.phoneNumber != null) return false;
        if (givenName != null ? !givenName.equals(that.givenName) : that.givenName != null) return false;
        return !(familyName != null ? !familyName.equals(that.familyName) : that.familyName != null);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, each null adding 0, so equal
        // entries get equal hashes.
        int result = phoneNumber != null ? phoneNumber.hashCode() : 0;
        result = 31 * result + (givenName != null ? givenName.hashCode() : 0);
        result = 31 * result + (familyName != null ? familyName.hashCode() : 0);
        return result;
    }

    public String getFullName(){
        // Returns null when givenName is null, even if familyName is set. For example, "Ann" and
        // "Lee" give "Ann Lee", and "Ann" alone gives "Ann".
        String result = null;
        if(givenName != null){
            result = givenName;

            if(familyName != null){
                result += " " + familyName;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return "AddressBookEntry{" +
                "phoneNumber='" + phoneNumber + '\'' +
                ", givenName='" + givenName + '\'' +
                ", familyName='" + familyName + '\'' +
                '}';
    }
}
