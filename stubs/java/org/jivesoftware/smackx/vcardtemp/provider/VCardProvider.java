/*
 * Stand-in for Smack's org.jivesoftware.smackx.vcardtemp.provider.VCardProvider (4.1.0-alpha
 * snapshot, 2014): reads a vCard from its XML.
 */
package org.jivesoftware.smackx.vcardtemp.provider;

import java.io.StringReader;

import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.xmlpull.v1.XmlPullParser;

public class VCardProvider {

    /** Parses a <vCard xmlns='vcard-temp'>...</vCard> string. */
    public static VCard createVCardFromXML(String xml) throws Exception {
        XmlPullParser parser = PacketParserUtils.newXmppParser(new StringReader(xml));
        parser.nextTag();
        return new VCard(PacketParserUtils.parseElement(parser, null));
    }
}
