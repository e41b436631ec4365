/*
 * Represents one chat message for display and storage. A row is either built empty and filled
 * field by field, or built from a Smack Message whose packet extensions are parsed into location,
 * image, voice, video, contact card, reaction, mention, delivery and badge fields. Media bytes
 * found in the message are written to files named after the row's xmppid inside a static cache
 * directory, so setCacheDir must run before any constructor or method that reaches getImagePath or
 * getVoicePath; otherwise a RuntimeException is thrown. populateBundle copies a parsed row into an
 * Android Bundle and reads the voice file back from disk, while the is/has predicates derive the
 * content kind from which fields are set.
 */
package com.zalleria.dal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.rockerhieu.emojicon.EmojiconHandler;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.UserAvatarsFSCache;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.AudioUtil;
import com.zalleria.utils.ImageUtils;
import com.zalleria.xmpp.Dao;
import com.zalleria.xmpp.ProximityXMPPService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.util.XmppDateTime;

/**
 * Most fields are public and filled either by the Message constructor or directly by callers using
 * the default constructor; media-kind predicates read these fields rather than a stored type.
 */
public class ChatHistoryRow {
    public static final String BOT_INVITE_ACTION = "botinvite";
    public static final String VERIFY_ACTION = "verify";
    public static final String VERIFIED_ACTION = "verified";
    public static final String GROUP_LINK_ACTION = "grouplink";

    /**
     * Values stored in deliverystatus. The Message constructor starts at 1 for group chats and 2
     * for one-to-one chats, then may replace that with 5 or 6 from seen extensions and with 3 for
     * system-chat messages or the wave subtype.
     */
    public static final int DELIVERY_STATUS_SENDING_NON_PERMANENT_PACKET = -1;
    public static final int DELIVERY_STATUS_SENDING = 0;
    public static final int DELIVERY_STATUS_SERVER_RECEIVED = 1;
    public static final int DELIVERY_STATUS_CLIENT_RECEIVED = 2;
    public static final int DELIVERY_STATUS_RECEIVED_SYSTEM_MSG = 3;
    public static final int DELIVERY_STATUS_ERROR = 4;
    public static final int DELIVERY_STATUS_CLIENT_OPEN_DISAPPEARING_MSG_RECEIVED = 5;
    public static final int DELIVERY_STATUS_SEEN_TARGET = 6;
    public static final int DELIVERY_STATUS_READ = 7;

    /**
     * XML of the whole incoming message, captured by the Message constructor before any parsing.
     */
    public String rawXML;
    public String messagebody;
    private String subject;
    public String fulljidwithresource;
    /**
     * Base name for this row's cached image, preview and voice files, through fileBaseIn.
     */
    public String xmppid = "";
    public String contactjid;
    /**
     * In one-to-one chats this is the public token passed in, or the bare contact JID when none is
     * given; in groups it identifies the sender while contactjid stays the group JID.
     */
    public String senderId;
    public String publictoken;
    public String temptoken;
    public String groupnick;
    public long timestamp;
    public boolean isoutgoing = false;
    public int deliverystatus;
    public long receivedTimestamp;
    public View rowView;
    public String deliverystatusmsgid;
    public String contactcard;
    public String contactcardjid;
    public double latitude;
    public double longitude;
    public JSONObject locationInfo;
    public int imgHeight;
    public int imgWidth;
    public byte[] imgLowRes;
    public String fullImgURL;
    public String fullImgLocalUri;
    public byte[] img;
    private VCard contactCardVCard;
    public long readTimestamp=0;
    public boolean isdisappearing=false;
    public int explodingtime=0;
    /**
     * Only values above zero make isInDisappearingProcess true, so the default of -1 means no
     * countdown is running.
     */
    public int disappearingCounter=-1;
    public String explodingbody;
    public boolean isvoice=false;
    public float voiceDuration;
    public byte [] voiceData;
    public int msgid;
    public String magicWord=null;
    public JSONObject magicInfo=null;
    /**
     * Rows from the default constructor start at NO; the Message constructor switches this to
     * NOT_CHECKED.
     */
    public int containreaction=CONTAIN_REACTION_NO;
    public ReactionEventObj reactionEventObj=null;
    /**
     * Each entry is the mention's index attribute, a space and the mentioned public token, sorted
     * as plain strings, so "10 x" sorts before "2 y".
     */
    public ArrayList<String> sortedMentions=null;
    public String videoDuration;
    public String videoURL;
    public String readJids;

    private boolean isResent = false;
    public String actionType;
    public String actionValue;

    /**
     * Set only from an active, composing or inactive extension; null when the message carried no
     * chat state.
     */
    public String chatStatus = null;

    public static final String STATUS_COMPOSING = "composing";
    public static final String STATUS_ACTIVE = "active";
    public static final String STATUS_INACTIVE = "inactive";

    //flag for messages that need special processing, e.g. challenges or mentions
    public String needsSpecialProcessing = "";

    //badging state of the message
    public int badgeStatus=BADGE_DEFAULT;
    /**
     * After the Message constructor runs, badgeStatus is always BADGE_YES or BADGE_NO; the number
     * and dot values are never set by the code shown here.
     */
    public static final int BADGE_DEFAULT = 0;
    public static final int BADGE_YES = 1;
    public static final int BADGE_NO = 2;
    public static final int BADGE_SHOULD_NUMBER_BADGE = 3;
    public static final int BADGE_SHOULD_DOT_BADGE = 4;

    public static final int CONTAIN_REACTION_NOT_CHECKED = -1;
    public static final int CONTAIN_REACTION_NO = 0;
    public static final int CONTAIN_REACTION_YES = 1;

    /**
     * Tri-state cache for isContainsEmoji so the message body is scanned at most once.
     */
    public static final int EMOJI_NOT_CHECKED = 0;
    public static final int EMOJI_EXISTS = 1;
    public static final int EMOJI_NOT_EXISTS = 2;
    private int containsEmoji = EMOJI_NOT_CHECKED;

    /**
     * Leaves every field at its default; callers fill fields directly and must set xmppid before
     * saving media, because file names are derived from it.
     */
    public ChatHistoryRow() {
        //default constructor
    }

    /**
     * Shared by all rows; set once through setCacheDir and read by every image, preview and voice
     * path method.
     */
    private static File cacheDir;

    /**
     * Parses the message in one pass: identity and direction first, then each packet extension in
     * arrival order, then the overrides for system messages, badging and subtype. Extensions that
     * write the same field overwrite each other, so the last one in the message wins unless a case
     * checks the current value first.
     */
    public ChatHistoryRow(Message m, String fullJidWithResource, String publicToken, boolean isGroupChat, long timestamp,
                          boolean routedFromServer) {

        this.rawXML = m.toXML().toString();

        this.fulljidwithresource = fullJidWithResource;
        // Keeps the bare JID without its resource, so all rows of a conversation share the same
        // contactjid.
        this.contactjid = ProximityXMPPService.strip_resource(fullJidWithResource);
        this.senderId = publicToken != null ? publicToken : contactjid; // in one-to-one chat, use senderId == contactjid
        // for groups, senderId is always sender's publicToken; contactjid is still the group JID
        if (isGroupChat) {
            this.deliverystatus = DELIVERY_STATUS_SERVER_RECEIVED;
        } else {
            this.publictoken = publicToken;
            this.deliverystatus = DELIVERY_STATUS_CLIENT_RECEIVED;
        }

        // A row is outgoing only when its sender equals our own public token; with a null sender
        // it stays incoming.
        if(senderId != null) {
            this.isoutgoing = senderId.equals(MyInfo.getMyPublicToken());
        }

        this.messagebody = m.getBody();
        this.timestamp = timestamp;
        containreaction=CONTAIN_REACTION_NOT_CHECKED;

        //check for packet extensions
        this.xmppid = m.getPacketID();
        Collection<PacketExtension> subPackets = m.getExtensions();
        for (PacketExtension sub : subPackets) {
            switch (sub.getElementName()) {
                // The contact card needs both the jid child and a VCard sub-packet; isContactCard
                // is false if either is missing.
                case "contactdata":
                    List<PacketExtension> subContactInfo = ((DefaultPacketExtension) sub).getExtensions();
                    for (PacketExtension pack : subContactInfo) {
                        if (pack.getElementName().equals("jid")) {
                            this.contactcardjid = ((DefaultPacketExtension) pack).getCData();
                        }
                    }

                    List<Packet> subPackets2 = ((DefaultPacketExtension) sub).getSubPackets();
                    if (subPackets2.size() > 0) {
                        for (Packet pack : subPackets2) {
                            if (pack instanceof VCard) {
                                this.contactcard = ((VCard) pack).toString();
                            }
                        }
                    }

                    break;

                // A coordinate that fails to parse throws out of the whole loop, so the children
                // after it are skipped and locationInfo is not assigned.
                case "locationdata":
                    JSONObject locationInfo = new JSONObject();
                    try {
                        subContactInfo = ((DefaultPacketExtension) sub).getExtensions();

                        for (PacketExtension pack : subContactInfo) {
                            switch (pack.getElementName()) {
                                case "latitude":
                                    String cData = ((DefaultPacketExtension) pack).getCData();
                                    if (cData != null) {
                                        this.latitude = Double.parseDouble(cData);
                                    }
                                    break;
                                case "longitude":
                                    cData = ((DefaultPacketExtension) pack).getCData();
                                    if (cData != null) {
                                        this.longitude = Double.parseDouble(cData);
                                    }
                                    break;
                                // The map thumbnail is saved as the row's image and sets imgWidth,
                                // so such a row also passes hasImage; getContentType still reports
                                // location first.
                                case "locationthumbdata": {
                                    cData = ((DefaultPacketExtension) pack).getCData();
                                    if (cData != null) {
                                        byte[] locationData = Base64.decode(cData);
                                        saveImageToFile(locationData);
                                    }
                                    break;
                                }
                                case "name":
                                    locationInfo.put("locationName", ((DefaultPacketExtension) pack).getCData());
                                    break;
                                case "address":
                                    locationInfo.put("address", ((DefaultPacketExtension) pack).getCData());
                                    break;
                                case "foursquareID":
                                    locationInfo.put("foursquareID", ((DefaultPacketExtension) pack).getCData());
                                    break;
                                case "foursquareIconPrefix":
                                    locationInfo.put("foursquareIconPrefix", ((DefaultPacketExtension) pack).getCData());
                                    break;
                            }
                        }
                        // An empty JSON object is not kept, so callers can test locationInfo for
                        // null.
                        if (locationInfo.length() != 0) {
                            this.locationInfo = locationInfo;
                        }

                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                // The preview is decoded, scaled to chat size and written as the row's JPEG; the
                // full image URL is read separately and is kept even when there is no preview
                // data.
                case "imagedata":
                    String cData = ((DefaultPacketExtension) sub).getCData();
                    if (cData != null) {
                        byte[] data = Base64.decode(cData);
                        saveImageToFile(data);
                    }
                    this.fullImgURL = ((DefaultPacketExtension) sub).getValue("attr_fullimageurl");

                    break;
                case "videourl":
                    this.videoURL = ((DefaultPacketExtension) sub).getCData();
                    videoDuration = ((DefaultPacketExtension) sub).getValue("attr_duration");
                    // Only live streams, whose URLs end in .m3u8, are marked unread here, and only
                    // for incoming messages.
                    if (isLiveVideo()) {
                        this.ismediaunread = !isoutgoing;
                    }

                    break;
                // isvoice and the unread flag are set even when the payload is missing; the file
                // is written only when both the duration attribute and non-empty data are present.
                case "voicedata":
                    isvoice = true;
                    this.ismediaunread = !isoutgoing;
                    String durationValue = ((DefaultPacketExtension) sub).getValue("attr_duration");
                    String voiceDataString = ((DefaultPacketExtension) sub).getCData();

                    if (durationValue != null && voiceDataString != null && voiceDataString.length() > 0) {
                        try {
                            // If the duration fails to parse, the audio is still saved but
                            // voiceDuration stays 0, and populateBundle then leaves the voice
                            // bytes out.
                            this.voiceDuration = Float.parseFloat(durationValue);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // The chunk is stripped before saving, so the stored file holds the audio
                        // without it.
                        byte[] tmpVoiceData = Base64.decode(voiceDataString);
                        if (AudioUtil.isContainFLLRChunk(tmpVoiceData)) {
                            tmpVoiceData = AudioUtil.removeFLLRChunk(tmpVoiceData);
                        }
                        saveVoiceToFile(tmpVoiceData);
                    }
                    break;

                case "explodingbody":
                    try {
                        // Set before parsing the attribute, so the row counts as disappearing with
                        // explodingtime 0 even when the exploding attribute is missing or not a
                        // number.
                        this.isdisappearing = true;
                        this.explodingbody = ((DefaultPacketExtension) sub).getCData();
                        this.explodingtime = Integer.parseInt(m.getAttr("exploding"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "active":
                case "composing":
                case "inactive":
                    this.chatStatus = sub.getElementName();
                    break;

                // A history marker set earlier is not overridden, and history below always forces
                // NO, so in either order history wins over badge.
                case "badge":
                case "tutorial":
                    if (this.badgeStatus != BADGE_NO)
                        this.badgeStatus = BADGE_YES;
                    break;

                case "history":
                    this.badgeStatus = BADGE_NO;
                    break;

                case "resent":
                    setResent(true);
                    break;

                case "actionprompt":
                    actionType = ((DefaultPacketExtension) sub).getValue("attr_type");
                    actionValue = ((DefaultPacketExtension) sub).getValue("attr_action");
                    break;

                // If the CDATA is not valid JSON, the exception skips the magicWord read, so
                // isMagicWord stays false; setResent still runs afterwards in every case.
                case "magic":
                    try {
                        String magicString = ((DefaultPacketExtension) sub).getCData();
                        if (magicString != null) {
                            magicInfo = new JSONObject(magicString);
                        }
                        magicWord = ((DefaultPacketExtension) sub).getValue("attr_type");
                        if (magicWord != null) switch (magicWord) {
                            case "rock":
                                // A rock payload without a messageId is tagged as a challenge both
                                // inside the JSON and through needsSpecialProcessing.
                                if (magicInfo != null && !magicInfo.has("messageId")) {
                                    magicInfo.put("is challenge", true);
                                    needsSpecialProcessing = "is challenge";
                                }
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setResent(true);
                    break;

                // Each value is taken only when non-empty, so an empty attribute keeps whatever an
                // earlier actionprompt extension set.
                case "chatbot":
                    System.out.println("### CAUGHT chat bot!!!");
                    String type = ((DefaultPacketExtension)sub).getValue("attr_type");
                    if(type != null && type.length() > 0){
                        actionType = type;
                    }
                    String hintTitle = ((DefaultPacketExtension)sub).getValue("attr_hint-title");
                    if(hintTitle != null && hintTitle.length() > 0){
                        subject = hintTitle;
                    }
                    String hintBody = ((DefaultPacketExtension)sub).getCData();
                    if(hintBody != null && hintBody.length() > 0){
                        actionValue = hintBody;
                    }
                    break;

                // The reaction, status, reactat and reactto elements arrive as separate extensions
                // and are merged into one lazily created object, so their order in the message
                // does not matter.
                case "reaction":
                    String reaction= ((DefaultPacketExtension) sub).getCData();
                    if(reaction!=null)
                    {
                        if(reactionEventObj==null)
                            reactionEventObj=new ReactionEventObj();
                        reactionEventObj.setReaction(reaction);
                        // Uses senderId as already resolved above, which is a public token in
                        // groups.
                        reactionEventObj.setFromID(this.senderId);
                    }
                    break;

                case "status":
                    String status= ((DefaultPacketExtension) sub).getCData();
                    if(status!=null)
                    {
                        try
                        {
                            if(reactionEventObj==null)
                                reactionEventObj=new ReactionEventObj();
                            reactionEventObj.setStatus(Integer.parseInt(status));
                        }
                        catch(NumberFormatException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    break;

                case "reactat":
                    String reactat= ((DefaultPacketExtension) sub).getCData();
                    if(reactat!=null)
                    {
                        if(reactionEventObj==null)
                            reactionEventObj=new ReactionEventObj();
                        reactionEventObj.setMessageID(reactat);
                    }
                    break;

                case "reactto":
                    String reactto= ((DefaultPacketExtension) sub).getCData();
                    if(reactto!=null)
                    {
                        if(reactionEventObj==null)
                            reactionEventObj=new ReactionEventObj();
                        reactionEventObj.setReacteeID(reactto);
                    }
                    break;

                case "mentions":
                    // Only the first mention of our own token sets needsSpecialProcessing,
                    // overwriting any earlier value such as the challenge tag.
                    boolean isMyMentionCounted = false;
                    String myPublicToken = MyInfo.getMyPublicToken();
                    ArrayList<String> mentionStrings = new ArrayList<>();
                    List<PacketExtension> mentionElements = ((DefaultPacketExtension) sub).getExtensions();
                    for (PacketExtension pack : mentionElements) {
                            String mentionPublicToken = ((DefaultPacketExtension) pack).getCData();
                            // A missing index attribute or token becomes the text null in the
                            // entry, because of string concatenation.
                            String mentionsString = "" + (((DefaultPacketExtension) pack).getAttr("index")) + " " + mentionPublicToken;

                            mentionStrings.add(mentionsString);
                            if (!isMyMentionCounted && mentionPublicToken != null && mentionPublicToken.equals(myPublicToken)) {
                                needsSpecialProcessing="mentioned";
                                isMyMentionCounted = true;
                            }
                    }
                    if(mentionStrings.size() != 0) {
                        Collections.sort(mentionStrings);
                        sortedMentions = mentionStrings;
                    }
                    break;

                // These two cases turn the row into a receipt that points at another message
                // through deliverystatusmsgid.
                case "seenmessage":
                    this.deliverystatus = DELIVERY_STATUS_CLIENT_OPEN_DISAPPEARING_MSG_RECEIVED;
                    this.deliverystatusmsgid = ((DefaultPacketExtension) sub).getValue("attr_seenid");
                    break;

                case "seentargetmessage":
                    this.deliverystatus = DELIVERY_STATUS_SEEN_TARGET;
                    this.deliverystatusmsgid = ((DefaultPacketExtension) sub).getValue("attr_targetid");
                    break;

                default:
                    // Unrecognised extensions are ignored, except that in groups a Nick supplies
                    // the fallback name used by getGroupNick.
                    if (isGroupChat) {
                        if (sub instanceof Nick) {
                            this.groupnick = ((Nick) sub).getName();
                        }
                    }
            }

        }

        // safety check -- remove empty reactionEventObj
        if (reactionEventObj != null && reactionEventObj.getReaction() == null) {
            reactionEventObj = null;
        }

        // Runs after the loop, so system chat overrides any delivery status set by the seen
        // extensions.
        if (m.getType() == Message.Type.systemchat) {
            this.deliverystatus = DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
        }

        // Example: a server-routed normal message whose earlier state is DEFAULT ends as YES, but
        // stays NO if a history extension set it; a server-routed system message ends as NO unless
        // a badge or tutorial extension made it YES; locally created rows always end as NO.
        if (routedFromServer) {
            if (m.getType() == Message.Type.systemchat) {
                if (this.badgeStatus != BADGE_YES) // if not yes
                    this.badgeStatus = BADGE_NO;
            }
            else {
                if (this.badgeStatus != BADGE_NO) // if not no
                    this.badgeStatus = BADGE_YES;
            }
        }
        else {
            this.badgeStatus = BADGE_NO; // always set to false
        }

        //check for message subtypes
        var subType = m.getAttr("subtype");
        if(subType!=null)
        {
            switch (subType)
            {
                case "wave":
                    this.deliverystatus = ChatHistoryRow.DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
                    this.magicWord="wave";
                    break;
            }
        }

    }

    /**
     * Throws a RuntimeException through getImagePath if setCacheDir has not been called.
     */
    public void saveImageToFile(Bitmap bitmap) {
        String fileLocation = getImagePath();
        saveImageToFile(bitmap, fileLocation);
    }

    /**
     * Writes a JPEG at quality 80 and replaces any existing file; failures are logged and not
     * rethrown, and the stream is closed in all cases.
     */
    public void saveImageToFile(Bitmap bitmap, String fileLocation) {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(fileLocation));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SaveImageTask", "Error while saving the image to disk. " + e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Everything after the first slash becomes the sender's local part, for example "room/ABC"
     * gives "ABC@" followed by the XMPP host; returns null when the input is null or has no slash.
     */
    public static String extractSenderIDFromGroupJIDWithResource(String fromWithResource) {
        if (fromWithResource == null) {
            return null;
        }
        int posOfSlash = fromWithResource.indexOf("/");
        if (posOfSlash == -1) {
            return null;
        }
        //W: group/D912AF958A@XMPPHOST
        return fromWithResource.substring(posOfSlash +1) + "@" + MyInfo.getXMPPHost();
    }

    /**
     * Drops the part after the last slash, so "a@h/x/y" gives "a@h/x"; input without a slash is
     * returned unchanged, and null or empty input gives null.
     */
    public static String extractSenderIDFromSingleChat(String fromWithResource) {
        if (fromWithResource != null && fromWithResource.length() != 0) {
            int posOfSlash  = fromWithResource.lastIndexOf("/");
            return posOfSlash == -1 ? fromWithResource : fromWithResource.substring(0, posOfSlash);
        } else {
            return null;
        }
    }

    /**
     * The group test comes first, so a JID matching both tests is reported as groupchat.
     */
    public String getType() {
        if (ProximityXMPPService.isGroupJID(contactjid)) {
            return "groupchat";
        } else if(ProximityXMPPService.isPublicToken(contactjid)){
            return "publicchat";
        }
        return "chat";
    }

    /**
     * The first matching check decides the type, so a location whose thumbnail set imgWidth
     * reports location, a GIF reports gif rather than image, and a live stream beats every other
     * kind.
     */
    public String getContentType() {
        return isLiveVideo() ? "streamingVideo"
                : isMagicWord() ? "magic"
                : isContactCard() ? "contact"
                : isLocation() ? "location"
                : isVideo() ? "video"
                : isVoice() ? "voice"
                : isGif() ? "gif"
                : hasImage() ? "image"
                : "text";
    }

    public boolean isResent() {
        return isResent;
    }

    public void setResent(boolean resent) {
        isResent = resent;
    }

    public String getSubject(){
        return subject;
    }

    /**
     * Uses the stamp of the first delay extension, typed or generic; if no delay exists or its
     * generic stamp fails to parse, the loop ends and the current time is returned.
     */
    public static Date getMsgTimestamp(Message imsg){

        var msgextensions = imsg.getExtensions();
        for(var xt : msgextensions)
        {
            if(xt.getElementName().equals("delay"))
            {
                if(xt instanceof DelayInformation)
                {
                    var delayInfo=(DelayInformation)xt;
                    return delayInfo.getStamp();
                }
                try {
                    return XmppDateTime.parseXEP0082Date(((DefaultPacketExtension)xt).getValue("attr_stamp"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        return new Date();
    }

    /**
     * Flattens the row into Bundle entries under fixed keys. contactjid is left out when it is a
     * public token, and the image path check throws if setCacheDir was never called.
     */
    public static void populateBundle(ChatHistoryRow row, Bundle intent) {

        if(!ProximityXMPPService.isPublicToken(row.contactjid))
        {
            intent.putString("contactjid", row.contactjid);
        }


        intent.putString("xmppid", row.xmppid);
        intent.putString("publictoken", row.publictoken);
        intent.putString("temptoken", row.temptoken);
        intent.putString("messagebody", row.messagebody);
        intent.putDouble("latitude", row.latitude);
        intent.putDouble("longitude", row.longitude);

        if (row.locationInfo != null) {
            try {
                // Each location field is copied as a top-level string entry under its own key,
                // such as address or locationName.
                Iterator<String> keys = row.locationInfo.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    intent.putString(key, row.locationInfo.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String imagePath = row.getImagePath();
        if (new File(imagePath).exists()) {
            intent.putString("imglocaluri", imagePath);
        }

        intent.putString("imgurl", row.fullImgURL);
        intent.putString("contactcard", row.contactcard);
        // System rows map to the system message type and every other row to the normal type.
        intent.putInt("datamessagetype", row.deliverystatus == DELIVERY_STATUS_RECEIVED_SYSTEM_MSG ? Dao.MESSAGE_TYPE_SYSTEM : Dao.MESSAGE_TYPE_NORMAL);
        intent.putInt("isoutgoing", row.isoutgoing ? 1 : 0);
        intent.putBoolean("resent", row.isResent);

        intent.putString("contactcardjid", row.contactcardjid);
        intent.putString("contactcard", row.contactcard);
        intent.putString("explodingbody", row.explodingbody);
        intent.putInt("explodingtime", row.explodingtime);
        intent.putDouble("voiceduration", row.voiceDuration);
        intent.putInt("containreaction", row.containreaction);
        intent.putString("magic", row.magicWord);
        if(row.magicInfo != null)
            intent.putString("magicinfo", row.magicInfo.toString());
        // The voice bytes are read back from the cached file only when a positive duration was
        // parsed, because the row itself does not keep them.
        if (row.voiceDuration > 0) {
            File file = new File(Uri.parse(row.getVoicePath()).getPath());
            byte[] voicedata = AndroidUtil.loadData(file);
            intent.putByteArray("voicedata", voicedata);
        }
        intent.putString("videourl", row.videoURL);
        intent.putString("videoduration", row.videoDuration);
        if(row.sortedMentions != null) {
            intent.putString("mentions", TextUtils.join(",", row.sortedMentions));
        }
    }





    /**
     * Null data is ignored; otherwise the bytes are decoded scaled to chat size and passed to the
     * Bitmap overload.
     */
    public void setImage(byte[] data) {
        if (data != null) {
            setImage(ImageUtils.decodeByteArrayToChatSize(data));
        }
    }

    /**
     * Recording the dimensions is what makes hasImage true for this row.
     */
    public void setImage(Bitmap bitmap) {
        this.imgWidth = bitmap.getWidth();
        this.imgHeight = bitmap.getHeight();
        saveImageToFile(bitmap);
    }


    /**
     * Null or empty data leaves isvoice and the voice file untouched.
     */
    public void setVoiceData(byte[] voiceData) {
        if (voiceData != null && voiceData.length > 0) {
            this.isvoice = true;
            saveVoiceToFile(voiceData);
        }
    }


    public void setVoiceDuration(float voiceDuration) {
        this.voiceDuration = voiceDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Shows only the numeric msgid.
     */
    @Override
    public String toString() {
        return ""+msgid;
    }

    /**
     * Looks the contact up by publictoken when present, otherwise by contactjid, as in group rows.
     */
    public ContactObj getContact(ContactsStateManager contactsStateManager) {
        return publictoken == null ? contactsStateManager.getContactByJIDOrPublicToken(contactjid)
                : contactsStateManager.getContactByJIDOrPublicToken(publictoken) ;
    }

    /**
     * Any row without an image or coordinates counts as text here, including voice and video rows
     * without a preview.
     */
    public boolean isText() {
        return !hasImage() && !isLocation();
    }

    public boolean hasImage() {
        return imgWidth != 0;
    }

    /**
     * A location at exactly 0,0 is indistinguishable from no location and returns false.
     */
    public boolean isLocation() {
        return latitude != 0 || longitude != 0;
    }


    public boolean isContactCard() {
        return contactcard != null && contactcardjid != null;
    }

    /**
     * The parsed card is cached after the first success; a parse failure returns null and is
     * retried on the next call.
     */
    public VCard getContactCard() {
        if (!isContactCard()) {
            return null;
        }
        if (contactCardVCard != null) {
            return contactCardVCard;
        }
        try {
            contactCardVCard = VCardProvider.createVCardFromXML(contactcard);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contactCardVCard;
    }

    /**
     * Falls back to the avatar cached on disk for the card's JID when the card carries no picture;
     * the result is decoded scaled to chat size.
     */
    public Bitmap getContactCardAvatar(ContactsStateManager contactsStateManager) {
        VCard vCard = getContactCard();
        if (vCard == null) {
            return null;
        }
        byte[] avatar = vCard.getAvatar();
        if (avatar == null) {
            ContactObj contactObj = contactsStateManager.getContactByJIDOrPublicToken(vCard.getJabberId());
            avatar = UserAvatarsFSCache.loadFSCacheIfExists(contactObj);
        }
        return avatar == null ? null : ImageUtils.decodeByteArrayToChatSize(avatar);
    }

    /**
     * Joins first and last name with one space, uses whichever single name exists, or returns null
     * when neither is set.
     */
    public static String getVCardName(VCard vCard) {
        if (vCard.getFirstName() != null && vCard.getLastName() != null) {
            return vCard.getFirstName() + " " + vCard.getLastName();
        } else if (vCard.getFirstName() != null) {
            return vCard.getFirstName();
        } else if (vCard.getLastName() != null) {
            return vCard.getLastName();
        }
        return null;
    }
    public String getContactCardName() {
        VCard vCard = getContactCard();
        return vCard == null ? null : getVCardName(vCard);
    }

    public String getXMPPID() {
        return xmppid;
    }


    /**
     * When senderId is unknown, the sender is taken from the resource of the full JID; example
     * "room@conf/ABC" gives "ABC@" followed by the XMPP host. A JID without exactly one slash, or
     * a sender with no known contact, falls back to the nickname from the message.
     */
    public String getGroupNick(ContactsStateManager contactsStateManager) {
        String senderId = this.senderId;
        //derive the sender from the resource part of the full JID if no senderId is known
        if (this.senderId == null) {
            if (this.fulljidwithresource == null) {
                return this.groupnick;
            }
            String[] tmp = this.fulljidwithresource.split("/");
            if (tmp.length == 2) {
                senderId = tmp[1] + "@" + MyInfo.getXMPPHost();
            } else {
                return this.groupnick;
            }
        }

        ContactObj contactObj = contactsStateManager.getContactByJIDOrPublicToken(ProximityXMPPService.strip_resource(senderId));
        if (contactObj == null) {
            return this.groupnick;
        }

        // The derived sender is stored only once a contact was found, so later calls skip the
        // derivation.
        if(this.senderId == null) {
            this.senderId = senderId;
        }

        return contactObj.getFirstName();
    }

    public boolean isInDisappearingProcess() {
        return disappearingCounter > 0;
    }

    public boolean isMagicWord() {
        return (this.magicWord != null);
    }

    public boolean isVideo() {
        return videoURL != null;
    }

    public boolean isLiveVideo() {
        return isVideo() && videoURL.endsWith(".m3u8");
    }

    /**
     * Only the exact URL "/temp.m3u8" counts as a stub.
     */
    public boolean isStubLiveVideo() {
        return isVideo() && videoURL.equals("/temp.m3u8");
    }

    public boolean isVoice() {
        return isvoice;
    }

    /**
     * Checks both the remote and the local location, so either ending in .gif is enough.
     */
    public boolean isGif() {
        return (fullImgURL != null && fullImgURL.endsWith(".gif"))
                || (fullImgLocalUri != null && fullImgLocalUri.endsWith(".gif"));
    }

    public boolean isSystem() {
        return deliverystatus == DELIVERY_STATUS_RECEIVED_SYSTEM_MSG;
    }

    /**
     * Images are hidden for disappearing messages, locations and every magic word except draw.
     */
    public boolean isImageDisallowForShowing() {
        return isdisappearing || isLocation() ||
                (isMagicWord() && !"draw".equals(magicWord));
    }

    /**
     * Static, so changing it moves the file paths of every row, including rows that already saved
     * files.
     */
    public static void setCacheDir(File cacheDir) {
        ChatHistoryRow.cacheDir = cacheDir;
    }

    /**
     * Gives the cache directory plus the last path segment of xmppid plus .jpg; for example an
     * xmppid of "a/b" maps to "b.jpg".
     */
    public String getImagePath() {
        if (cacheDir == null) {
            throw new RuntimeException("Error! cacheDir not initialized!");
        }
        return fileBaseIn(cacheDir) + ".jpg";
    }

    public String getVoicePath() {
        if (cacheDir == null) {
            throw new RuntimeException("Error! cacheDir not initialized!");
        }
        return fileBaseIn(cacheDir) + ".voice";
    }

    /**
     * Only the final segment of xmppid is used, so slashes in the id cannot point the file outside
     * dir.
     */
    private String fileBaseIn(File dir) {
        return new File(dir, new File(xmppid).getName()).getAbsolutePath();
    }

    /**
     * Live streams are played from their URL; other videos go to a video folder on external
     * storage, which is created on demand.
     */
    public String getVideoPath() {
        if (isLiveVideo()) {
            return videoURL;
        }
        File baseDir = new File(Environment.getExternalStorageDirectory(), "video");
        baseDir.mkdirs();
        return fileBaseIn(baseDir) + ".mp4";
    }

    /**
     * An empty file left by an interrupted download does not count as cached.
     */
    public boolean isVideoCached() {
        File file = new File(getVideoPath());
        return file.exists() && file.length() > 0;
    }

    public String getPreviewImagePath() {
        if (cacheDir == null) {
            throw new RuntimeException("Error! cacheDir not initialized!");
        }
        return fileBaseIn(cacheDir) + "_preview.jpg";
    }

    /**
     * When the bytes cannot be decoded, nothing is written and the image dimensions stay
     * unchanged.
     */
    public void saveImageToFile(byte[] data) {
        if (data != null) {
            Bitmap bitmap = ImageUtils.decodeByteArrayToChatSize(data);
            if (bitmap != null) {
                this.imgWidth = bitmap.getWidth();
                this.imgHeight = bitmap.getHeight();
                saveImageToFile(bitmap, getImagePath());
            }
        }
    }

    public void saveVoiceToFile(byte[] data) {
        AndroidUtil.saveDataToFile(data, getVoicePath());
    }

    /**
     * Set by the constructor only for incoming voice messages and incoming live video.
     */
    public boolean ismediaunread = false;

    public boolean shouldBadge(){
        return (badgeStatus==BADGE_YES);
    }

    public boolean isGroupLinkAction() {
        return GROUP_LINK_ACTION.equals(actionType);
    }

    /**
     * The result is cached on the first call, so a later change to messagebody is not reflected.
     */
    public boolean isContainsEmoji() {
        if (containsEmoji == EMOJI_NOT_CHECKED) {
            containsEmoji = EmojiconHandler.containsEmoji(messagebody) ? EMOJI_EXISTS : EMOJI_NOT_EXISTS;
        }
        return containsEmoji == EMOJI_EXISTS;
    }


}
