package com.zalleria.ui.utils;

import org.jivesoftware.smack.packet.XPacket;

/**
 * A CustomXMPPAction is a subclass of XMPPAction that wants control of
 * the send task itself, in onXMPPReady().
 */
public abstract class CustomXMPPAction extends XMPPAction {

	/**
	 * No packet; subclasses send on their own in onXMPPReady().
	 */
	@Override
	public XPacket createPacket() {
		return null;
	}

}
