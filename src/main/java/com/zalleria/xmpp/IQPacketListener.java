/*
 * Handles each packet delivered to this listener as a reply to an earlier request. Errors are
 * tracked, and an item-not-found error from a group removes that conversation. Successful vCard,
 * roster, last-activity, MUC admin and seen-event results are passed to the binder. After that, a
 * one-shot callback registered under the packet id is removed and run, and the id is cleared from
 * Dao's unacked map so the resend task stops repeating the request. Callbacks live in a static
 * synchronized map, so one registered after its reply has arrived never fires.
 */
package com.zalleria.xmpp;

import com.zalleria.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class IQPacketListener implements PacketListener {
    /**
     * Replaceable through setBinder; each packet's results go to whichever binder is current when
     * the packet is processed.
     */
    XMPPBinder binder;
    /**
     * Keyed by request stanza id and shared by every listener instance.
     */
    private static Map<String, IQPacketCallback> mPacketCallbacks = Collections.synchronizedMap(new HashMap<String, IQPacketCallback>());

    public IQPacketListener(XMPPBinder binder) {
        this.binder = binder;
    }

    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        // Any incoming packet, including an error reply, is taken as proof that the connection is
        // up.
        binder.setConnectionStatus(ProximityXMPPService.CONNECTION_INFO_CONNECTED);
        if (packet.getError() != null) {
            AnalyticsUtils.trackError(packet);
            if (packet.getError().getCondition() != null) {
                switch (packet.getError().getCondition()) {
                    // A group JID answering item-not-found is treated as gone, so its conversation
                    // is deleted or left. Other error conditions are only tracked.
                    case "item-not-found":
                        String strippedFrom = ProximityXMPPService.strip_resource(packet.getFrom());
                        if (ProximityXMPPService.isGroupJID(strippedFrom)) {
                            binder.getContactsStateManager().deleteAndOrLeaveConversation(strippedFrom, true);
                        }
                        break;
                }
            }
        } else {
            if (packet instanceof VCard) {
                binder.updateContactVCard(ProximityXMPPService.strip_resource(packet.getFrom()), (VCard) packet);
            } else if (packet instanceof RosterPacket) {
                RosterPacket roster = (RosterPacket) packet;
                binder.updateLocalRoster(roster);
            } else if (packet instanceof LastActivity) {
                LastActivity last = (LastActivity) packet;
                binder.updateLastStatus(last);
            } else if (packet instanceof MUCAdmin) {
                if (packet.getError() == null) {
                    binder.updateGroupRoster((MUCAdmin) packet);
                }
            } else if (packet instanceof XPacket) {
                XPacket xp = (XPacket) packet;
                // Seen-event results carry one sub-packet per item. The four lists are filled in
                // parallel, so index i in each list describes the same item.
                if (xp.getAttr("xmlns") != null && xp.getAttr("xmlns").equals("proximity:seenevent")) {
                    List<String> temptokens = new ArrayList<String>(xp.getSubPackets().size());
                    List<Integer> timeouts = new ArrayList<Integer>(xp.getSubPackets().size());
                    List<String> statuses = new ArrayList<String>(xp.getSubPackets().size());
                    List<String> publictokens = new ArrayList<String>(xp.getSubPackets().size());
                    for (Packet ext : xp.getSubPackets()) {
                        // A missing timeout attribute is passed on as -1. A non-numeric value
                        // makes Integer.parseInt throw NumberFormatException out of processPacket.
                        int timeout = -1;
                        if (ext.getAttr("timeout") != null) {

                            timeout = Integer.parseInt(ext.getAttr("timeout"));
                        }
                        timeouts.add(timeout);
                        // The public token is the item body with any closing item tag text
                        // removed.
                        publictokens.add(((XPacket) ext).getBody().replace("</item>", ""));
                        statuses.add(ext.getAttr("status"));
                        temptokens.add(ext.getAttr("temptoken"));
                    }
                    binder.registerSeenBy(temptokens, statuses, timeouts, publictokens);
                }
            }
        }

        // The callback runs after the binder updates above, so it sees their effects.
        if (IQPacketListener.getCallbackForId(packet.getPacketID()) != null) {
            IQPacketListener.fireCallback(packet);
        }

        /*
        Regardless, either way, if we've gotten an IQ back, we've gotten the message
        Either an error where we gave up or a response. Either one, we're done
         */
        Dao.removeUnAckedPacket(binder.getChatViewStateManager(), packet.getPacketID());
    }

    /**
     * Later packets are forwarded to the new binder.
     */
    public void setBinder(XMPPBinder binder) {
        this.binder = binder;
    }

    /**
     * Static and synchronized. Each id holds one callback, and registering the same id again
     * replaces it.
     */
    public static IQPacketCallback getCallbackForId(String packetId) {
        return IQPacketListener.mPacketCallbacks.get(packetId);
    }

    /**
     * The callback fires at most once, because fireCallback removes it before invoking it.
     */
    public static void registerCallbackForID(String packetId, IQPacketCallback callback) {
        IQPacketListener.mPacketCallbacks.put(packetId, callback);
    }

    /**
     * Removing before invoking makes each callback one-shot even if the same id arrives again. The
     * null check covers another thread having removed the entry between the lookup in
     * processPacket and this remove.
     */
    private static void fireCallback(Packet packet) {
        IQPacketCallback iqPacketCallback = IQPacketListener.mPacketCallbacks.remove(packet.getPacketID());
        if (iqPacketCallback != null) {
            iqPacketCallback.onReceive(packet);
        }
    }
}
