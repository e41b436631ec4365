/*
 * Stand-in for Smack's org.jivesoftware.smack.PacketListener (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

/** Receives the incoming packets its filter accepted; called on the connection's listener thread. */
public interface PacketListener {
    void processPacket(Packet packet) throws SmackException.NotConnectedException;
}
