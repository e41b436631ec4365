/*
 * Stand-in for Smack's org.jivesoftware.smackx.nick.packet.Nick (4.1.0-alpha snapshot, 2014):
 * <nick xmlns='http://jabber.org/protocol/nick'>name</nick> (XEP-0172).
 */
package org.jivesoftware.smackx.nick.packet;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Wraps a parsed element and gives its text as the name, unlike Smack's Nick, which is built from
 * a name string.
 */
public class Nick implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/nick";
    public static final String ELEMENT_NAME = "nick";

    private final DefaultPacketExtension element;

    /** @param element the parsed <nick/> element */
    public Nick(DefaultPacketExtension element) {
        this.element = element;
    }

    public String getName() {
        return element.getCData();
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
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
