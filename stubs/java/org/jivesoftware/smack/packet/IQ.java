/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.IQ (4.1.0-alpha snapshot, 2014). Subclasses
 * made by the parser keep the child element they were read from and write it back in toXML.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

public abstract class IQ extends Packet {

    public enum Type {
        get, set, result, error
    }

    private final DefaultPacketExtension childElement;

    protected IQ() {
        this(null);
    }

    /** @param childElement the child element this IQ was read from, written back by toXML */
    protected IQ(DefaultPacketExtension childElement) {
        this.childElement = childElement;
    }

    /** The "type" attribute; "get" when missing or unknown. */
    public Type getType() {
        String type = getAttr("type");
        if (type != null) {
            try {
                return Type.valueOf(type);
            } catch (IllegalArgumentException e) {
                // falls through to get
            }
        }
        return Type.get;
    }

    /** The XML of the child element, or null for none. */
    public CharSequence getChildElementXML() {
        return childElement != null ? childElement.toXML() : null;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = openStanza("iq").rightAngelBracket();
        CharSequence child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        appendExtensionsAndError(buf);
        return buf.closeElement("iq");
    }
}
