/*
 * Holds the signed-in user's identity, XMPP credentials, server settings and foreground-activity
 * state in static fields, so any class can read them without an instance. init loads every
 * persisted value from preferences, and each setter writes both the static field and its
 * preference key, so memory and storage stay in step. init must run before the getters return
 * anything useful; getMyContact and reinitMyInfoIfNeeded call it again when myJid is null. The
 * server domain comes from resources unless manual debug mode and the custom-server flag are both
 * on. The nested AeSimpleHash turns phone numbers and the device id into lowercase hex MD5 strings
 * for JIDs and passwords.
 */
package com.zalleria.dal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.segment.analytics.Traits;
import com.zalleria.R;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.ui.utils.BaseProximityInterface;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.CustomXMPPAction;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.PreferenceUtils;
import com.zalleria.utils.UniqueID;
import com.zalleria.xmpp.XMPPBinder;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class MyInfo {
	
	public static final String TAG = MyInfo.class.getSimpleName();
	
    @Deprecated
    public static final String myScoreString = "myScore";

    /**
     * Mirrors the boolean preference named by R.string.constants_off_the_radar_key; it is loaded
     * in init and written back by setIsOffTheRadar.
     */
    private static boolean isOffTheRadar;
    
    /**
     * Bitmap set in memory through setAvatar and never persisted; when set, getFullAvatar prefers
     * it over the contact's avatar.
     */
    private static Bitmap myAvatar;

    public static final int DEFAULT_AGE = 0;
    
    /**
     * The toString of the activity last reported as resumed, or null when none is; the
     * isInForeground methods read it.
     */
    private static String foregroundActivity; // keep track

    /**
     * Every temp token built by setupTempToken starts with this prefix.
     */
    public static final String tempTokenPrefix = "7304";

    private static String myTempToken;
    
    private static String myLocalProfilePhotosMapping;
    private static String myFirstName;
    private static String myLastName;
    private static int myProfilePhotosCount;
    private static String loginResource = null; // null means uninitialized at start

    private static String myJid;
    private static String myPublicToken;
    private static String myPassword;
    private static String myUsername;
    private static String myPhoneNumber;
    private static String myPhoneNumberFormatted;
    private static String uniqueDeviceID;
    private static ContactObj myContact;

    /**
     * These three fields are never persisted, so a custom domain lasts only until the process
     * ends.
     */
    private static String customServerDomain = ""; // developer settings
    private static boolean manualDebugModeActive = false;
    private static boolean connectToCustomServerDomain = false;


    public static final int AVATAR_TARGET_SIZE_PX = 160;
    public static String xmppFQDN;
    public static String xmppHost;

    /**
     * Runs the loading steps in a set order: xmppHost is read before the JID fallback at the end,
     * because setMyJid appends "@" + xmppHost, and identify runs last so the analytics traits see
     * every loaded field.
     */
    public static void init(Context ctx) {
    	ImageUtils.init(ctx);
        initXMPPFQDN(ctx);
        xmppHost = ctx.getString(R.string.XMPP_HOST);

        myPublicToken = PreferenceUtils.getStringPreference(ctx,
                "publictoken", null);
        
        myPhoneNumber = PreferenceUtils.getStringPreference(ctx, "myPhoneNumber", null);

        myPhoneNumberFormatted = PreferenceUtils.getStringPreference(ctx, "myPhoneNumberFormatted", null);

        myPassword = PreferenceUtils.getStringPreference(ctx,
                "myPassword", null);
        myUsername = PreferenceUtils.getStringPreference(ctx,
                "myUsername", null);

        myJid = PreferenceUtils.getStringPreference(ctx,
                "myJID", null);
        loginResource = PreferenceUtils.getStringPreference(ctx,
                "myLoginResource", null);

        myFirstName = PreferenceUtils.getStringPreference(ctx,
                "myFirstName", null);
        myLastName = PreferenceUtils.getStringPreference(ctx,
                "myLastName", null);
        myLocalProfilePhotosMapping = PreferenceUtils.getStringPreference(ctx, 
        		"myLocalProfilePhotosMapping", null);
        
        myProfilePhotosCount = PreferenceUtils.getIntegerPreferenceWithDefaultValue(ctx, "myProfilePhotosCount", 0);

        // The device UUID also identifies this user to analytics in identify and feeds
        // generatePassword.
        uniqueDeviceID = new UniqueID(ctx).getDeviceUuid().toString();
        isOffTheRadar = PreferenceUtils.getBooleanPreference(ctx, ctx.getResources().getString(R.string.constants_off_the_radar_key), false);
        setupTempToken(ctx);

        // Stored state can hold a username but no JID; the JID is then rebuilt as
        // username@xmppHost and persisted.
        if(myJid == null && myUsername != null) {
            setMyJid(ctx, MyInfo.myUsername);
        }
        identify(ctx);
    }

    /**
     * Opens a ContactsStateManager only for this lookup and releases it afterwards; myContact is
     * left unchanged when myJid is null.
     */
    public static void reloadContact(Context ctx) {
        ContactsStateManager rorm = ContactsStateManager.getInstance(ctx, null);
        reloadContact(rorm);
        rorm.releaseORM();
    }

    /**
     * Returns the first account of the app's account type, or null when there is none or the
     * lookup throws SecurityException.
     */
    public static Account getAccount(Context ctx) {
        Account account = null;
        AccountManager accountManager = AccountManager.get(ctx);
        try {
            Account[] accounts = accountManager
                    .getAccountsByType(getAccountType(ctx));
            if (accounts.length > 0) {
                account = accounts[0];
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        return account;
    }

    public static String getAccountType(Context ctx) {
        return ctx.getString(R.string.ACCOUNT_TYPE);
    }

    private static void reloadContact(ContactsStateManager rorm) {
        if (myJid != null) {
            myContact = rorm.getContactByJIDOrPublicToken(myJid);
        }
    }

    /**
     * Adds only the name, token, JID and phone traits that are non-null, plus the roster contact
     * count and default locale, and sends them keyed by the device id rather than the JID, so the
     * same device keeps one identity across logins.
     */
    public static void identify(Context ctx) {
        ContactsStateManager rorm = ContactsStateManager.getInstance(ctx, null);
        reloadContact(rorm);
        Traits traits = new Traits();
        if (myFirstName != null) {
            traits.put("firstName", myFirstName);
        }
        if (myLastName != null) {
            traits.put("lastName", myLastName);
        }
        if (myPublicToken != null) {
            traits.put("publicToken", myPublicToken);
        }
        if (myJid != null) {
            traits.put("jid", myJid);
        }
        if (myPhoneNumber != null) {
            traits.put("Phone", myPhoneNumber);
        }
        traits.put("lynkContacts", rorm.numberRosterContacts());
        traits.put("language", Locale.getDefault());

        AnalyticsUtils.identify(ctx,
                uniqueDeviceID, traits);
        rorm.releaseORM();
    }

    /**
     * Clears the persisted credentials and identity fields and the login resource; the avatar,
     * myContact, profile-photo fields and off-the-radar flag are left as they are.
     */
    public static void logout(Context ctx) {
        setMyPassword(ctx, null);
        setMyUsername(ctx, null);
        setMyJid(ctx, null);
        clearLoginResource(ctx);
        setMyName(ctx, null, null);
        setMyPhoneNumber(ctx, null);
        setMyPublicToken(ctx, null);
        setMyTempToken(ctx, null);
    }

    public static String getUniqueId() {
        return uniqueDeviceID;
    }

    /**
     * Reuses the stored token when there is one, so the token stays the same across launches until
     * setMyTempToken replaces it. A new token is the prefix plus a 36-character UUID string
     * without its first four characters, uppercased: 4 + 32 = 36 characters.
     */
    private static void setupTempToken(Context ctx) {
        myTempToken = PreferenceUtils.getStringPreference(ctx,
                "temptoken", null);
        if (myTempToken == null) {
            myTempToken = tempTokenPrefix
                    + UUID.randomUUID().toString().substring(4)
                    .toUpperCase(Locale.US);
            PreferenceUtils.setStringPreference(ctx,
                    "temptoken", myTempToken);
        }
    }

    public static void setMyTempToken(Context ctx, String token) {
        myTempToken = token;
        PreferenceUtils
                .setStringPreference(ctx, "temptoken",
                        token);
    }

    public static String getMyTempToken() {
        return myTempToken;
    }

    /**
     * A custom domain is used only when both manual debug mode and connectToCustomServerDomain are
     * true; otherwise the FQDN comes from R.string.XMPP_SERVER_FQDN.
     */
    private static void initXMPPFQDN(Context ctx) {
        if (MyInfo.manualDebugModeActive && connectToCustomServerDomain) {
            xmppFQDN = customServerDomain;
        } else {
            xmppFQDN = ctx.getString(R.string.XMPP_SERVER_FQDN);
        }
    }

    public static String getXMPPFQDN() {
        return xmppFQDN;
    }

    public static void setCustomServerDomain(String serverDomain) {
        MyInfo.customServerDomain = serverDomain;
    }

    public static String getCustomServerDomain() {
        return MyInfo.customServerDomain;
    }

    public static void setManualDebugModeActive(boolean active) {
        MyInfo.manualDebugModeActive = active;
    }

    public static boolean getManualDebugModeActive() {
        return manualDebugModeActive;
    }

    public static boolean getConnectToCustomServerDomain() {
        return MyInfo.connectToCustomServerDomain;
    }

    /**
     * xmppInt must also be a Context, because it is cast to one; the FQDN is recomputed with the
     * new flag before the connection is rebuilt.
     */
    public static void setConnectToCustomServerDomain(BaseProximityInterface xmppInt,
                                                      boolean shouldConnect) {
        MyInfo.connectToCustomServerDomain = shouldConnect;
        initXMPPFQDN((Context) xmppInt);
        refreshServerConnection(xmppInt);
    }

    /**
     * Recomputes the FQDN, then queues an action that resets the XMPP service and rebuilds its
     * connection once the binder is ready, so the new domain takes effect.
     */
    public static void refreshServerConnection(BaseProximityInterface xmppInt) {
        initXMPPFQDN((Context) xmppInt);
        xmppInt.addXMPPAction(
                new CustomXMPPAction() {
                    @Override
                    public void onXMPPReady(XMPPBinder svc) {
                        svc.resetServiceAndRebuildConnection();
                    }
                });
    }

    private static final X500Principal DEBUG_DN = new X500Principal(
            "CN=Android Debug,O=Android,C=US");

    // true when the app is signed with the Android debug certificate
    private static boolean isDebuggable(Context ctx) {
        boolean debuggable = false;

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Checks each signing certificate and stops at the first whose subject equals
            // DEBUG_DN; a missing package or unreadable certificate leaves the result false.
            for (int i = 0; i < signatures.length; i++) {
                ByteArrayInputStream stream = new ByteArrayInputStream(
                        signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf
                        .generateCertificate(stream);
                debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                if (debuggable)
                    break;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // debuggable variable will remain false
        } catch (CertificateException e) {
            // debuggable variable will remain false
        }
        return debuggable;
    }

    public static String getXMPPHost() {
        return xmppHost;
    }

    /**
     * Uses the in-memory avatar if set, otherwise the contact's full avatar; either one is
     * rescaled toward 160 px and compressed. It returns null when neither exists.
     */
    public static byte[] getFullAvatar(Context ctx) {
        return myAvatar != null ? formatAvatar(myAvatar)
                : getMyContact(ctx) == null ? null
                : formatAvatar(getMyContact(ctx)
                .getFullAvatar());
    }

    public static byte[] formatAvatar(Bitmap bmp) {
        return bmp == null ? null : ImageUtils.compressBitmap(ImageUtils.rescaleBitmapTo(bmp, AVATAR_TARGET_SIZE_PX));
    }

    public static void setAvatar(Bitmap avatar) {
        MyInfo.myAvatar = avatar;
    }

    /**
     * Strips every character except digits and dots from the number and joins it to the code with
     * a dot, for example "1" and "(555) 123-4567" give "1.5551234567". Either argument null gives
     * "".
     */
    public static String formatPhone(String ccode, String phone) {

            if (ccode == null || phone == null) {
                return "";
            }
      return ccode + "." + phone.replaceAll("[^\\d.]", "");
    }

    /**
     * The JID local part is the country code, an underscore and the MD5 hex of the formatted
     * phone, for example "1_" followed by 32 hex characters.
     */
    public static String generateJID(String ccode, String phone) {
        String fp = formatPhone(ccode, phone);
        return ccode + "_" + hashPhoneNumber(fp);
    }

    /**
     * Returns "" when hashing fails, so the caller still gets a string.
     */
    public static String hashPhoneNumber(String fp) {
        try {
            return AeSimpleHash.MD5(fp);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isOffTheRadar() {
        return isOffTheRadar;
    }

    public static void setIsOffTheRadar(Context ctx, boolean isOff) {
        isOffTheRadar = isOff;
        PreferenceUtils.setBooleanPreference(ctx, ctx.getResources().getString(R.string.constants_off_the_radar_key), isOff);
    }

    /**
     * Formats on demand when a number is stored but its formatted form is not, and persists both.
     */
    public static String getMyPhoneNumberFormatted(Context ctx) {

        if (myPhoneNumberFormatted == null && myPhoneNumber != null) {
            setMyPhoneNumber(ctx, myPhoneNumber);
        }
        return myPhoneNumberFormatted;
    }

    /**
     * Expects the "code.number" form built by formatPhone: the part before the dot is parsed as a
     * country calling code to find its region, and the part after is parsed in that region and
     * formatted in international style. When parsing fails, the raw input is returned.
     */
    private static String formatProximityPhoneNumber(String phoneNumber) {
        String phone = phoneNumber;
        if (phoneNumber != null) {
            String[] arr = phone.split("\\.");
            String regionCode = AndroidUtil.phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(arr[0]));
            try {
                Phonenumber.PhoneNumber temp = AndroidUtil.phoneNumberUtil.parse(arr[1], regionCode);
                phone = AndroidUtil.phoneNumberUtil
                        .format(temp, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        return phone;
    }

    public static String getMyPhoneNumber() {
        return myPhoneNumber;
    }

    /**
     * Returns the text before the first dot, for example "44.7700900123" gives "44"; it gives ""
     * when the number is null or has no dot.
     */
    public static String getMyCountryCode() {
        String countryCode = "";

        if (myPhoneNumber != null) {
            int indexOfCountryCodeDelimiter = myPhoneNumber.indexOf(".");
            if (indexOfCountryCodeDelimiter != -1) {
                countryCode = myPhoneNumber.substring(0, indexOfCountryCodeDelimiter);
            }
        }

        return countryCode;
    }

    public static String getXMPPUsername() {
        return myUsername;
    }

    public static String getXMPPPassword() {
        return myPassword;
    }

    public static String getMyJID() {
        return myJid;
    }

    /**
     * Returns the part of the JID before the first "@", for example "abc@host" gives "abc".
     */
    public static String getMyJIDUsername() {
        return myJid == null ? null : myJid.split("[@]")[0];
    }

    public static void setMyContact(ContactObj contact) {
        MyInfo.myContact = contact;
    }

    /**
     * Re-runs init when the JID is missing, which covers a process restart before init was called.
     * The contact is looked up only while myContact is null and a JID exists, so this can still
     * return null.
     */
    public static ContactObj getMyContact(Context ctx) {
        if (myJid == null) {
            init(ctx);
        }

        if (myContact == null) {
            ContactsStateManager rorm = ContactsStateManager.getInstance(ctx,
                    null);
            reloadContact(rorm);
            rorm.releaseORM();
        }
        return myContact;

    }

    public static String getMyPublicToken() {
        return myPublicToken;
    }

    /**
     * Removes "@" + xmppHost from the token and returns "" for a null token.
     */
    public static String getMyPublicTokenWithoutServerInfo() {
        return myPublicToken == null ? ""
                : myPublicToken.replace("@" + xmppHost, "");
    }

    public static boolean hasLoginCredentials() {
        return getXMPPPassword() != null && getXMPPUsername() != null;
    }

    public static boolean hasBasicName() {
        return myFirstName != null;
    }

    public static String getFirstName() {
        return myFirstName;
    }

    public static String getLastName() {
        return myLastName;
    }

    public static String getMyNickName() {
        return myFirstName + " " + myLastName;
    }

    public static int getMyProfilePhotosCount() {
    	return myProfilePhotosCount;
    }
    
    public static String getMyLocalProfilePhotosMapping() {
    	return myLocalProfilePhotosMapping;
    }
    
    /**
     * Generated once as "android-", the app versionName, "-" and the first 20 characters of a
     * random UUID, then persisted. init reloads it, so the same resource is reused until
     * clearLoginResource runs.
     */
    public static String getLoginResource(Context ctx) {
        if (loginResource == null) {
            try {
                loginResource = "android-"
                        + ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0).versionName
                        + "-" + UUID.randomUUID().toString().substring(0, 20);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                loginResource = "android-UNKNOWN_VERSION-"
                        + UUID.randomUUID().toString().substring(0, 20);
            }
            PreferenceUtils.setStringPreference(ctx,
                    "myLoginResource",
                    loginResource);

        }
        return loginResource;
    }

    /**
     * Clearing to null makes the next getLoginResource call generate and store a new resource.
     */
    public static void clearLoginResource(Context ctx) {
        loginResource = null;
        PreferenceUtils.setStringPreference(ctx,
                "myLoginResource",
                loginResource);
    }

    public static void setMyUsername(Context ctx, String username) {
        myUsername = username;
        PreferenceUtils.setStringPreference(ctx,
                "myUsername", myUsername);
    }

    /**
     * The argument is a bare username; the stored JID is username@xmppHost, or null when the
     * username is null.
     */
    public static void setMyJid(Context ctx, String username) {
        myJid = username == null ? null : username + "@" + xmppHost;
        PreferenceUtils.setStringPreference(ctx,
                "myJID", myJid);
    }

    public static void setMyPassword(Context ctx, String password) {
        myPassword = password;
        PreferenceUtils.setStringPreference(ctx,
                "myPassword", password);
    }

    /**
     * Stores the raw "code.number" string and its international formatting together, so
     * getMyPhoneNumberFormatted rarely has to reformat.
     */
    public static void setMyPhoneNumber(Context ctx, String phoneNumber) {
        myPhoneNumber = phoneNumber;
        myPhoneNumberFormatted = formatProximityPhoneNumber(phoneNumber);
        PreferenceUtils.setStringPreference(ctx,
                "myPhoneNumber", phoneNumber);
        PreferenceUtils.setStringPreference(ctx,
                "myPhoneNumberFormatted", myPhoneNumberFormatted);
    }

    public static void setMyPublicToken(Context ctx, String publictoken) {
        myPublicToken = publictoken;
        PreferenceUtils.setStringPreference(ctx,
                "publictoken", publictoken);
    }

    public static void setMyName(Context ctx, String firstName, String lastName) {
        myFirstName = firstName;
        myLastName = lastName;
        PreferenceUtils.setStringPreference(ctx,
                "myFirstName", firstName);
        PreferenceUtils.setStringPreference(ctx,
                "myLastName", lastName);
    }

    public static void setMyProfilePhotosCount(Context ctx, int count) {
        myProfilePhotosCount = count;
        PreferenceUtils.setIntegerPreference(ctx,
                "myProfilePhotosCount", count);
    }

    public static void setMyLocalProfilePhotosMapping(Context ctx, String localProfilePhotosMapping) {
        myLocalProfilePhotosMapping = localProfilePhotosMapping;
        PreferenceUtils.setStringPreference(ctx,
        		"myLocalProfilePhotosMapping", localProfilePhotosMapping);
    }
    
    /**
     * MD5 hex of the device UUID, so the same device always produces the same password; it returns
     * null when hashing fails.
     */
    public static String generatePassword(Context ctx) {
        try {
            return AeSimpleHash.MD5(new UniqueID(ctx).getDeviceUuid()
                    .toString());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getActivityName(Activity activity) {
        return activity.toString();
    }

    /**
     * The field is cleared only if this activity is the one recorded, so a pause that arrives
     * after another activity's resume does not wipe the newer entry.
     */
    public static void setNotInForeground(Activity activity) {
        if (foregroundActivity != null
                && foregroundActivity.equals(getActivityName(activity))) {
            foregroundActivity = null;
        }
    }

    public static void setInForeground(Activity activity) {
        foregroundActivity = getActivityName(activity);
    }

    public static boolean isInForeground() {
        return foregroundActivity != null;
    }

    /**
     * Matches when the class's simple name appears anywhere in the recorded toString.
     */
    public static boolean isInForeground(Class clz) {
        return foregroundActivity != null
                && foregroundActivity.contains(clz.getSimpleName());
    }

    public static void reinitMyInfoIfNeeded(Context context) {
        if (MyInfo.getMyJID() == null) { // reset
            MyInfo.init(context);
        }
    }
    
    public static class AeSimpleHash {
      
        /**
         * Each digest is created on first use and then reused; digest() resets it, so every call
         * starts from an empty state.
         */
        private static MessageDigest md5MD;
        private static MessageDigest sha1MD;

        private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

        /**
         * Writes each byte as two lowercase hex characters, high nibble first. The & 0xFF removes
         * sign extension, so byte -1 becomes 255 and gives "ff", and 0xAF gives "af".
         */
        public static String convertToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for (int j = 0; j < bytes.length; j++) {
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }

        public static String SHA1(String text)
                throws NoSuchAlgorithmException, UnsupportedEncodingException {
            if (sha1MD == null) {
                sha1MD = MessageDigest.getInstance("SHA-1");
            }

            // ISO-8859-1 encodes each char as exactly one byte, so text.length() equals the byte
            // count.
            sha1MD.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] sha1hash = sha1MD.digest();
            return convertToHex(sha1hash);
        }

        public static String MD5(String text)
                throws NoSuchAlgorithmException, UnsupportedEncodingException {
            if (md5MD == null) {
                md5MD = MessageDigest.getInstance("MD5");
            }

            md5MD.update(text.getBytes("iso-8859-1"), 0, text.length());
            byte[] md5hash = md5MD.digest();
            return convertToHex(md5hash);
        }
    }
    
    /**
     * Queues a vCard upload only when the user's contact and its parsed vCard both exist;
     * otherwise it does nothing.
     */
    public static void uploadMyVcard(BaseProximityInterface context) {
    	ContactObj contactObj = getMyContact((Context)context);
    	if (contactObj != null) {
    		VCard vcard = contactObj.getParsedVCard();
        	if (vcard != null) {
        		BaseProximityUtils.addXMPPAction(new XMPPActions.UploadMyVCardAction(context, vcard));
        	}
    	}
    }
}
