/*
 * Stand-in for Smack's org.jivesoftware.smack.PacketInterceptor (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/** May change an outgoing packet just before it is written. */
public interface PacketInterceptor {
    void interceptPacket(Packet packet);
}
