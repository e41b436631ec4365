/*
 * Implements SimpleContactObj for a contact known only by a phone number, an optional jid and
 * cached names. Several values are derived lazily and cached in fields: the jid from the phone
 * number, the address-book name from the formatted phone number, and the small avatar bitmap from
 * stored bytes. The name getters fall back in a fixed order, and getPrettyFormattedPhoneNumber
 * also fills cachedFirstName as a side effect. Placeholder avatars use initials from those names
 * and a colour chosen by hashing the jid, with the colour tables and avatar size held in static
 * fields loaded once from resources. Equality and hashing depend only on the phone number.
 */
package com.zalleria.dal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.zalleria.R;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;

public class StubContactObj implements SimpleContactObj {
    public static final String TAG = "StubContactObj";
    /**
     * Loaded on the first placeholder request from the Context passed then, and shared by all
     * instances afterwards. Both arrays are indexed with the same value, so the sub-colour array
     * needs at least as many entries as the colour array.
     */
    static int[] avatarsColorArray;
    static int[] avatarsSubColorArray;

    /**
     * 0 means the size has not yet been read from resources.
     */
    static int avatarSize = 0;
    long id = -1;  //not set if -1
    public int type = -1;
    /**
     * Holds the address-book name or, once filled lazily, the formatted phone number. First and
     * last names are split from it at the first space.
     */
    String cachedAddressBookNameOrSubject = null;
    String cachedFirstName = null;
    String jid;
    Bitmap cachedSmallAvatar;
    byte[] cachedSmallAvatarBytes;
    /**
     * Expected in the form country code, dot, then the rest, which is how
     * getPrettyFormattedPhoneNumber parses it.
     */
    String phoneNumber = null;

    @Override
    public int getId() {
        // Narrows the stored long to int, and the unset value -1 stays -1.
        return (int) id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getJid() {
        // Derives the jid from the phone number once and caches it. With neither a jid nor a phone
        // number it returns null.
        if (this.jid == null && this.phoneNumber != null) {
            this.jid = AndroidUtil.getJidFromPhoneNumber(this.phoneNumber);
        }
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    @Override
    public String getJidOrPublicTokenIfNoJid() {
        // Never returns null: with no jid the result is an empty string, which then feeds the
        // avatar colour hash.
        String jidOrPublicToken = getJid();
        if (jidOrPublicToken == null) {
            jidOrPublicToken = "";
        }

        return jidOrPublicToken;
    }

    @Override
    public boolean isStubContact() {
        return true;
    }

    @Override
    public Bitmap getCachedSmallAvatar() {
        // Decodes the stored bytes once and keeps the bitmap. With no bytes, or an empty array, it
        // returns null.
        if (cachedSmallAvatar != null) {
            return cachedSmallAvatar;
        }
        else if (cachedSmallAvatarBytes != null && cachedSmallAvatarBytes.length > 0) {
            cachedSmallAvatar = ImageUtils.decodeByteArrayToChatSize(cachedSmallAvatarBytes);
        }
        return cachedSmallAvatar;

    }

    @Override
    public Bitmap getPlaceholderAvatar(Context ctx) {
        // The avatar dimension is read from resources once and kept in a static field for all
        // instances.
        if(avatarSize==0) {
            avatarSize = (int)ctx.getResources().getDimension(R.dimen.avatar_size);
        }
        return getPlaceholderAvatar(ctx, avatarSize);
    }

    @Override
    public Bitmap getPlaceholderAvatar(Context ctx, int size) {
        String letters = "";

        if (getCachedAddressBookName() != null) {
            // Initials come from the address-book name split at the first space, so "Ada Lovelace"
            // gives "AL" and "Ada" gives "A".
            String[] firstAndLastName = getCachedAddressBookName().split(" ", 2);
            if (firstAndLastName.length == 2) {
                if (firstAndLastName[0].length() > 0) {
                    letters += firstAndLastName[0].substring(0, 1).toUpperCase();
                }

                if (firstAndLastName[1].length() > 0) {
                    letters += firstAndLastName[1].substring(0, 1).toUpperCase();
                }
            } else if (firstAndLastName.length == 1) {
                if (firstAndLastName[0].length() > 0) {
                    letters += firstAndLastName[0].substring(0, 1).toUpperCase();
                }
            }
        }
        // Runs only when the address-book name produced no letters, and takes the first name from
        // cachedFirstName or the formatted phone number through getFirstNameOrNull.
        if(letters.isEmpty()) {
            String firstName = getFirstNameOrNull();
            if (!TextUtils.isEmpty(firstName)) {
                letters += firstName.substring(0, 1).toUpperCase();
            }
            String lastName = getLastNameOrNull();
            if (!TextUtils.isEmpty(lastName)) {
                letters += lastName.substring(0, 1).toUpperCase();
            }
        }

        // The jid hash picks the colour pair, so the same jid always gets the same colours. For
        // example, a hash of 23 with 10 colours uses index 3.
        int idHash= Math.abs(getJidOrPublicTokenIfNoJid().hashCode());
        if(avatarsColorArray==null) {
            avatarsColorArray = ctx.getResources().getIntArray(R.array.user_avatar_colors);
            avatarsSubColorArray = ctx.getResources().getIntArray(R.array.user_avatar_sub_colors);
        }
        int colorArrayIdx = idHash % avatarsColorArray.length;
        return ImageUtils.makeSquarePlaceholder(
                size,
                avatarsColorArray[colorArrayIdx],
                avatarsSubColorArray[colorArrayIdx],
                letters,
                idHash,
                true
        );

    }

    @Override
    public void setAvatar(byte[] blob) {
        // Keeps only the first non-null blob. Later calls are ignored, so a set avatar is not
        // replaced.
        if (blob != null && cachedSmallAvatarBytes == null) {
            cachedSmallAvatarBytes = blob;
        }
    }

    @Override
    public String getCachedAddressBookName() {
        // Fills the name lazily from the formatted phone number. If formatting yields null, the
        // field stays null and is tried again on the next call.
        if (cachedAddressBookNameOrSubject == null) {
            cachedAddressBookNameOrSubject = getPrettyFormattedPhoneNumber();
        }

        return cachedAddressBookNameOrSubject;
    }

    @Override
    public void setCachedAddressBookName(String name) {
        cachedAddressBookNameOrSubject = name;
    }

    @Override
    public String getDisplayableName() {
        String name = null;

        // The fallback order is address-book name, cachedFirstName, formatted phone number, then
        // "Someone". The chosen value is stored as the address-book name, so later calls take the
        // first branch.
        if (getCachedAddressBookName() != null) {
            name = getCachedAddressBookName();
        } else {
            if (cachedFirstName != null) {
                name = cachedFirstName;
            }
            if (name == null && phoneNumber != null) {
                name = getPrettyFormattedPhoneNumber();
            }
            if (name == null) {
                name = "Someone";
            }
            setCachedAddressBookName(name);
        }

        return name;
    }

    @Override
    public String getFirstNameOrNull() {
        // Reads the field directly, so unlike getCachedAddressBookName it does not fill it.
        // Returns the part before the first space, so "Ada Lovelace" gives "Ada".
        String name = cachedAddressBookNameOrSubject;
        if (name != null) {
            name = cachedAddressBookNameOrSubject.split(" ", 2)[0];
        } else {
            name = cachedFirstName;
            if (name == null && phoneNumber != null) {
                name = getPrettyFormattedPhoneNumber();
            }
        }
        return name;
    }

    @Override
    public String getFirstName() {
        String name = getFirstNameOrNull();
        if (name == null) {
            name = "Someone";
        }
        return name;
    }

    @Override
    public String getLastNameOrNull() {
        String name = null;
        // Only a name containing a space has a last name: "Ada Lovelace" gives "Lovelace" and
        // "Ada" gives null.
        if (cachedAddressBookNameOrSubject != null) {
            String[] addressBookFirstAndLastName = cachedAddressBookNameOrSubject.split(" ", 2);
            if (addressBookFirstAndLastName.length == 2) {
                name = addressBookFirstAndLastName[1];
            }
        }
        return name;
    }

    @Override
    public String getLastName() {
        String name = getLastNameOrNull();
        if (name == null) {
            name = "";
        }
        return name;
    }

    @Override
    public String getVCardFullName() {
        return null;
    }

    @Override
    public String getPrettyFormattedPhoneNumber() {
        String prettyFormattedPhoneNumber = null;
        if (this.phoneNumber != null) {
            // The text before the first dot is taken as the country code. With no dot, the result
            // is null and cachedFirstName is left as it is.
            int indexOfCountryCodeDelimiter = this.phoneNumber.indexOf('.');
            if (indexOfCountryCodeDelimiter != -1) {
                // A non-numeric country code, or any error while formatting, is caught and
                // printed, and the result stays null.
                try {
                    String countryCode = this.phoneNumber.substring(0, indexOfCountryCodeDelimiter);
                    String countryIso = AndroidUtil.phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        prettyFormattedPhoneNumber = PhoneNumberUtils.formatNumber("+"+this.phoneNumber, countryIso);
                    }
                    else {
                        // not country specific on older platforms
                        prettyFormattedPhoneNumber = PhoneNumberUtils.formatNumber("+" + this.phoneNumber);
                    }

                    // cachedFirstName also serves as a fallback name for the contact
                    if (prettyFormattedPhoneNumber != null) {
                        this.cachedFirstName = prettyFormattedPhoneNumber;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return prettyFormattedPhoneNumber;
    }

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void setPhoneNumber(String contactNumber) {
        this.phoneNumber = contactNumber;
    }

    @Override
    public boolean isPhoneUser() {
        return true;
    }

    @Override
    public boolean isNonSMSSupportedPhoneUser() {
        // False when there is no phone number or its country-code part is 1, and true otherwise.
        return !(this.phoneNumber == null || this.phoneNumber.startsWith("1."));
    }

    @Override
    public boolean isPhoneUserWithoutVCard() {
        // Stubs have no vCard, since getVCardFullName returns null, so any stub with a phone
        // number counts.
        return this.phoneNumber != null;
    }

    @Override
    public float getDistanceInMeters() {
        // Returns the largest float, so any comparison by distance ranks a stub beyond every
        // contact with a finite distance.
        return Float.MAX_VALUE;
    }

    @Override
    public String toString() {
        // Goes through getDisplayableName, so printing a stub also caches its chosen name.
        return getDisplayableName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        // Two distinct instances are equal only when both phone numbers are set and match. A stub
        // with no phone number equals only itself.
        if (this.phoneNumber == null || !this.phoneNumber.equals(((StubContactObj)o).phoneNumber))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal stubs share a phone number and so share a hash.
        // Stubs without a number all hash to 0.
        return this.phoneNumber != null ? this.phoneNumber.hashCode() : 0;
    }
}
