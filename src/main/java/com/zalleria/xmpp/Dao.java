/*
 * Builds outgoing XMPP stanzas from Bundles and sends them through a queue keyed by stanza id,
 * resending those the server has not yet answered. Every send goes through sendPacket. It records
 * IQs and receipt-requesting messages with a timestamp in a static unacked map, puts the packet in
 * outgoingQueue under its id, and drains the queue through processQueue. A background handler
 * thread wakes every RETRY_INTERVAL ms. While the service is connected, it re-queues each unacked
 * packet older than that interval and drains the queue again. Entries leave the unacked map
 * through removeUnAckedPacket, which IQPacketListener calls when a reply arrives. Packets parked
 * with addUnsentPacket are looked up by id and sent later by sendStandardPacket.
 */
package com.zalleria.xmpp;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;

import com.zalleria.dal.MyInfo;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

public class Dao {

    public final static String TAG = "Dao";

    /**
     * Milliseconds, used both as the resend timer period and as the minimum age before an unacked
     * packet is queued again. The stored timestamp is not refreshed on resend, so a packet goes
     * out again on the first tick after it is 10 s old and then on every later tick until it is
     * acknowledged.
     */
    private static final int RETRY_INTERVAL = 10000;

    /**
     * Various different modes of sent messages
     */
    public static final int MESSAGE_TYPE_NORMAL = 0;
    /**
     * Any non-normal type makes updateMessageTo send systemchat to direct and group recipients.
     * For public-token recipients only SYSTEM_SPECIAL does, and SYSTEM falls back to publicchat.
     */
    public static final int MESSAGE_TYPE_SYSTEM = 1;
    public static final int MESSAGE_TYPE_SYSTEM_SPECIAL = 2;

    public static final String CONFERENCE_URL = "conference.x.chatservice.example";
    public static final String BLOCKED_USER_JIDS_LIST_NAME_PREFIX = "lynkjidblocklist-";

    /**
     * Insertion-ordered, so processQueue sends in the order packets were queued. It is keyed by
     * stanza id, so queuing a packet whose id is already present replaces the value in its
     * original position rather than sending it twice.
     */
    private final LinkedHashMap<String, Packet> outgoingQueue = new LinkedHashMap<String, Packet>();
    /**
     * Static, so it is shared by every Dao instance. It holds packets parked by addUnsentPacket
     * until sendStandardPacket removes and sends them, and is accessed under the unacked map's
     * monitor.
     */
    private final static HashMap<String, Packet> xmppIdsToUnsentPackets = new HashMap<String, Packet>();
    /**
     * Static map from stanza id to a pair of send time in ms and the packet. An entry stays until
     * removeUnAckedPacket removes it, and the resend task re-queues it on each tick once it is
     * older than RETRY_INTERVAL.
     */
    private final static HashMap<String, Pair<Long, Packet>> xmppIdsToUnackedPacketsWithSentTimestamps = new HashMap<String, Pair<Long, Packet>>();

    private Handler resendHandler;

    /**
     * Periodic resend pass running on the packet_resender thread. It nests the unacked map's lock
     * inside outgoingQueue's lock so the scan and the re-queue happen as one step.
     */
    private Runnable resendRunnable = new Runnable() {

        @Override
        public void run() {
            if (Dao.this.service.isConnected()) {
                synchronized (outgoingQueue) {
                    synchronized (xmppIdsToUnackedPacketsWithSentTimestamps) {
                        long currentTime = System.currentTimeMillis();
                        for (Pair<Long, Packet> packetWithTimestamp : xmppIdsToUnackedPacketsWithSentTimestamps.values()) {
                            // Example: a packet stamped at 1000 ms is skipped at 9000 (age 8000,
                            // not over 10000) and re-queued at 12000 (age 11000). The containsKey
                            // check leaves a copy that is already waiting in the queue untouched.
                            if (currentTime - packetWithTimestamp.first > RETRY_INTERVAL &&
                                    !outgoingQueue.containsKey(packetWithTimestamp.second.getAttr("id"))) {
                                outgoingQueue.put(packetWithTimestamp.second.getAttr("id"), packetWithTimestamp.second);
                            }
                        }
                    }
                    // Drains the queue while still holding outgoingQueue. processQueue takes the
                    // same monitor again, which Java allows for the thread that already owns it.
                    Dao.this.processQueue();
                }
            }
            // Rescheduled outside the connection check, so the loop keeps ticking while
            // disconnected and resumes resending once the service reports a connection.
            resendHandler.postDelayed(this, RETRY_INTERVAL);
        }
    };
    private ProximityXMPPService service;
    private AbstractXMPPConnection conn;

    public ProximityXMPPService getService() {
        return service;
    }

    public AbstractXMPPConnection getConnection() {
        return conn;
    }

    /**
     * Swaps the service and connection used by later sends and resend passes. The handler thread
     * and both static maps are kept, so pending packets go out on the new connection.
     */
    public void resetConnection(ProximityXMPPService service, AbstractXMPPConnection conn) {
        this.service = service;
        this.conn = conn;
    }

    /**
     * Starts a dedicated looper thread for this instance and schedules the first resend pass one
     * interval after construction.
     */
    public Dao(ProximityXMPPService service, AbstractXMPPConnection conn) {
        this.service = service;
        this.conn = conn;
        HandlerThread handlerThread = new HandlerThread("packet_resender");
        handlerThread.start();
        resendHandler = new Handler(handlerThread.getLooper());
        resendHandler.postDelayed(resendRunnable, RETRY_INTERVAL);
    }

    /**
     * True when any direct sub-element is an XMLElement with the given name and, unless namespace
     * is null, an equal non-null namespace. A null namespace matches any namespace. Sub-elements
     * of other PacketExtension types are never matched.
     */
    public static boolean hasSubElement(XPacket p, String elementname, String namespace) {
        List<PacketExtension> packets;
        //copy to safely iterate the sub packets
        packets = new ArrayList<PacketExtension>(p.getSubElements());
        for (PacketExtension pe : packets) {
            if (pe instanceof XMLElement &&
                    pe.getElementName().equals(elementname) &&
                    (namespace == null || (pe.getNamespace() != null && pe.getNamespace().equals(namespace)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends queued packets in insertion order and removes each one only after the connection's
     * sendPacket returns. On NotConnectedException it stops, so that packet and every packet after
     * it stay queued for the next drain. Entries with null values are skipped and left in the
     * queue.
     */
    public void processQueue() {
        synchronized (outgoingQueue) {
            Map.Entry<String, Packet> entry;
            Iterator<Map.Entry<String, Packet>> outgoingQueueIterator = outgoingQueue.entrySet().iterator();

            while (outgoingQueueIterator.hasNext()) {
                entry = outgoingQueueIterator.next();
                try {
                    if (entry.getValue() != null) {
                        conn.sendPacket(entry.getValue());
                        outgoingQueueIterator.remove();
                    }
                } catch (SmackException.NotConnectedException e) {
                    Log.i(TAG, "Got disconnected exception, packet not de-queued");
                    break;
                }
            }
        }
    }

    public static boolean hasUnAckedPackets() {
        synchronized (xmppIdsToUnackedPacketsWithSentTimestamps) {
            return xmppIdsToUnackedPacketsWithSentTimestamps.size() > 0;
        }
    }

    /**
     * Called with a reply's packet id; an id not in the map leaves the map unchanged. If a chat
     * view state manager is given, it also drops its non-permanent record of that packet.
     */
    public static void removeUnAckedPacket(ChatViewStateManager chatViewStateManager, String packetId) {
        synchronized (xmppIdsToUnackedPacketsWithSentTimestamps) {
            xmppIdsToUnackedPacketsWithSentTimestamps.remove(packetId);
        }

        if (chatViewStateManager != null) {
            chatViewStateManager.deleteNonPermanentPacket(packetId);
        }
    }

    /**
     * Parks a packet until sendStandardPacket is called with the same id. A second call with the
     * same id replaces the first packet.
     */
    public static void addUnsentPacket(String packetId, Packet packet) {
        synchronized (xmppIdsToUnackedPacketsWithSentTimestamps) {
            xmppIdsToUnsentPackets.put(packetId, packet);
        }
    }

    /**
     * Tracks the packet for resend only when it has an id and is either an IQ (a Smack IQ or a raw
     * iq XPacket) or a message with a receipt request but no received element. Receipts themselves
     * and stanzas without an id are sent without being tracked. Every packet is then queued under
     * its id and the queue is drained at once, so a packet sent while disconnected stays queued
     * until a later drain.
     */
    private void sendPacket(Packet m) {
        if (m.getAttr("id") != null &&
                (m instanceof IQ ||
                        (m instanceof XPacket && ((XPacket) m).getElementName().equals("iq")) ||
                        ((m instanceof Message || (m instanceof XPacket && ((XPacket) m).getElementName().equals("message"))) &&
                                hasReceiptRequestButNoReceipt(m)))) {
            synchronized (xmppIdsToUnackedPacketsWithSentTimestamps) {
                xmppIdsToUnackedPacketsWithSentTimestamps.put(m.getAttr("id"), new Pair<Long, Packet>(System.currentTimeMillis(), m));
            }
        }
        synchronized (outgoingQueue) {
            outgoingQueue.put(m.getAttr("id"), m);
        }
        processQueue();
    }

    /**
     * Nick element carrying the local user's nickname; sendStandardMessage appends it to every
     * message it builds.
     */
    public static XMLElement generateNick() {
        XMLElement nick = new XMLElement("nick");
        nick.addAttr("xmlns", "http://jabber.org/protocol/nick");
        nick.setBody(MyInfo.getMyNickName());
        return nick;
    }

    public static XMLElement generateRecipientNick(String recipientName) {
        XMLElement recipientNick = new XMLElement("recipientnick");
        recipientNick.addAttr("xmlns", "http://jabber.org/protocol/nick");
        recipientNick.setBody(recipientName);
        return recipientNick;
    }

    /**
     * Sets type and to from the recipient. A group JID gives groupchat, any other non-null JID
     * gives chat, and a null JID addresses contactPublicToken with publicchat. Example: with
     * contactJid null, MESSAGE_TYPE_SYSTEM gives publicchat while MESSAGE_TYPE_SYSTEM_SPECIAL
     * gives systemchat. In all three cases it then sets the sender JID and adds a publictoken
     * element holding the local user's token.
     */
    public static void updateMessageTo(XPacket packet, String contactJid, String contactPublicToken, int messageType) {
        if (ProximityXMPPService.isGroupJID(contactJid)) {
            packet.addAttr("type", messageType != MESSAGE_TYPE_NORMAL ? "systemchat" : "groupchat");
            packet.addAttr("to", contactJid);
        } else if (contactJid != null) {
            packet.addAttr("type", messageType != MESSAGE_TYPE_NORMAL ? "systemchat" : "chat");
            packet.addAttr("to", contactJid);
        } else {
            packet.addAttr("type", messageType == MESSAGE_TYPE_SYSTEM_SPECIAL ? "systemchat" : "publicchat");
            packet.addAttr("to", contactPublicToken);
        }
        packet.setFrom(MyInfo.getMyJID());

        XMLElement tokenPacket = new XMLElement("publictoken");
        tokenPacket.addAttr("xmlns", "proximity:publictoken");
        tokenPacket.setBody(MyInfo.getMyPublicToken());
        packet.addElement(tokenPacket);
    }

    /**
     * Builds a message from Bundle keys and sends it with a receipt request, so it stays tracked
     * until acknowledged. Attachment kinds are exclusive and are checked in this order: video URL,
     * then a non-zero latitude or longitude, then a local image, then a non-zero voice duration,
     * then a contact card. Magic, resent, exploding, mentions, chat state and nick are added
     * independently of the attachment.
     */
    public void sendStandardMessage(Bundle data) {
        Log.d(TAG, "sendSavedMessage");

        int explodingTime;
        XPacket packet = new XPacket("message");
        int messageType = data.getInt("datamessagetype", MESSAGE_TYPE_NORMAL);
        updateMessageTo(packet, data.getString("contactjid"), data.getString("publictoken"), messageType);

        XMLElement body = new XMLElement("body");
        body.setBody(data.getString("messagebody"));
        packet.addElement(body);

        // The Bundle's xmppid becomes the stanza id that keys both the queue and the unacked map.
        // A null xmppid means the message is sent but never tracked for resend.
        packet.addAttr("id", data.getString("xmppid"));
        addReceiptRequest(packet);

        if (data.getString("magic") != null) {
            XMLElement magic = new XMLElement("magic");
            magic.addAttr("type", data.getString("magic"));
            magic.setBody(data.getString("magicinfo"));
            packet.addElement(magic);
        }

        if (data.getBoolean("resent")) {
            XMLElement resent = new XMLElement("resent");
            packet.addElement(resent);
        }

        if (data.getString("explodingbody") != null) {
            XMLElement explodingBodyData = new XMLElement("explodingbody");
            explodingBodyData.setBody(data.getString("explodingbody"));
            packet.addElement(explodingBodyData);

            // Bundle.getInt returns 0 for a missing key, so only an explicit -1 becomes the
            // default of 10. A missing time is sent as 0.
            explodingTime = data.getInt("explodingtime");
            if (explodingTime == -1) {
                explodingTime = 10;
            }
            packet.addAttr("exploding", explodingTime + "");
        }

        if (data.getString("videourl") != null) {

            String videoUrlString = data.getString("videourl");
            XMLElement videoUrl = new XMLElement("videourl");
            videoUrl.setBody(videoUrlString);

            if (data.getString("videoduration") != null) {
                videoUrl.addAttr("duration", data.getString("videoduration"));
            }
            // HLS playlist URLs ending in .m3u8 are flagged as streaming.
            if (videoUrlString.endsWith(".m3u8")) {
                videoUrl.addAttr("streaming", "true");
            }

            packet.addElement(videoUrl);

            // Video messages also carry the thumbnail from imglocaluri; the element is empty when
            // that key is missing.
            XMLElement imgData = createImageDataXMLElement(data);
            packet.addElement(imgData);

            if (data.getString("imgurl") != null) {
                XMLElement xmppid = new XMLElement("xmppid");
                xmppid.setBody(data.getString("xmppid"));
                packet.addElement(xmppid);
                XMLElement giftoken = new XMLElement("giftoken");
                // giftoken is the image URL with a fixed host prefix removed. A URL without that
                // prefix is kept whole.
                String gifTokenString = data.getString("imgurl").replace("https://s3.amazonaws.com/prod.i.chatservice.example/", "");
                giftoken.setBody(gifTokenString);
                packet.addElement(giftoken);
            }
        } else if (data.getDouble("latitude") != 0.0 || data.getDouble("longitude") != 0.0) {
            XMLElement locationData = new XMLElement("locationdata");
            XMLElement latitude = new XMLElement("latitude");
            XMLElement longitude = new XMLElement("longitude");
            XMLElement locationThumbData = new XMLElement("locationthumbdata");
            latitude.setBody("" + data.getDouble("latitude"));
            longitude.setBody("" + data.getDouble("longitude"));

            String imgLocalUri = data.getString("imglocaluri");
            if (imgLocalUri != null) {
                // The local thumbnail file is read and embedded as Base64; if loading returns
                // null, the thumbnail element stays empty.
                byte[] bytes = AndroidUtil.loadData(new File(Uri.parse(imgLocalUri).getPath()));
                if (bytes != null) {
                    locationThumbData.setBody(HttpRequest.Base64.encodeBytes(bytes));
                }
            }
            locationData.addElement(latitude);
            locationData.addElement(longitude);
            locationData.addElement(locationThumbData);

            String locationName = data.getString("locationName");

            if (locationName != null) {
                XMLElement locationNameElement = new XMLElement("name");
                locationNameElement.setBody(locationName);
                locationData.addElement(locationNameElement);
            }

            String address = data.getString("address");

            if (address != null) {
                XMLElement addressElement = new XMLElement("address");
                addressElement.setBody(address);
                locationData.addElement(addressElement);
            }

            // The optional venue ID and icon prefix are added only when present, like the name and
            // address above.
            String foursqaureID = data.getString("foursquareID");

            if (foursqaureID != null) {
                XMLElement foursquareIDElement = new XMLElement("foursquareID");
                foursquareIDElement.setBody(foursqaureID);
                locationData.addElement(foursquareIDElement);
            }

            String foursquareIconPrefix = data.getString("foursquareIconPrefix");

            if (foursquareIconPrefix != null) {
                XMLElement foursquareIconPrefixElement = new XMLElement("foursquareIconPrefix");
                foursquareIconPrefixElement.setBody(foursquareIconPrefix);
                locationData.addElement(foursquareIconPrefixElement);
            }

            packet.addElement(locationData);
        } else if (data.getString("imglocaluri") != null) {
            XMLElement imgData = createImageDataXMLElement(data);
            // The image branch also records the full remote image URL as an attribute beside the
            // embedded local bytes.
            imgData.addAttr("fullimageurl", data.getString("imgurl"));
            packet.addElement(imgData);
        } else if (data.getDouble("voiceduration") != 0.0) {
            Double voiceDuration = data.getDouble("voiceduration");
            XMLElement voiceData = new XMLElement("voicedata");
            voiceData.addAttr("duration", "" + voiceDuration);
            byte[] bytes = data.getByteArray("voicedata");
            if (bytes != null) {
                voiceData.setBody(HttpRequest.Base64.encodeBytes(bytes));
            }
            packet.addElement(voiceData);
        } else if (data.getString("contactcardjid") != null) {
            XMLElement contactData = new XMLElement("contactdata");
            XMLElement jidElement = new XMLElement("jid");
            jidElement.setBody(data.getString("contactcardjid"));
            contactData.addElement(jidElement);
            try {
                String contactCardString = data.getString("contactcard");
                if (contactCardString != null) {
                    // Any exception while parsing the card XML is printed, and the contact element
                    // is still sent with only the JID.
                    VCard vc = VCardProvider.createVCardFromXML(contactCardString);
                    contactData.addPacket(vc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            packet.addElement(contactData);
        }

        // Expects comma-separated entries of the form "index token". For example, "3 abc,10 def"
        // gives two mention elements: index 3 with body abc, and index 10 with body def.
        if (data.getString("mentions") != null) {
            XMLElement mentionsData = new XMLElement("mentions");
            String[] mentions = data.getString("mentions").split(",");

            for (String mention : mentions) {
                String[] mentionAtNumberAndPublicTokenSplit = mention.split(" ");

                XMLElement mentionData = new XMLElement("mention");
                mentionData.setBody(mentionAtNumberAndPublicTokenSplit[1]);
                mentionData.addAttr("index", mentionAtNumberAndPublicTokenSplit[0]);
                mentionsData.addElement(mentionData);
            }

            packet.addElement(mentionsData);
        }

        // Every message also marks the sender as active in the chat states namespace.
        XMLElement activeStatusElement = new XMLElement("active");
        activeStatusElement.addAttr("xmlns", "http://jabber.org/protocol/chatstates");
        packet.addElement(activeStatusElement);

        packet.addElement(generateNick());
        sendPacket(packet);
    }

    /**
     * Returns an imagedata element in every case. Its body is the Base64 of the file at
     * imglocaluri, or empty if the key is missing or loading returns null.
     */
    private XMLElement createImageDataXMLElement(Bundle data) {
        XMLElement imgdata = new XMLElement("imagedata");
        String imgLocalUri = data.getString("imglocaluri");
        if (imgLocalUri != null) {
            File file = new File(Uri.parse(imgLocalUri).getPath());
            byte[] bytes = AndroidUtil.loadData(file);
            if (bytes != null) {
                imgdata.setBody(HttpRequest.Base64.encodeBytes(bytes));
            }
        }
        return imgdata;
    }

    /**
     * Removes the packet parked under the Bundle's packetId and passes it to sendPacket, so it is
     * tracked like a fresh send. An unknown id sends nothing.
     */
    public void sendStandardPacket(Bundle data) {
        Packet m;
        synchronized (xmppIdsToUnackedPacketsWithSentTimestamps) {
            m = xmppIdsToUnsentPackets.remove(data.getString("packetId"));
        }

        if (m != null) {
            sendPacket(m);
        }
    }

    /**
     * Builds an IQ set in the jabber:iq:register namespace, with username and phone derived from
     * the country code and number. It is returned to the caller rather than sent.
     */
    public static XPacket generateRegistrationPacket(String packetID, String countryCode, String phoneNumber) {
        Log.d(TAG, "generateRegistrationPacket");
        XPacket iq = new XPacket("iq");
        iq.addAttr("id", packetID);
        iq.addAttr("type", "set");
        XMLElement query = new XMLElement("query");
        query.addAttr("xmlns", "jabber:iq:register");
        XMLElement username = new XMLElement("username");
        username.setBody(MyInfo.generateJID(countryCode, phoneNumber));
        XMLElement phone = new XMLElement("phone");
        phone.setBody(MyInfo.formatPhone(countryCode, phoneNumber));
        query.addElement(username);
        query.addElement(phone);
        iq.addElement(query);
        return iq;
    }

    /**
     * Keeps the text before the first @; for example, "user@host/res" gives "user". Null, empty or
     * @-free input is returned unchanged.
     */
    public static String cutNetworkIfNeeded(String network) {
        if (network != null && network.length() != 0 && network.contains("@")) {
            network = network.substring(0, network.indexOf("@"));
        }
        return network;
    }

    /**
     * Marks the message as wanting a delivery receipt, which makes sendPacket track it for resend.
     */
    public static void addReceiptRequest(XPacket packet) {
        XMLElement receiptRequest = new XMLElement("request");
        receiptRequest.addAttr("xmlns", "urn:xmpp:receipts");
        packet.addElement(receiptRequest);
    }

    /**
     * Scans the sub-elements of an XPacket, or the Smack extensions of any other packet, for the
     * urn:xmpp:receipts namespace. Returns true only if a request element is present and no
     * received element is. Example: an acknowledgement carrying received returns false, so it is
     * never tracked for resend.
     */
    public static boolean hasReceiptRequestButNoReceipt(Packet packet) {
        boolean hasReceipt = false;
        boolean hasRequest = false;

        Collection<PacketExtension> packetExtensions;

        if (packet instanceof XPacket) {
            packetExtensions = ((XPacket) packet).getSubElements();
        } else {
            packetExtensions = packet.getExtensions();
        }

        for (PacketExtension packetExtension : packetExtensions) {
            if ("urn:xmpp:receipts".equals(packetExtension.getNamespace())) {
                if ("received".equals(packetExtension.getElementName())) {
                    hasReceipt = true;
                } else if ("request".equals(packetExtension.getElementName())) {
                    hasRequest = true;
                }
            }
        }
        return hasRequest && !hasReceipt;
    }
}
