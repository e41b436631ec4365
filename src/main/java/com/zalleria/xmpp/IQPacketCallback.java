/*
 * Invoked once with the reply that arrives for the packet id it was registered under.
 */
package com.zalleria.xmpp;

import org.jivesoftware.smack.packet.Packet;

public interface IQPacketCallback {
    public void onReceive(Packet packet);
}
