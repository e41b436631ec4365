/*
 * Stand-in for Smack's org.jivesoftware.smack.packet.PacketExtension (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack.packet;

/** A child element of a stanza. */
public interface PacketExtension {
    String getElementName();

    String getNamespace();

    CharSequence toXML();
}
