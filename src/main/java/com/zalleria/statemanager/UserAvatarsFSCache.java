package com.zalleria.statemanager;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ParseHelper;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class UserAvatarsFSCache {
    private static final String TAG = "UserAvatarsFSCache";

    /**
     * Removes the avatar from the vCard and stores it in the FS cache at the contact's avatar path
     * @param contactObj
     * @param vCard
     */
    public static void updateVCardToSmallerVersionIfNeeded(ContactObj contactObj, VCard vCard) {
        // A null contact, or the user's own JID, leaves the avatar in the vCard. Otherwise the
        // passed vCard loses its avatar before the bytes are saved.
        if (vCard != null
                && vCard.getAvatar() != null) {
            //The vCard contains an avatar
            if(contactObj != null
                    && (contactObj.getJid() == null || !contactObj.getJid().equals(MyInfo.getMyJID()))) { // do not cache my own avatar
                byte[] imageData = vCard.getAvatar();
                vCard.removeAvatar();
                AndroidUtil.saveDataToFile(imageData, contactObj.getAvatarPath());
            }
        }
    }
    /**
     * Cuts from the first <PHOTO> to the end of the last </PHOTO>. For example,
     * "<A><PHOTO><BINVAL>x</BINVAL></PHOTO></A>" becomes "<A></A>".
     */
    public static String convertVCardToSmallerVersionIfNeeded(ContactObj contact, String vcard) {
        //find first <PHOTO> and last </PHOTO>
        if (vcard != null
                && vcard.contains("BINVAL")) {
            //The vCard contains an avatar
            if(contact != null
                    && (contact.getJid() == null || !contact.getJid().equals(MyInfo.getMyJID()))) { // do not cache my own avatar
                String imageBinvalData = ParseHelper.parseElementValueFromXML(vcard, "BINVAL");
                // An empty or undecodable BINVAL value, or a missing PHOTO tag, returns the string
                // unchanged.
                if (imageBinvalData != null && imageBinvalData.length() > 0) {
                    byte[] imageData = StringUtils.decodeBase64(imageBinvalData);
                    if (imageData != null) {
                        int indexOfPhotoStart = vcard.indexOf("<PHOTO>");
                        int indexOfPhotoEnd = vcard.lastIndexOf("</PHOTO>");
                        if (indexOfPhotoStart != -1 && indexOfPhotoEnd != -1) {

                            int indexOfBinValStart = vcard.indexOf("<BINVAL>",indexOfPhotoStart);
                            // The BINVAL tag must lie inside the PHOTO range, otherwise nothing is
                            // cut or saved.
                            if (indexOfBinValStart <= indexOfPhotoStart || indexOfBinValStart >= indexOfPhotoEnd) {
                                return vcard;
                            }

                            int photoEndTagLength = "</PHOTO>".length();
                            vcard = vcard.substring(0, indexOfPhotoStart) + vcard.substring(indexOfPhotoEnd + photoEndTagLength);
                            // The file is written only when the photo was cut from the string.
                            AndroidUtil.saveDataToFile(imageData, contact.getAvatarPath());
                        }
                    }
                }
            }
        }
        return vcard;
    }

    /**
     * Returns null for a null contact or when no file exists at the avatar path.
     */
    public static byte[] loadFSCacheIfExists(ContactObj contactObj){
        byte[] bytes = null;
        if (contactObj != null) {
            //try to read the avatar from FS
            File file = new File(contactObj.getAvatarPath());
            if (file.exists()){
                //use the avatar from FS
                bytes = AndroidUtil.loadData(file);
            }
        }
        return bytes;
    }
}
