/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.Registration (4.1.0-alpha snapshot, 2014):
 * a jabber:iq:register reply.
 */
package org.jivesoftware.smack.packet;

import java.util.HashMap;
import java.util.Map;

public class Registration extends IQ {
    private final Map<String, String> attributes = new HashMap<String, String>();

    /** Reads the fields from the <query xmlns='jabber:iq:register'/> element. */
    public Registration(DefaultPacketExtension query) {
        super(query);
        for (PacketExtension field : query.getExtensions()) {
            if (field instanceof DefaultPacketExtension) {
                String value = ((DefaultPacketExtension) field).getCData();
                attributes.put(field.getElementName(), value != null ? value : "");
            }
        }
    }

    /** Each child element's name mapped to its text ("" for an empty element). */
    public Map<String, String> getAttributes() {
        return attributes;
    }
}
