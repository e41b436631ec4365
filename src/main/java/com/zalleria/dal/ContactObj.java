package com.zalleria.dal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.zalleria.R;
import com.zalleria.peoplefinder.NearbyDevice;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.statemanager.UserAvatarsFSCache;
import com.zalleria.statemanager.UsersMemoryCache;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.fragments.ChatListFragment;
import com.zalleria.ui.fragments.GroupsAndFriendsFragment;
import com.zalleria.ui.utils.BaseProximityUtils;
import com.zalleria.ui.utils.XMPPActions;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.CommonUtils;
import com.zalleria.utils.ImageUtils;
import com.zalleria.utils.LocationUtils;
import com.zalleria.utils.ProximityPreferenceUtils;
import com.zalleria.xmpp.ProximityXMPPService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the contacts table: a person (type 0), a group chat (1), a team (2) or a channel of
 * a team (3 public, 4 private, 5 the old announcements channel). Contact reads and writes it, and
 * several fields hold something other than their column name says (see ContactSQL): the address
 * book name is a group's subject, the vCard column holds a group's saved info, and for a team
 * teamIDs lists its channels while a channel's teamIDs is its team's JID. id is 0 until the row
 * is inserted.
 */
public class ContactObj implements SimpleContactObj {
    public static final String TAG = "ContactObj";

    public static final int TYPE_SOLO = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_TEAM = 2;
    public static final int TYPE_PUBLIC_CHANNEL = 3;
    public static final int TYPE_PRIVATE_CHANNEL = 4;
    public static final int TYPE_ANNOUNCEMENTS_CHANNEL = 5;

    /**
     * The last seen temp token is offered for outgoing messages only this long after the sighting.
     */
    private static final long LAST_SEEN_TEMP_TOKEN_EXPIRY_MILLIS = 60 * 60 * 1000;

    private static final String AVATARS_FOLDER_NAME = "avatars";
    /**
     * Keys of a group's, team's or channel's saved info, kept as JSON in the vCard column.
     */
    private static final String INFO_KEY_COLOR = "color";
    private static final String INFO_KEY_DESCRIPTION = "description";
    private static final String INFO_KEY_TEAM_NAME = "teamName";

    /**
     * Only one pending "rock" challenge is kept per chat; other magic words keep them all.
     */
    private static final String SPECIAL_MSG_ROCK = "rock";
    private static final String SPECIAL_MSG_ID = "id";
    private static final String SPECIAL_MSG_TIMESTAMP = "timestamp";

    /**
     * Read from resources on the first placeholder request and shared by all instances, as in
     * StubContactObj.
     */
    static int[] avatarsColorArray;
    static int[] avatarsSubColorArray;
    static int avatarSize = 0;

    long id = 0;
    public int type = TYPE_SOLO;
    String jid;
    private String publictoken;

    /**
     * 1 when the chat shows in the chat list, 0 when there is none, -1 when it is hidden (a
     * channel the user hid). setHasChatAndCacheChat and setHasNoChatAndRemoveCachedChat leave a
     * hidden chat hidden.
     */
    public int has_chat = 0;
    public String last_message;
    public long last_message_timestamp;
    int unread_count;
    /**
     * In a person's or group's chat with unread messages: the name of whoever mentioned the user.
     * With no unread messages: the comma-joined ids of unread reactions (a dot badge). In a
     * channel: set when its unread messages earn a number badge. In a team: the comma-joined JIDs
     * of its channels that have a dot badge.
     */
    public String unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids;
    /**
     * Magic word to an array of {"id": xmppid, "timestamp": ms} for messages still to be acted on
     * when the chat opens.
     */
    public JSONObject pendingSpecialMsgIdsAndTimestampsMap = new JSONObject();
    public String teamIDs;

    Date last_seen_time;
    private String lastSeenTempToken;
    boolean addedToLocalAddressBook = false;

    private String cachedAddressBookNameOrSubject;
    private String username;
    private String phoneNumber;
    private boolean isPhoneUser = false;
    private int contactOrMembershipStatus = 0;
    private int subscriptionStatus = 0;
    private boolean showMessagesAsPending = false;
    private String chatHistoryStatus;
    private String lastReadMessageId;
    /**
     * "0" when not connected, "1" when in a group together, else the comma-joined JIDs of the
     * teams shared with this person.
     */
    private String connectionStatus = "0";
    private HashSet<String> groupRoster = new HashSet<String>();

    // a person's vCard as XML, and what was read from it
    private String vcardString;
    private VCard parsedVCard;
    private boolean vcardParsed = false;

    // a group's, team's or channel's saved info
    private String color;
    private String description;
    private String teamNameForChannel;

    private byte[] avatarData;  // from the old avatar_data column
    private byte[] cachedSmallAvatarBytes;
    private Bitmap cachedSmallAvatar;
    private boolean knownHasNoAvatar = false;

    private Date loadedDate = new Date();

    public ContactObj() {
    }

    /**
     * A contact that is never stored, for showing a contact card whose person is not known here.
     */
    public static ContactObj createTempUserContact(String name, String jid) {
        ContactObj contact = new ContactObj();
        contact.type = TYPE_SOLO;
        contact.stripResourceAndSetJID(jid);
        contact.setCachedAddressBookName(name);
        return contact;
    }

    //=================================================persistence========================================================/

    /**
     * Inserts the row when it has no id yet, otherwise rewrites it. The object then counts as
     * freshly loaded, so ContactsStateManager does not treat it as stale.
     */
    public void save(Contact orm) {
        if (id <= 0) {
            orm.addContact(this);
        } else {
            orm.updateContactByID(this);
        }
        loadedDate = new Date();
    }

    /**
     * A new copy read from the database, or null when the row is gone. The memory cache entry is
     * dropped first, since Contact would otherwise hand back the cached object.
     */
    public ContactObj reload(Contact orm) {
        if (id <= 0) {
            return this;
        }
        UsersMemoryCache.remove(this);
        return orm.getContactByID(id);
    }

    /**
     * When this object was read from the database or last saved.
     */
    public Date getLoadedDate() {
        return loadedDate;
    }

    //=================================================identity========================================================/

    @Override
    public int getId() {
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
        return jid;
    }

    public void stripResourceAndSetJID(String jid) {
        String oldAvatarFileKey = getAvatarFileKey();
        this.jid = ProximityXMPPService.strip_resource(jid);
        keepAvatarFileForNewKey(oldAvatarFileKey);
    }

    /**
     * The local part of the JID, e.g. "ann" for "ann@host", or null without a JID.
     */
    public String getJidUsername() {
        return jid == null ? null : jid.split("@")[0];
    }

    public String getPublictoken() {
        return publictoken;
    }

    public void setPublictoken(String publictoken) {
        String oldAvatarFileKey = getAvatarFileKey();
        this.publictoken = publictoken;
        keepAvatarFileForNewKey(oldAvatarFileKey);
    }

    public String getPublicTokenUsername() {
        return publictoken == null ? null : publictoken.split("@")[0];
    }

    public String getPublicTokenOrJidIfNoPublicToken() {
        return publictoken != null ? publictoken : jid;
    }

    @Override
    public String getJidOrPublicTokenIfNoJid() {
        if (jid != null) {
            return jid;
        }
        return publictoken != null ? publictoken : "";
    }

    /**
     * Known only by public token: no JID yet.
     */
    public boolean isPublic() {
        return jid == null;
    }

    /**
     * Compares the local parts with the bot's, so the bot is recognised whatever host the JID
     * carries.
     */
    public boolean isZalleriaBot() {
        String botJidUsername = ChatViewActivity.ZALLERIA_BOT_JID.split("@")[0];
        String botPublicTokenUsername = ChatViewActivity.ZALLERIA_BOT_PUBLIC_TOKEN.split("@")[0];
        return botJidUsername.equals(getJidUsername()) || botPublicTokenUsername.equals(getPublicTokenUsername());
    }

    @Override
    public boolean isStubContact() {
        return false;
    }

    //=================================================kind========================================================/

    public boolean isSoloChat() {
        return type == TYPE_SOLO;
    }

    public boolean isGroupChat() {
        return type == TYPE_GROUP;
    }

    public boolean isTeam() {
        return type == TYPE_TEAM;
    }

    public boolean isChannel() {
        return type == TYPE_PUBLIC_CHANNEL || type == TYPE_PRIVATE_CHANNEL || type == TYPE_ANNOUNCEMENTS_CHANNEL;
    }

    /**
     * The public channel named "General" that every team has and that can't be left on its own.
     */
    public boolean isGeneralChannel() {
        return type == TYPE_PUBLIC_CHANNEL && "General".equals(getSubject());
    }

    /**
     * Membership status 5: the user belongs to this group, team or channel.
     */
    public boolean isMemberOf() {
        return contactOrMembershipStatus == 5;
    }

    //=================================================status========================================================/

    /**
     * For a person: 0 none, 2 contact (on the roster), 4 asked the user to connect, 6 removed. For
     * a group, team or channel: 0 not a member, 5 member.
     */
    public int getContactOrMembershipStatus() {
        return contactOrMembershipStatus;
    }

    public void setContactOrMembershipStatus(int status) {
        this.contactOrMembershipStatus = status;
    }

    public boolean isInRoster() {
        return contactOrMembershipStatus == 2;
    }

    /**
     * The presence subscription with this person: 0 none, 2 the user follows them ("to"), 3 they
     * follow the user ("from"), 4 both.
     */
    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatusDirectly(int subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    /**
     * Takes the server's subscription ("none", "to", "from", "both", "remove") and whether the
     * user's messages are pushed to this person; when they are not, the user's messages show as
     * pending. Unknown subscription names leave the subscription as it is. Returns whether
     * anything changed, i.e. whether the contact needs saving.
     */
    public boolean compareContactSubscriptionStatusWithServerAndUpdate(String subscription, boolean push) {
        boolean changed = false;
        int newSubscriptionStatus = subscriptionStatus;
        if (subscription != null) {
            switch (subscription) {
                case "none":
                case "remove":
                    newSubscriptionStatus = 0;
                    break;
                case "to":
                    newSubscriptionStatus = 2;
                    break;
                case "from":
                    newSubscriptionStatus = 3;
                    break;
                case "both":
                    newSubscriptionStatus = 4;
                    break;
                default:
                    break;
            }
        }
        if (newSubscriptionStatus != subscriptionStatus) {
            subscriptionStatus = newSubscriptionStatus;
            changed = true;
        }
        if (showMessagesAsPending == push) {
            showMessagesAsPending = !push;
            changed = true;
        }
        return changed;
    }

    /**
     * Makes the person a contact and queues adding them to the server roster plus a presence
     * subscription request. The caller saves.
     */
    public void setIsContactAndAddToServerRoster() {
        contactOrMembershipStatus = 2;
        if (jid != null) {
            BaseProximityUtils.addXMPPAction(new XMPPActions.AddJidToRosterAction(jid));
            BaseProximityUtils.addXMPPAction(new XMPPActions.SendContactSubscriptionRequestAction(jid));
        }
    }

    public void setShowMessagesAsPending(boolean showMessagesAsPending) {
        this.showMessagesAsPending = showMessagesAsPending;
    }

    /**
     * True while this person has not accepted the user's messages.
     */
    public boolean shouldShowMessagesAsPending() {
        return showMessagesAsPending;
    }

    /**
     * Which way messages have gone in this chat: null, "in", "out" or "both".
     */
    public String getChatHistoryStatus() {
        return chatHistoryStatus;
    }

    public void setChatHistoryStatus(String chatHistoryStatus) {
        this.chatHistoryStatus = chatHistoryStatus;
    }

    public String getLastReadMessageId() {
        return lastReadMessageId;
    }

    public void setLastReadMessageId(String lastReadMessageId) {
        this.lastReadMessageId = lastReadMessageId;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Records how the user is connected to this person: "1" for a shared group, or a team JID for
     * a shared team. Team JIDs win over "1" and collect, newest first ("t2,t1"). Null changes
     * nothing. Returns whether the status changed.
     */
    public boolean updateConnectionStatusIfNeeded(String newConnectionStatus) {
        if (newConnectionStatus == null || newConnectionStatus.equals(connectionStatus)) {
            return false;
        }
        String oldConnectionStatus = connectionStatus;
        if (oldConnectionStatus == null || "0".equals(oldConnectionStatus)) {
            connectionStatus = newConnectionStatus;
        } else if ("0".equals(newConnectionStatus) || "1".equals(newConnectionStatus)) {
            // a group connection or none does not replace what is already known
            return false;
        } else if ("1".equals(oldConnectionStatus)) {
            connectionStatus = newConnectionStatus;
        } else {
            List<String> teamJids = Arrays.asList(oldConnectionStatus.split(","));
            if (teamJids.contains(newConnectionStatus)) {
                return false;
            }
            connectionStatus = newConnectionStatus + "," + oldConnectionStatus;
        }
        return true;
    }

    public boolean addedToLocalAddressBook() {
        return addedToLocalAddressBook;
    }

    public void setAddedToLocalAddressBook() {
        addedToLocalAddressBook = true;
    }

    //=================================================phone========================================================/

    /**
     * A person reached by SMS through the server rather than through the app.
     */
    @Override
    public boolean isPhoneUser() {
        return isPhoneUser;
    }

    public void setIsPhoneUser(boolean isPhoneUser) {
        this.isPhoneUser = isPhoneUser;
    }

    /**
     * Formatted as "<country code>.<number>", e.g. "1.5551234567".
     */
    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public void setPhoneNumber(String contactNumber) {
        this.phoneNumber = contactNumber;
    }

    public boolean hasPhoneNumber() {
        return !TextUtils.isEmpty(phoneNumber);
    }

    /**
     * A phone user outside country code 1, where the SMS route is not offered.
     */
    @Override
    public boolean isNonSMSSupportedPhoneUser() {
        return isPhoneUser && !(phoneNumber == null || phoneNumber.startsWith("1."));
    }

    @Override
    public boolean isPhoneUserWithoutVCard() {
        return isPhoneUser && vcardString == null;
    }

    /**
     * The number formatted for the country in its "<country code>." prefix, or null.
     */
    @Override
    public String getPrettyFormattedPhoneNumber() {
        String prettyFormattedPhoneNumber = null;
        if (phoneNumber != null) {
            int indexOfCountryCodeDelimiter = phoneNumber.indexOf('.');
            if (indexOfCountryCodeDelimiter != -1) {
                try {
                    String countryCode = phoneNumber.substring(0, indexOfCountryCodeDelimiter);
                    String countryIso = AndroidUtil.phoneNumberUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        prettyFormattedPhoneNumber = PhoneNumberUtils.formatNumber("+" + phoneNumber, countryIso);
                    } else {
                        prettyFormattedPhoneNumber = PhoneNumberUtils.formatNumber("+" + phoneNumber);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return prettyFormattedPhoneNumber;
    }

    //=================================================names========================================================/

    /**
     * A person's name in the user's address book; for a group, team or channel its subject.
     */
    @Override
    public String getCachedAddressBookName() {
        return cachedAddressBookNameOrSubject;
    }

    @Override
    public void setCachedAddressBookName(String name) {
        cachedAddressBookNameOrSubject = name;
    }

    public String getSubject() {
        return cachedAddressBookNameOrSubject;
    }

    public void setSubject(String subject) {
        cachedAddressBookNameOrSubject = subject;
    }

    /**
     * A channel's name is its subject.
     */
    public String getChannelName() {
        return getSubject();
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * A person: the address book name, else the vCard name, else the username, else the phone
     * number, else "Someone". A group, team or channel: its subject, else "Group".
     */
    @Override
    public String getDisplayableName() {
        if (!isSoloChat()) {
            return TextUtils.isEmpty(cachedAddressBookNameOrSubject) ? "Group" : cachedAddressBookNameOrSubject;
        }
        String name = cachedAddressBookNameOrSubject;
        if (TextUtils.isEmpty(name)) {
            name = getVCardFullName();
        }
        if (TextUtils.isEmpty(name)) {
            name = username;
        }
        if (TextUtils.isEmpty(name)) {
            name = getPrettyFormattedPhoneNumber();
        }
        if (TextUtils.isEmpty(name)) {
            name = "Someone";
        }
        return name;
    }

    /**
     * The first word of the address book name, else the vCard's first name; null before either is
     * known. For a group, team or channel, its subject.
     */
    @Override
    public String getFirstNameOrNull() {
        if (!isSoloChat()) {
            return cachedAddressBookNameOrSubject;
        }
        if (!TextUtils.isEmpty(cachedAddressBookNameOrSubject)) {
            return cachedAddressBookNameOrSubject.split(" ", 2)[0];
        }
        VCard vcard = getParsedVCard();
        if (vcard != null && !TextUtils.isEmpty(vcard.getFirstName())) {
            return vcard.getFirstName();
        }
        return null;
    }

    @Override
    public String getFirstName() {
        if (!isSoloChat()) {
            return getDisplayableName();
        }
        String name = getFirstNameOrNull();
        if (TextUtils.isEmpty(name)) {
            name = username;
        }
        if (TextUtils.isEmpty(name)) {
            name = getDisplayableName();
        }
        return name;
    }

    /**
     * What follows the first word of the address book name, else the vCard's last name.
     */
    @Override
    public String getLastNameOrNull() {
        if (!isSoloChat()) {
            return null;
        }
        if (!TextUtils.isEmpty(cachedAddressBookNameOrSubject)) {
            String[] firstAndLastName = cachedAddressBookNameOrSubject.split(" ", 2);
            return firstAndLastName.length == 2 ? firstAndLastName[1] : null;
        }
        VCard vcard = getParsedVCard();
        if (vcard != null && !TextUtils.isEmpty(vcard.getLastName())) {
            return vcard.getLastName();
        }
        return null;
    }

    @Override
    public String getLastName() {
        String name = getLastNameOrNull();
        return name == null ? "" : name;
    }

    /**
     * "first last" from the vCard, or whichever of the two it has; null without a vCard name.
     */
    @Override
    public String getVCardFullName() {
        return getFullNameFromVCard();
    }

    public String getFullNameFromVCard() {
        VCard vcard = getParsedVCard();
        return vcard == null ? null : ChatHistoryRow.getVCardName(vcard);
    }

    //=================================================vCard and saved info========================================================/

    /**
     * A person's vCard XML, or a group's, team's or channel's saved info as JSON; null when there
     * is nothing.
     */
    public String getVcardOrInfoAsString() {
        if (isSoloChat()) {
            return vcardString;
        }
        JSONObject info = new JSONObject();
        try {
            if (color != null) info.put(INFO_KEY_COLOR, color);
            if (description != null) info.put(INFO_KEY_DESCRIPTION, description);
            if (teamNameForChannel != null) info.put(INFO_KEY_TEAM_NAME, teamNameForChannel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.length() == 0 ? null : info.toString();
    }

    /**
     * Reads a group's, team's or channel's saved info. Text that is not JSON is ignored.
     */
    public void setSavedInfo(String info) {
        if (info == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(info);
            color = json.optString(INFO_KEY_COLOR, null);
            description = json.optString(INFO_KEY_DESCRIPTION, null);
            teamNameForChannel = json.optString(INFO_KEY_TEAM_NAME, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With updateAvatar, another person's avatar moves out of the vCard into the avatar file
     * (UserAvatarsFSCache) and the avatar caches are dropped, so the new avatar shows. The vCard
     * passed in is changed by that.
     */
    public void setVcard(VCard vcard, boolean updateAvatar) {
        if (vcard == null) {
            vcardString = null;
            parsedVCard = null;
            vcardParsed = true;
            if (updateAvatar) {
                clearAvatarCache();
            }
            return;
        }
        if (updateAvatar) {
            if (getAvatarFileKey() != null) {
                UserAvatarsFSCache.updateVCardToSmallerVersionIfNeeded(this, vcard);
            }
            clearAvatarCache();
        }
        parsedVCard = vcard;
        vcardParsed = true;
        vcardString = vcard.toString();
    }

    /**
     * As setVcard, from the vCard's XML. It is parsed only when needed.
     */
    public void setVcardWithVcardString(String vcard, boolean updateAvatar) {
        if (updateAvatar) {
            if (vcard != null && getAvatarFileKey() != null) {
                vcard = UserAvatarsFSCache.convertVCardToSmallerVersionIfNeeded(this, vcard);
            }
            clearAvatarCache();
        }
        vcardString = vcard;
        parsedVCard = null;
        vcardParsed = false;
    }

    /**
     * The vCard, parsed once and kept; null without one or when it does not parse. Changes made to
     * it are stored only through setVcard.
     */
    public VCard getParsedVCard() {
        if (!vcardParsed) {
            vcardParsed = true;
            parsedVCard = null;
            if (vcardString != null) {
                try {
                    parsedVCard = VCardProvider.createVCardFromXML(vcardString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return parsedVCard;
    }

    /**
     * Token of the full size image of the avatar on the image server.
     */
    public String getProfileAvatarToken() {
        VCard vcard = getParsedVCard();
        return vcard == null ? null : vcard.getField("PROFILEAVATAR");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * A team's colour, which its channels copy, as "#RRGGBB"; null when none was set.
     */
    public String getColor() {
        return color;
    }

    /**
     * Returns whether the colour changed, so callers know to redraw the group avatar.
     */
    public boolean setColor(String color) {
        boolean changed = color == null ? this.color != null : !color.equals(this.color);
        this.color = color;
        return changed;
    }

    /**
     * The colour as an int; without a usable colour, the app's team colour.
     */
    public int getResolvedColor(Resources resources) {
        if (color != null) {
            try {
                return Color.parseColor(color);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return resources.getColor(R.color.super_group_color);
    }

    public String getTeamNameForChannel() {
        return teamNameForChannel;
    }

    public void setTeamNameForChannel(String teamNameForChannel) {
        this.teamNameForChannel = teamNameForChannel;
    }

    /**
     * "https://<deep link host>/<group code>", the code being the room's local part. A team is
     * joined through its General channel, so with a ContactsStateManager a team's link is that
     * channel's.
     */
    public String getGroupInviteUrl(ContactsStateManager contactsStateManager) {
        String groupCode = getJidUsername();
        if (isTeam() && contactsStateManager != null) {
            for (ContactObj channel : contactsStateManager.loadChannels(this)) {
                if (channel.isGeneralChannel()) {
                    groupCode = channel.getJidUsername();
                    break;
                }
            }
        }
        return "https://" + CommonUtils.DEEP_LINK_HOST + "/" + groupCode;
    }

    //=================================================roster========================================================/

    public int getGroupRosterCount() {
        return groupRoster.size();
    }

    /**
     * A copy of the member JIDs.
     */
    public HashSet<String> getGroupRosterShallowClone() {
        return new HashSet<String>(groupRoster);
    }

    public void updateGroupRoster(Set<String> roster) {
        groupRoster = roster == null ? new HashSet<String>() : new HashSet<String>(roster);
    }

    /**
     * Returns whether the JID was added.
     */
    public boolean addToGroupRosterIfNotAlready(String memberJid) {
        return memberJid != null && groupRoster.add(memberJid);
    }

    /**
     * Returns whether the JID was there to remove.
     */
    public boolean removeFromGroupRosterIfNotAlready(String memberJid) {
        return memberJid != null && groupRoster.remove(memberJid);
    }

    //=================================================chat list========================================================/

    public boolean hasChat() {
        return has_chat == 1;
    }

    public boolean isChatHidden() {
        return has_chat == -1;
    }

    /**
     * Shows the chat in the chat list, unless it is hidden.
     */
    public void setHasChatAndCacheChat() {
        if (!isChatHidden()) {
            has_chat = 1;
            ChatListFragment.updateChatContact(this);
        }
    }

    /**
     * Takes the chat out of the chat list; a hidden chat stays hidden. With clearChat the last
     * message and the unread state go as well.
     */
    public void setHasNoChatAndRemoveCachedChat(boolean clearChat) {
        if (!isChatHidden()) {
            has_chat = 0;
        }
        if (clearChat) {
            last_message = null;
            unread_count = 0;
            unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = null;
        }
        ChatListFragment.removeCachedChat(this);
    }

    public void setChatAndCachedChatToRead() {
        unread_count = 0;
        unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = null;
        if (isTeam()) {
            GroupsAndFriendsFragment.updateUnreadCountForCachedTeam(this);
        } else if (hasChat()) {
            ChatListFragment.updateChatContact(this);
        }
    }

    public int getUnreadCount() {
        return unread_count;
    }

    public void setUnreadCount(int unreadCount) {
        this.unread_count = unreadCount;
    }

    public String getLastMessage() {
        return last_message;
    }

    /**
     * Takes row as the chat's newest message, when it is not older than the current one: its text
     * (prefixed with the sender's nick outside one-to-one chats) or, for a reaction, a line
     * describing it. With incrementUnread the unread state grows: a message adds to the count
     * (noting who mentioned the user), a reaction adds a dot badge while nothing else is unread,
     * and a channel passes its badge on to its team. With showChat the chat shows in the chat
     * list. The caller saves.
     */
    public void updateLastMessage(ContactsStateManager contactsStateManager, ChatHistoryRow row,
                                  boolean incrementUnread, boolean showChat) {
        ReactionEventObj reaction = TextUtils.isEmpty(row.messagebody) ? row.reactionEventObj : null;

        if (row.timestamp >= last_message_timestamp) {
            if (reaction != null) {
                last_message = constructReactionLastMessage(contactsStateManager, reaction);
            } else {
                last_message = !isSoloChat() && row.groupnick != null ? row.groupnick + ": " + row.messagebody : row.messagebody;
            }
            last_message_timestamp = row.timestamp;
        }

        if (incrementUnread) {
            Context ctx = contactsStateManager == null ? null : contactsStateManager.getContext();
            String dotBadgeChatId = isChannel() ? jid : getPublicTokenOrJidIfNoPublicToken();
            if (reaction != null) {
                if (unread_count == 0 && reaction.getId() != ReactionEvent.REACTION_NO_CHANGE) {
                    String reactionId = Long.toString(reaction.getId());
                    unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids =
                            unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids == null ? reactionId
                                    : unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids + "," + reactionId;
                    if (ctx != null && dotBadgeChatId != null) {
                        ProximityPreferenceUtils.addNewDotBadgeChatId(ctx, dotBadgeChatId);
                    }
                }
            } else {
                boolean wasUnread = unread_count > 0;
                boolean wasNumberBadgedChannel = isChannel() && wasUnread && unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null;
                if (!wasUnread && unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null) {
                    // the unread reactions' dot gives way to the count
                    unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = null;
                    if (ctx != null && dotBadgeChatId != null) {
                        ProximityPreferenceUtils.removeNewDotBadgeChatId(ctx, dotBadgeChatId);
                    }
                }
                unread_count++;
                if ("mentioned".equals(row.needsSpecialProcessing)) {
                    String mentionerName = contactsStateManager == null ? row.groupnick : row.getGroupNick(contactsStateManager);
                    unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = mentionerName == null ? "Someone" : mentionerName;
                }
                if (isChannel() && contactsStateManager != null) {
                    boolean isNumberBadgedChannel = unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids != null;
                    passChannelBadgeToTeam(contactsStateManager, wasUnread, wasNumberBadgedChannel, isNumberBadgedChannel);
                }
            }
        }

        if (showChat) {
            setHasChatAndCacheChat();
        } else if (hasChat()) {
            ChatListFragment.updateChatContact(this);
        }
    }

    /**
     * A channel that just got a number badge adds one to its team's count; one that just got
     * unread messages without it adds its JID to the team's dot list (and, while hidden, gives
     * the team a new dot badge).
     */
    private void passChannelBadgeToTeam(ContactsStateManager contactsStateManager, boolean wasUnread,
                                        boolean wasNumberBadged, boolean isNumberBadged) {
        if (teamIDs == null || jid == null) {
            return;
        }
        ContactObj team = contactsStateManager.getContactByJIDOrPublicToken(teamIDs);
        if (team == null) {
            return;
        }
        String teamDotBadgeChatJids = team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids;
        boolean teamChanged = false;
        if (isNumberBadged && !wasNumberBadged) {
            team.unread_count++;
            if (teamDotBadgeChatJids != null && teamDotBadgeChatJids.contains(jid)) {
                String remaining = AndroidUtil.removeStringFromDelineatedString(teamDotBadgeChatJids, jid, ",");
                team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = TextUtils.isEmpty(remaining) ? null : remaining;
            }
            teamChanged = true;
        } else if (!isNumberBadged && !wasUnread) {
            if (teamDotBadgeChatJids == null) {
                team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = jid;
                teamChanged = true;
            } else if (!teamDotBadgeChatJids.contains(jid)) {
                team.unreadMentionNameOrReactionsIdsOrTeamDotBadgeChatJids = teamDotBadgeChatJids + "," + jid;
                teamChanged = true;
            }
            if (isChatHidden() && contactsStateManager.getContext() != null) {
                ProximityPreferenceUtils.addNewDotBadgeTeamId(contactsStateManager.getContext(), team.getJid());
            }
        }
        if (teamChanged) {
            contactsStateManager.save(team);
            GroupsAndFriendsFragment.updateUnreadCountForCachedTeam(team);
        }
    }

    /**
     * The chat list line for a reaction, e.g. "Ann reacted with <emoji> to your message".
     */
    public static String constructReactionLastMessage(ContactsStateManager contactsStateManager, ReactionEventObj reaction) {
        String reactorName;
        if (isMyId(reaction.getFromID())) {
            reactorName = "You";
        } else {
            ContactObj reactor = contactsStateManager == null || reaction.getFromID() == null ? null
                    : contactsStateManager.getContactByJIDOrPublicToken(reaction.getFromID());
            reactorName = reactor == null ? "Someone" : reactor.getFirstName();
        }

        String reactedTo;
        if (isMyId(reaction.getReacteeID())) {
            reactedTo = "your message";
        } else {
            ContactObj reactee = contactsStateManager == null || reaction.getReacteeID() == null ? null
                    : contactsStateManager.getContactByJIDOrPublicToken(reaction.getReacteeID());
            reactedTo = reactee == null ? "a message" : reactee.getFirstName() + "'s message";
        }
        return reactorName + " reacted with " + reaction.getReaction() + " to " + reactedTo;
    }

    private static boolean isMyId(String jidOrPublicToken) {
        if (jidOrPublicToken == null) {
            return false;
        }
        String bare = ProximityXMPPService.strip_resource(jidOrPublicToken);
        return bare.equals(MyInfo.getMyJID()) || bare.equals(MyInfo.getMyPublicToken());
    }

    /**
     * Notes a magic word message (e.g. "zoo", "rock") to act on when the chat opens. Only the
     * newest "rock" challenge is kept: returns the id of the challenge pushed out, which is the
     * new one itself when it is older than the kept one, or null when none was.
     */
    public String addSpecialMsg(String msgType, String xmppId, long timestamp) {
        String displacedId = null;
        try {
            JSONArray idsAndTimestamps = pendingSpecialMsgIdsAndTimestampsMap.optJSONArray(msgType);
            if (idsAndTimestamps == null) {
                idsAndTimestamps = new JSONArray();
            }
            if (SPECIAL_MSG_ROCK.equals(msgType) && idsAndTimestamps.length() > 0) {
                JSONObject kept = idsAndTimestamps.getJSONObject(idsAndTimestamps.length() - 1);
                if (xmppId != null && xmppId.equals(kept.optString(SPECIAL_MSG_ID, null))) {
                    // already the kept challenge
                    return null;
                }
                if (kept.optLong(SPECIAL_MSG_TIMESTAMP) > timestamp) {
                    return xmppId;
                }
                displacedId = kept.optString(SPECIAL_MSG_ID, null);
                idsAndTimestamps = new JSONArray();
            }
            JSONObject idAndTimestamp = new JSONObject();
            idAndTimestamp.put(SPECIAL_MSG_ID, xmppId);
            idAndTimestamp.put(SPECIAL_MSG_TIMESTAMP, timestamp);
            idsAndTimestamps.put(idAndTimestamp);
            pendingSpecialMsgIdsAndTimestampsMap.put(msgType, idsAndTimestamps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return displacedId;
    }

    /**
     * Forgets one pending message of the type, or with a null id every message of the type.
     */
    public void removeSpecialMsgOrMsgType(String msgType, String xmppId) {
        if (xmppId == null) {
            pendingSpecialMsgIdsAndTimestampsMap.remove(msgType);
            return;
        }
        JSONArray idsAndTimestamps = pendingSpecialMsgIdsAndTimestampsMap.optJSONArray(msgType);
        if (idsAndTimestamps == null) {
            return;
        }
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < idsAndTimestamps.length(); i++) {
            JSONObject idAndTimestamp = idsAndTimestamps.optJSONObject(i);
            if (idAndTimestamp != null && !xmppId.equals(idAndTimestamp.optString(SPECIAL_MSG_ID, null))) {
                remaining.put(idAndTimestamp);
            }
        }
        try {
            if (remaining.length() == 0) {
                pendingSpecialMsgIdsAndTimestampsMap.remove(msgType);
            } else {
                pendingSpecialMsgIdsAndTimestampsMap.put(msgType, remaining);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //=================================================nearby========================================================/

    /**
     * Seen nearby just now, broadcasting tempToken.
     */
    public void seenNowWithToken(String tempToken) {
        last_seen_time = new Date();
        if (tempToken != null) {
            lastSeenTempToken = tempToken;
        }
    }

    public String getLastSeenTempToken() {
        return lastSeenTempToken;
    }

    public void setLastSeenTempToken(String lastSeenTempToken) {
        this.lastSeenTempToken = lastSeenTempToken;
    }

    /**
     * The last seen temp token while the sighting is recent, else null.
     */
    public String getLastSeenTempTokenWithExpiry() {
        if (lastSeenTempToken == null || last_seen_time == null) {
            return null;
        }
        long age = System.currentTimeMillis() - last_seen_time.getTime();
        return age <= LAST_SEEN_TEMP_TOKEN_EXPIRY_MILLIS ? lastSeenTempToken : null;
    }

    public Date getLastSeenTime() {
        return last_seen_time;
    }

    /**
     * The estimated distance of the device seen under the last temp token while it is nearby;
     * Float.MAX_VALUE otherwise, as StubContactObj reports.
     */
    @Override
    public float getDistanceInMeters() {
        if (lastSeenTempToken != null) {
            NearbyDevice device = NearbyStateManager.getDevices().get(lastSeenTempToken);
            if (device != null) {
                return (float) device.getEstimatedDistanceM();
            }
        }
        return Float.MAX_VALUE;
    }

    public float getDistanceInMiles() {
        return LocationUtils.metersToMiles(getDistanceInMeters());
    }

    //=================================================avatars========================================================/

    /**
     * Where another person's avatar is kept once taken out of their vCard: a file named after the
     * JID (or, before there is one, the public token) in the app's cache directory, which Android
     * also hands out as java.io.tmpdir.
     */
    public String getAvatarPath() {
        String key = getAvatarFileKey();
        return getAvatarFile(key == null ? "contact-" + id : key).getAbsolutePath();
    }

    /**
     * Null while the contact has neither a JID nor a public token.
     */
    private String getAvatarFileKey() {
        String key = getJidOrPublicTokenIfNoJid();
        return key.length() == 0 ? null : key;
    }

    private static File getAvatarFile(String key) {
        File folder = new File(System.getProperty("java.io.tmpdir"), AVATARS_FOLDER_NAME);
        folder.mkdirs();
        return new File(folder, key.replaceAll("[^A-Za-z0-9._@-]", "_"));
    }

    /**
     * A person known by public token who then gets a JID keeps the avatar file made meanwhile.
     */
    private void keepAvatarFileForNewKey(String oldKey) {
        String newKey = getAvatarFileKey();
        if (!isSoloChat() || oldKey == null || newKey == null || newKey.equals(oldKey)) {
            return;
        }
        File oldFile = getAvatarFile(oldKey);
        File newFile = getAvatarFile(newKey);
        if (oldFile.exists() && !newFile.exists() && !oldFile.renameTo(newFile)) {
            Log.w(TAG, "Could not keep the avatar file " + oldFile);
        }
    }

    /**
     * Avatar bytes from the old avatar_data column. They also go to the avatar file when that has
     * none yet, so rewriting the row, which clears the column, keeps the avatar.
     */
    @Override
    public void setAvatar(byte[] b) {
        if (b == null || b.length == 0) {
            return;
        }
        avatarData = b;
        if (getAvatarFileKey() != null && !isMe() && !new File(getAvatarPath()).exists()) {
            AndroidUtil.saveDataToFile(b, getAvatarPath());
        }
    }

    /**
     * A person's avatar as stored: in the vCard (the user's own), in the avatar file (anyone
     * else) or from the old column. Null when there is none; always null for a group, team or
     * channel, which get their avatar from GroupAvatarHelper.
     */
    public byte[] getAvatarAsBytes() {
        if (!isSoloChat()) {
            return null;
        }
        byte[] bytes = null;
        VCard vcard = getParsedVCard();
        if (vcard != null) {
            bytes = vcard.getAvatar();
        }
        if (bytes == null || bytes.length == 0) {
            bytes = UserAvatarsFSCache.loadFSCacheIfExists(this);
        }
        if (bytes == null || bytes.length == 0) {
            bytes = avatarData;
        }
        return bytes == null || bytes.length == 0 ? null : bytes;
    }

    /**
     * Read once and kept until clearAvatarCache.
     */
    public byte[] getCachedSmallAvatarBytes() {
        if (cachedSmallAvatarBytes == null && !knownHasNoAvatar) {
            cachedSmallAvatarBytes = getAvatarAsBytes();
            knownHasNoAvatar = cachedSmallAvatarBytes == null;
        }
        return cachedSmallAvatarBytes;
    }

    /**
     * The avatar decoded to chat size, or null without one.
     */
    @Override
    public Bitmap getCachedSmallAvatar() {
        if (cachedSmallAvatar == null) {
            byte[] bytes = getCachedSmallAvatarBytes();
            if (bytes != null) {
                cachedSmallAvatar = ImageUtils.decodeByteArrayToChatSize(bytes);
            }
        }
        return cachedSmallAvatar;
    }

    /**
     * True once a look for the avatar found none; false while it has not been looked for.
     */
    public boolean knownHasNoAvatar() {
        return knownHasNoAvatar;
    }

    public void clearAvatarCache() {
        cachedSmallAvatar = null;
        cachedSmallAvatarBytes = null;
        knownHasNoAvatar = false;
    }

    /**
     * The avatar at its stored size, or null.
     */
    public Bitmap getFullAvatar() {
        byte[] bytes = getAvatarAsBytes();
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The middle square of the avatar, or null.
     */
    public Bitmap getSquareAvatar() {
        Bitmap full = getFullAvatar();
        if (full == null || full.getWidth() == full.getHeight()) {
            return full;
        }
        int size = Math.min(full.getWidth(), full.getHeight());
        return Bitmap.createBitmap(full, (full.getWidth() - size) / 2, (full.getHeight() - size) / 2, size, size);
    }

    @Override
    public Bitmap getPlaceholderAvatar(Context ctx) {
        return getPlaceholderAvatar(ctx, getAvatarSize(ctx));
    }

    public Bitmap getMediumPlaceholderAvatar(Context ctx) {
        return getPlaceholderAvatar(ctx, getAvatarSize(ctx) * 2);
    }

    public Bitmap getBigPlaceholderAvatar(Context ctx) {
        return getPlaceholderAvatar(ctx, getAvatarSize(ctx) * 4);
    }

    private static int getAvatarSize(Context ctx) {
        if (avatarSize == 0) {
            avatarSize = (int) ctx.getResources().getDimension(R.dimen.avatar_size);
        }
        return avatarSize;
    }

    /**
     * Initials on a colour picked from the JID (or public token), like StubContactObj's: the same
     * contact always gets the same colours.
     */
    @Override
    public Bitmap getPlaceholderAvatar(Context ctx, int size) {
        String letters = "";
        String firstName = isSoloChat() ? getFirstNameOrNull() : getDisplayableName();
        if (!TextUtils.isEmpty(firstName)) {
            letters += firstName.substring(0, 1).toUpperCase();
        }
        String lastName = getLastNameOrNull();
        if (!TextUtils.isEmpty(lastName)) {
            letters += lastName.substring(0, 1).toUpperCase();
        }
        if (letters.isEmpty() && isSoloChat()) {
            String name = getDisplayableName();
            if (!TextUtils.isEmpty(name)) {
                letters = name.substring(0, 1).toUpperCase();
            }
        }

        int idHash = Math.abs(getJidOrPublicTokenIfNoJid().hashCode());
        if (avatarsColorArray == null) {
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

    //=================================================profile photos========================================================/

    /**
     * The profile photos from the vCard as (full image, thumbnail) tokens, newest first. On the
     * user's own contact a photo uploaded from this device is given as its local file instead, so
     * it shows without a download.
     */
    public List<Pair<String, String>> getLocalProfilePhotos() {
        List<Pair<String, String>> photos = new ArrayList<Pair<String, String>>();
        VCard vcard = getParsedVCard();
        if (vcard == null || vcard.getProfilePhotos() == null) {
            return photos;
        }
        JSONObject localPhotos = isMe() ? getMyLocalProfilePhotosMapping() : null;
        for (Pair<String, String> photo : vcard.getProfilePhotos()) {
            String localUri = localPhotos == null || photo.first == null ? null : localPhotos.optString(photo.first, null);
            if (localUri != null && isLocalFilePresent(localUri)) {
                photos.add(new Pair<String, String>(localUri, localUri));
            } else {
                photos.add(photo);
            }
        }
        return photos;
    }

    /**
     * Puts a just uploaded photo first in the vCard's photos and remembers the local image it came
     * from. The caller saves and uploads the vCard.
     */
    public void addLocalProfilePhoto(Context ctx, String fullToken, String thumbToken, Uri imageUri) {
        VCard vcard = getParsedVCard();
        if (vcard == null || vcard.getProfilePhotos() == null) {
            return;
        }
        vcard.getProfilePhotos().add(0, new Pair<String, String>(fullToken, thumbToken));
        if (imageUri != null && fullToken != null) {
            JSONObject localPhotos = getMyLocalProfilePhotosMapping();
            try {
                localPhotos.put(fullToken, toLocalUriString(imageUri));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            MyInfo.setMyLocalProfilePhotosMapping(ctx, localPhotos.toString());
        }
        setVcard(vcard, false);
    }

    /**
     * Removes the photo at position, counted as getLocalProfilePhotos lists them.
     */
    public void removeProfilePhoto(Context ctx, int position) {
        VCard vcard = getParsedVCard();
        if (vcard == null || vcard.getProfilePhotos() == null
                || position < 0 || position >= vcard.getProfilePhotos().size()) {
            return;
        }
        Pair<String, String> removed = vcard.getProfilePhotos().remove(position);
        JSONObject localPhotos = getMyLocalProfilePhotosMapping();
        if (removed.first != null && localPhotos.has(removed.first)) {
            localPhotos.remove(removed.first);
            MyInfo.setMyLocalProfilePhotosMapping(ctx, localPhotos.toString());
        }
        setVcard(vcard, false);
    }

    /**
     * Reorders the vCard's photos as given. Entries may be the local files getLocalProfilePhotos
     * substituted; they are put back as their tokens.
     */
    public void updateProfilePhotoOrder(List<Pair<String, String>> newProfileOrder) {
        VCard vcard = getParsedVCard();
        if (vcard == null || vcard.getProfilePhotos() == null || newProfileOrder == null) {
            return;
        }
        List<Pair<String, String>> storedPhotos = vcard.getProfilePhotos();
        List<Pair<String, String>> shownPhotos = getLocalProfilePhotos();
        HashMap<String, Pair<String, String>> storedByShown = new HashMap<String, Pair<String, String>>();
        for (int i = 0; i < shownPhotos.size() && i < storedPhotos.size(); i++) {
            storedByShown.put(shownPhotos.get(i).first, storedPhotos.get(i));
        }
        List<Pair<String, String>> reordered = new ArrayList<Pair<String, String>>(newProfileOrder.size());
        for (Pair<String, String> photo : newProfileOrder) {
            Pair<String, String> stored = storedByShown.get(photo.first);
            reordered.add(stored != null ? stored : photo);
        }
        storedPhotos.clear();
        storedPhotos.addAll(reordered);
        setVcard(vcard, false);
    }

    private boolean isMe() {
        return jid != null && jid.equals(MyInfo.getMyJID());
    }

    /**
     * Full image token to the local image it was uploaded from, as JSON.
     */
    private static JSONObject getMyLocalProfilePhotosMapping() {
        String mapping = MyInfo.getMyLocalProfilePhotosMapping();
        if (mapping != null) {
            try {
                return new JSONObject(mapping);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    /**
     * A Uri without a scheme is a file path, and is given as a file Uri.
     */
    private static String toLocalUriString(Uri imageUri) {
        if (imageUri.getScheme() == null && imageUri.getPath() != null) {
            return Uri.fromFile(new File(imageUri.getPath())).toString();
        }
        return imageUri.toString();
    }

    private static boolean isLocalFilePresent(String localUri) {
        Uri uri = Uri.parse(localUri);
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).exists();
        }
        return true;
    }

    //=================================================object========================================================/

    @Override
    public String toString() {
        return getDisplayableName();
    }

    /**
     * Two objects are the same contact when they are copies of the same row. Objects not stored
     * yet are equal only to themselves.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        return id > 0 && id == ((ContactObj) o).id;
    }

    @Override
    public int hashCode() {
        return (int) id;
    }
}
