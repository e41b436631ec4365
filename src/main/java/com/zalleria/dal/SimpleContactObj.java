/*
 * Common contract for contacts, covering identity, avatar, name, phone, type and distance, so
 * callers can use a contact without knowing its concrete class.
 */
package com.zalleria.dal;

import android.content.Context;
import android.graphics.Bitmap;

public interface SimpleContactObj {

    /**
     * Ids are read as int but set as long, so an implementation narrows the stored value when
     * returning it.
     */
    public int getId();
    public void setId(long id);
    public String getJid();

    /**
     * Returns a string key for the contact. StubContactObj returns its jid, or an empty string
     * when it has none.
     */
    String getJidOrPublicTokenIfNoJid();

    public Bitmap getPlaceholderAvatar(Context ctx, int size);
    public Bitmap getPlaceholderAvatar(Context ctx);
    public void setAvatar(byte[] b);
    public Bitmap getCachedSmallAvatar();

    public String getDisplayableName();  // human-readable name, never null
    public String getCachedAddressBookName();  // what the user sees me as (in their address book)
    public void setCachedAddressBookName(String name);
    public String getFirstName();
    public String getLastName();
    public String getFirstNameOrNull();
    public String getLastNameOrNull();
    public String getPrettyFormattedPhoneNumber();
    public String getPhoneNumber();
    public void setPhoneNumber(String contactNumber);
    public String getUsername();
    public String getVCardFullName();

    public boolean isPhoneUser();
    public boolean isNonSMSSupportedPhoneUser();
    public boolean isStubContact();
    public boolean isPhoneUserWithoutVCard();

    public int getType();
    public void setType(int type);

    public float getDistanceInMeters();
}
