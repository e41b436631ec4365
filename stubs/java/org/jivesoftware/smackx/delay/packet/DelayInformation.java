/*
 * Stand-in for Smack's org.jivesoftware.smackx.delay.packet.DelayInformation (4.1.0-alpha
 * snapshot, 2014): <delay xmlns='urn:xmpp:delay' stamp='...'/> (XEP-0203).
 */
package org.jivesoftware.smackx.delay.packet;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jxmpp.util.XmppDateTime;

public class DelayInformation implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:delay";
    public static final String ELEMENT = "delay";

    private final DefaultPacketExtension element;
    private final Date stamp;

    /**
     * @param element the parsed <delay/> element
     * @throws ParseException if its stamp is not an XEP-0082 date
     */
    public DelayInformation(DefaultPacketExtension element) throws ParseException {
        this.element = element;
        this.stamp = XmppDateTime.parseXEP0082Date(element.getAttr("stamp"));
    }

    /** When the message was originally sent. */
    public Date getStamp() {
        return stamp;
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
