/*
 * Stand-in for Smack's org.jivesoftware.smack.filter.PacketFilter (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public interface PacketFilter {
    boolean accept(Packet packet);
}
