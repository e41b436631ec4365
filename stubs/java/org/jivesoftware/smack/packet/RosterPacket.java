/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.RosterPacket as forked from the 4.1.0-alpha
 * snapshot of 2014. The fork's roster items also carry the contact's public token, phone number
 * and push setting, read from the item attributes "publictoken", "phone" and "push".
 */
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class RosterPacket extends IQ {

    public enum ItemType {
        none, to, from, both, remove
    }

    private final List<Item> rosterItems = new ArrayList<Item>();

    /** Reads the items of a <query xmlns='jabber:iq:roster'/> element. */
    public RosterPacket(DefaultPacketExtension query) {
        super(query);
        for (PacketExtension child : query.getExtensions()) {
            if ("item".equals(child.getElementName()) && child instanceof DefaultPacketExtension) {
                rosterItems.add(new Item((DefaultPacketExtension) child));
            }
        }
    }

    public Collection<Item> getRosterItems() {
        return Collections.unmodifiableList(rosterItems);
    }

    public int getRosterItemCount() {
        return rosterItems.size();
    }

    public static class Item {
        private final String user;
        private final ItemType itemType;
        private final String publicToken;
        private final String phone;
        private final boolean itemNotificationStatus;

        private Item(DefaultPacketExtension item) {
            user = item.getAttr("jid");
            String subscription = item.getAttr("subscription");
            ItemType type = ItemType.none;
            if (subscription != null) {
                try {
                    type = ItemType.valueOf(subscription);
                } catch (IllegalArgumentException e) {
                    // stays none
                }
            }
            itemType = type;
            publicToken = item.getAttr("publictoken");
            phone = item.getAttr("phone");
            itemNotificationStatus = "true".equals(item.getAttr("push"));
        }

        /** The contact's JID. */
        public String getUser() {
            return user;
        }

        /** The subscription; none when missing. */
        public ItemType getItemType() {
            return itemType;
        }

        public String getPublicToken() {
            return publicToken;
        }

        public String getPhone() {
            return phone;
        }

        /** Whether pushes for this contact are on. */
        public boolean getItemNotificationStatus() {
            return itemNotificationStatus;
        }
    }
}
