/*
 * Stand-in for Smack's org.jivesoftware.smackx.muc.packet.MUCUser (4.1.0-alpha snapshot, 2014):
 * <x xmlns='http://jabber.org/protocol/muc#user'/> with its item and status code (XEP-0045).
 */
package org.jivesoftware.smackx.muc.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;

public class MUCUser implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#user";

    private final DefaultPacketExtension element;
    private MUCItem item;
    private Status status;

    /** @param element the parsed <x xmlns='...muc#user'/> element */
    public MUCUser(DefaultPacketExtension element) {
        this.element = element;
        for (PacketExtension child : element.getExtensions()) {
            if (!(child instanceof DefaultPacketExtension)) {
                continue;
            }
            DefaultPacketExtension childElement = (DefaultPacketExtension) child;
            if ("item".equals(child.getElementName())) {
                item = new MUCItem(childElement);
            } else if ("status".equals(child.getElementName())) {
                status = new Status(childElement.getAttr("code"));
            }
        }
    }

    /** The <item/>, or null. */
    public MUCItem getItem() {
        return item;
    }

    /** The last <status/>, or null. */
    public Status getStatus() {
        return status;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        return element.toXML();
    }

    public static class Status {
        private final String code;

        private Status(String code) {
            this.code = code;
        }

        /** The status code, e.g. "201" for a room just created. */
        public String getCode() {
            return code;
        }
    }
}
