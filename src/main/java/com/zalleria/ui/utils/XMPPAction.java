/*
 * Base for a queued XMPP request: a subclass builds its packet in createPacket and does its own
 * work in onXMPPReady. setUpPacket assigns a random UUID only when no ID was set through
 * setPacketID, then builds the packet, so createPacket can read getPacketID.
 */
package com.zalleria.ui.utils;

import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.XMPPBinder;

import java.util.UUID;

import org.jivesoftware.smack.packet.XPacket;

public abstract class XMPPAction {
  private XPacket packet;
  private String packetID;
  private IQPacketCallback resultCallback;

  public abstract XPacket createPacket();

  public abstract void onXMPPReady(final XMPPBinder xmppBinder);

  public void setUpPacket() {
    if (packetID == null) {
      packetID = UUID.randomUUID().toString();
    }

    packet = createPacket();
  }

  public final String getPacketID() {
    return packetID;
  }

  public final XPacket getPacket() {
    return packet;
  }

  public final IQPacketCallback getResultCallback() {
    return resultCallback;
  }

  public final void setResultCallback(IQPacketCallback callback) {
    resultCallback = callback;
  }

  public final void setPacketID(String packetID) {
    this.packetID = packetID;
  }
}
