/*
 * Stand-in for Smack's org.jivesoftware.smackx.receipts.DeliveryReceiptRequest (4.1.0-alpha
 * snapshot, 2014): <request xmlns='urn:xmpp:receipts'/> (XEP-0184).
 */
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;

public class DeliveryReceiptRequest implements PacketExtension {
    public static final String ELEMENT = "request";

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return DeliveryReceipt.NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        return "<request xmlns='" + DeliveryReceipt.NAMESPACE + "'/>";
    }
}
