/*
 * Stand-in for Smack's org.jivesoftware.smackx.receipts.DeliveryReceipt as forked from the
 * 4.1.0-alpha snapshot of 2014: <received xmlns='urn:xmpp:receipts' id='...'/> (XEP-0184). The
 * fork adds getType(): the server marks its own receipts with type='server'.
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;

public class DeliveryReceipt implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:receipts";
    public static final String ELEMENT = "received";

    private final DefaultPacketExtension element;

    /** @param element the parsed <received/> element */
    public DeliveryReceipt(DefaultPacketExtension element) {
        this.element = element;
    }

    /** The id of the message this receipt is for. */
    public String getId() {
        return element.getAttr("id");
    }

    public String getType() {
        return element.getAttr("type");
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        return element.toXML();
    }
}
