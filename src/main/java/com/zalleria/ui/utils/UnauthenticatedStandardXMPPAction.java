package com.zalleria.ui.utils;

import com.zalleria.xmpp.XMPPBinder;

/**
 * An UnauthenticatedStandardXMPPAction is like a StandardXMPPAction but
 * is sent through the unauthenticated send path of the binder.
 */
public abstract class UnauthenticatedStandardXMPPAction extends StandardXMPPAction {

	/**
	 * Uses the unauthenticated send path; packet setup and disk saving are inherited unchanged.
	 */
	@Override
	public void onXMPPReady(XMPPBinder binder) {
		binder.sendUnauthenticatedPacket(getPacket(), getPacketID(), getResultCallback());
	}
}
