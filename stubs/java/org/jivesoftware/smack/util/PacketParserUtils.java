/*
 * Stand-in for Smack's org.jivesoftware.smack.util.PacketParserUtils as forked from the
 * 4.1.0-alpha snapshot of 2014. XML goes through Android's XmlPullParser (XmlPullParserFactory,
 * which also works on a plain JVM), without namespace processing, so "xmlns" is an ordinary
 * attribute. Each element is first read whole into a DefaultPacketExtension tree, then turned into
 * a packet:
 * - message and presence: the stanza's attributes go to getAttr; <body>, <subject> and <error> are
 *   read into the packet; receipts, receipt requests, delays, nicks and muc#user become their
 *   Smack types, every other child stays a DefaultPacketExtension tree;
 * - iq: roster, last activity, muc#admin, privacy, private data, register and vCard replies become
 *   their Smack types; any other child becomes an XPacket named after it (its attributes, the iq's
 *   id and from, its inner XML as the body, its child elements as sub packets), an iq without a
 *   child an XPacket named "iq" holding the iq's attributes.
 * A <vCard xmlns='vcard-temp'/> inside another element becomes a VCard sub packet of that element.
 * Text in XPacket bodies is given unescaped, as the fork did (callers escape the free-text
 * elements they cut out before parsing them again).
 */
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.Map;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.iqprivate.PrivateDataManager;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.jivesoftware.smackx.privacy.packet.Privacy;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PacketParserUtils {

    /** A pull parser over the reader, without namespace processing. */
    public static XmlPullParser newXmppParser(Reader reader) throws XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(reader);
        return parser;
    }

    /** Parses one message, presence or iq stanza given as a string. */
    public static Packet parseStanza(String stanza) throws Exception {
        XmlPullParser parser = newXmppParser(new StringReader(stanza));
        parser.nextTag();
        return toPacket(parseElement(parser, null));
    }

    /**
     * Reads the element the parser stands on (a START_TAG) with everything in it; the parser is
     * left on its END_TAG. Whitespace between child elements is dropped.
     *
     * @param inheritedNamespace the namespace of the parent, used when the element has no xmlns
     */
    public static DefaultPacketExtension parseElement(XmlPullParser parser, String inheritedNamespace)
            throws XmlPullParserException, IOException {
        String namespace = inheritedNamespace;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("xmlns".equals(parser.getAttributeName(i))) {
                namespace = parser.getAttributeValue(i);
            }
        }
        DefaultPacketExtension element = new DefaultPacketExtension(parser.getName(), namespace);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.setAttr(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = null;
        boolean hasChildren = false;
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                hasChildren = true;
                DefaultPacketExtension child = parseElement(parser, namespace);
                if ("vCard".equals(child.getElementName()) && VCard.NAMESPACE.equals(child.getNamespace())) {
                    element.addSubPacket(new VCard(child));
                } else {
                    element.addExtension(child);
                }
            } else if (event == XmlPullParser.TEXT) {
                if (text == null) {
                    text = new StringBuilder();
                }
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                break;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in <" + element.getElementName() + ">");
            }
        }
        if (text != null && (!hasChildren || text.toString().trim().length() > 0)) {
            element.setCData(text.toString());
        }
        return element;
    }

    /** Turns a parsed message, presence or iq element into its packet. */
    public static Packet toPacket(DefaultPacketExtension stanza) {
        String name = stanza.getElementName();
        if ("message".equals(name)) {
            Message message = new Message();
            copyAttributes(stanza, message);
            for (PacketExtension child : stanza.getExtensions()) {
                DefaultPacketExtension element = (DefaultPacketExtension) child;
                if ("body".equals(element.getElementName())) {
                    message.setBody(element.getCData() != null ? element.getCData() : "");
                } else if ("subject".equals(element.getElementName())) {
                    message.setSubject(element.getCData() != null ? element.getCData() : "");
                } else if ("error".equals(element.getElementName())) {
                    message.setError(toError(element));
                } else {
                    message.addExtension(toExtension(element));
                }
            }
            return message;
        } else if ("presence".equals(name)) {
            Presence presence = new Presence(Presence.Type.available);
            copyAttributes(stanza, presence);
            for (PacketExtension child : stanza.getExtensions()) {
                DefaultPacketExtension element = (DefaultPacketExtension) child;
                if ("error".equals(element.getElementName())) {
                    presence.setError(toError(element));
                } else {
                    presence.addExtension(toExtension(element));
                }
            }
            return presence;
        } else if ("iq".equals(name)) {
            return toIQ(stanza);
        }
        throw new IllegalArgumentException("Not a stanza: <" + name + ">");
    }

    private static Packet toIQ(DefaultPacketExtension iq) {
        DefaultPacketExtension child = null;
        XMPPError error = null;
        for (PacketExtension extension : iq.getExtensions()) {
            DefaultPacketExtension element = (DefaultPacketExtension) extension;
            if ("error".equals(element.getElementName())) {
                error = toError(element);
            } else if (child == null) {
                child = element;
            }
        }
        Packet packet;
        if (!iq.getSubPackets().isEmpty()) {
            packet = iq.getSubPackets().get(0);
            copyAttributes(iq, packet);
        } else if (child == null) {
            packet = new XPacket("iq", iq.getAttributes());
        } else {
            String key = child.getElementName() + " " + child.getNamespace();
            switch (key) {
            case "query jabber:iq:roster":
                packet = new RosterPacket(child);
                break;
            case "query " + LastActivity.NAMESPACE:
                packet = new LastActivity(child);
                break;
            case "query " + MUCAdmin.NAMESPACE:
                packet = new MUCAdmin(child);
                break;
            case "query " + Privacy.NAMESPACE:
                packet = new Privacy(child);
                break;
            case "query " + PrivateDataManager.NAMESPACE:
                packet = new PrivateDataManager.PrivateDataResult(child);
                break;
            case "query jabber:iq:register":
                packet = new Registration(child);
                break;
            default:
                if ("error".equals(iq.getAttr("type"))) {
                    // An error reply to a query of no known class is a plain IQ: the code tells a
                    // refusal from a result (an XPacket) by it.
                    packet = new IQ(child) {
                    };
                    break;
                }
                packet = toXPacket(child, iq.getAttr("id"));
                packet.setFrom(iq.getAttr("from"));
            }
            if (packet instanceof IQ) {
                copyAttributes(iq, packet);
            }
        }
        packet.setError(error);
        return packet;
    }

    /** The fork's view of an unknown element: attributes, inner XML as body, children as sub packets. */
    private static XPacket toXPacket(DefaultPacketExtension element, String id) {
        Map<String, String> attributes = element.getAttributes();
        if (id != null) {
            attributes.put("id", id);
        }
        XPacket packet = new XPacket(element.getElementName(), attributes);
        StringBuilder body = new StringBuilder();
        appendInnerXml(element, body);
        packet.setBody(body.toString());
        for (PacketExtension child : element.getExtensions()) {
            packet.addSubPacket(toXPacket((DefaultPacketExtension) child, null));
        }
        for (Packet subPacket : element.getSubPackets()) {
            packet.addSubPacket(subPacket);
        }
        return packet;
    }

    private static void appendInnerXml(DefaultPacketExtension element, StringBuilder out) {
        if (element.getCData() != null) {
            out.append(element.getCData());
        }
        for (PacketExtension extension : element.getExtensions()) {
            DefaultPacketExtension child = (DefaultPacketExtension) extension;
            out.append('<').append(child.getElementName());
            for (Map.Entry<String, String> attribute : child.getAttributes().entrySet()) {
                out.append(' ').append(attribute.getKey()).append("='")
                        .append(StringUtils.escapeForXML(attribute.getValue())).append('\'');
            }
            if (child.getCData() == null && child.getExtensions().isEmpty() && child.getSubPackets().isEmpty()) {
                out.append("/>");
            } else {
                out.append('>');
                appendInnerXml(child, out);
                out.append("</").append(child.getElementName()).append('>');
            }
        }
        for (Packet subPacket : element.getSubPackets()) {
            out.append(subPacket.toString());
        }
    }

    private static PacketExtension toExtension(DefaultPacketExtension element) {
        String key = element.getElementName() + " " + element.getNamespace();
        switch (key) {
        case DeliveryReceiptRequest.ELEMENT + " " + DeliveryReceipt.NAMESPACE:
            return new DeliveryReceiptRequest();
        case DeliveryReceipt.ELEMENT + " " + DeliveryReceipt.NAMESPACE:
            return new DeliveryReceipt(element);
        case DelayInformation.ELEMENT + " " + DelayInformation.NAMESPACE:
            try {
                return new DelayInformation(element);
            } catch (ParseException e) {
                // an unreadable stamp leaves the plain element
                return element;
            }
        case Nick.ELEMENT_NAME + " " + Nick.NAMESPACE:
            return new Nick(element);
        case "x " + MUCUser.NAMESPACE:
            return new MUCUser(element);
        default:
            return element;
        }
    }

    private static XMPPError toError(DefaultPacketExtension error) {
        String condition = null;
        String text = null;
        for (PacketExtension child : error.getExtensions()) {
            if ("text".equals(child.getElementName())) {
                text = ((DefaultPacketExtension) child).getCData();
            } else if (condition == null) {
                condition = child.getElementName();
            }
        }
        return new XMPPError(error.getAttr("type"), condition, text);
    }

    private static void copyAttributes(DefaultPacketExtension element, Packet packet) {
        for (Map.Entry<String, String> attribute : element.getAttributes().entrySet()) {
            packet.setAttr(attribute.getKey(), attribute.getValue());
        }
    }
}
