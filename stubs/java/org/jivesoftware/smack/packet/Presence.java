/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.Presence as forked from the 4.1.0-alpha
 * snapshot of 2014: the type is the stanza's "type" attribute, and the fork adds the app's
 * contact-request types "publicjidrequest" and "publicjidresponse".
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlStringBuilder;

public class Presence extends Packet {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error,
        publicjidrequest, publicjidresponse
    }

    /** An available presence carries no "type" attribute on the wire. */
    public Presence(Type type) {
        if (type != Type.available) {
            setAttr("type", type.name());
        }
    }

    /**
     * A missing type means available; an unknown one is taken as available too, as Smack's
     * parser did.
     */
    public Type getType() {
        String type = getAttr("type");
        if (type != null) {
            try {
                return Type.valueOf(type);
            } catch (IllegalArgumentException e) {
                // falls through to available
            }
        }
        return Type.available;
    }

    @Override
    public CharSequence toXML() {
        XmlStringBuilder buf = openStanza("presence").rightAngelBracket();
        appendExtensionsAndError(buf);
        return buf.closeElement("presence");
    }
}
