/*
 * Stand-in for Smack's org.jivesoftware.smackx.muc.packet.MUCAdmin (4.1.0-alpha snapshot, 2014):
 * an IQ with <query xmlns='http://jabber.org/protocol/muc#admin'/> listing items (XEP-0045).
 */
package org.jivesoftware.smackx.muc.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;

public class MUCAdmin extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#admin";

    private final List<MUCItem> items = new ArrayList<MUCItem>();

    /** Reads the items of the parsed <query/> element. */
    public MUCAdmin(DefaultPacketExtension query) {
        super(query);
        for (PacketExtension child : query.getExtensions()) {
            if ("item".equals(child.getElementName()) && child instanceof DefaultPacketExtension) {
                items.add(new MUCItem((DefaultPacketExtension) child));
            }
        }
    }

    public List<MUCItem> getItems() {
        return Collections.unmodifiableList(items);
    }
}
