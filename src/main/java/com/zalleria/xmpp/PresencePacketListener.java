/*
 * Handles every incoming presence: it marks the connection up, then either handles an error or
 * acts on the presence type, seen-by events and vCard update hashes, always through the shared
 * binder. Each binder call below keys on the sender's JID with its resource stripped. The local
 * flag shouldCheckForUserVcardChanges starts true; only the publicjidrequest case can turn it off,
 * which decides whether photo and userdata hashes are processed afterwards.
 */
package com.zalleria.xmpp;

import com.zalleria.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class PresencePacketListener implements PacketListener {
	XMPPBinder binder;

	public PresencePacketListener(XMPPBinder _binder) {
		binder = _binder;
	}

	@Override
	public void processPacket(Packet packet) throws SmackException.NotConnectedException {
		// a presence arrived, so mark the connection as up
		binder.setConnectionStatus(ProximityXMPPService.CONNECTION_INFO_CONNECTED);
		Presence pres = (Presence) packet;
		String strippedFrom = ProximityXMPPService.strip_resource(pres.getFrom());
		boolean isGroupJid = ProximityXMPPService.isGroupJID(strippedFrom);

		// Error presences stop here: they are tracked, and only an item-not-found on a group JID
		// acts, deleting or leaving that conversation; seen events and vCard hashes are ignored.
		if (pres.getError() != null) {
			AnalyticsUtils.trackError(packet);
			if (pres.getError().getCondition() != null) {

				switch (pres.getError().getCondition()) {
				case "item-not-found":
					if (isGroupJid) {
						binder.getContactsStateManager().deleteAndOrLeaveConversation(strippedFrom, true);
					}
					break;
				default:
					break;
				}
			}
		} else {
			// Group presences go to the group handler and then still pass through the switch,
			// where the available and unavailable cases skip them.
			if (isGroupJid)
				binder.handleGroupPresence(pres);
			boolean shouldCheckForUserVcardChanges = true;
			switch (pres.getType()) {
			case available:
				if (!isGroupJid) {
					// A presence with appstatus missing or "inactive" leaves the contact's state
					// unchanged.
					String appStatus = pres.getAttr("appstatus");
					if (appStatus != null && appStatus.equals("active")) {
						binder.setAvailable(strippedFrom);
					}
				}
				break;
			case unavailable:
				if (!isGroupJid)
					binder.setUnavailable(strippedFrom);
				break;
			case publicjidresponse:
				// A missing response attribute counts as acceptance, so the vCard is fetched and
				// true is reported; any present value, even empty, reports false.
				if (pres.getAttr("response") == null) {
					binder.lookupVCard(strippedFrom);
					binder.processContactRequestResponse(strippedFrom,
							ProximityXMPPService.strip_resource(pres.getAttr("publictoken")), true,
							null);
				} else {
					binder.processContactRequestResponse(strippedFrom,
							ProximityXMPPService.strip_resource(pres.getAttr("publictoken")), false,
							null);
				}

				break;
			case publicjidrequest:
				// If several requestbody children appear, the last one wins.
				String requestBody = null;
				// Gather any request body
				for (PacketExtension ex : pres.getExtensions()) {
					if (ex instanceof DefaultPacketExtension) {
						DefaultPacketExtension dp = (DefaultPacketExtension) ex;
						if ("requestbody".equals(dp.getElementName())) {
							requestBody = dp.getCData();
						}
					}
				}
				// The binder's answer decides whether the vCard hashes at the end are checked for
				// this requester.
				shouldCheckForUserVcardChanges = binder.processJIDRequest(
						ProximityXMPPService.strip_resource(pres.getAttr("fromjid")),
						ProximityXMPPService.strip_resource(pres.getAttr("publictoken")),
						requestBody);
				break;
			default:
				break;
			}

			DefaultPacketExtension seenEvent = (DefaultPacketExtension) pres
					.getExtension("proximity:seenevent");
			if (seenEvent != null) {
				List<PacketExtension> extensions = seenEvent.getExtensions();
				int count = extensions.size();
				// The four lists are index-aligned: entry i of each describes the i-th child of
				// the seen event.
				List<String> temptokens = new ArrayList<String>(count);
				List<Integer> timeouts = new ArrayList<Integer>(count);
				List<String> statuses = new ArrayList<String>(count);
				List<String> publictokens = new ArrayList<String>(count);

				for (PacketExtension pext : extensions) {

					DefaultPacketExtension ext = (DefaultPacketExtension) pext;
					// A missing timeout is sent as -1, while timeout="30" becomes 30; a
					// non-numeric value throws NumberFormatException out of this method.
					int timeout = -1;
					if (ext.getAttr("timeout") != null) {
						timeout = Integer.parseInt(ext.getAttr("timeout"));
					}
					timeouts.add(timeout);
					// Status and temptoken are added as null when those attributes are absent,
					// keeping the lists aligned.
					publictokens.add(ext.getCData());
					statuses.add(ext.getAttr("status"));
					temptokens.add(ext.getAttr("temptoken"));
				}
				binder.registerSeenBy(temptokens, statuses, timeouts,
						publictokens);
			}

			if (shouldCheckForUserVcardChanges) {
				DefaultPacketExtension ext = (DefaultPacketExtension) pres
						.getExtension("vcard-temp:x:update");
				if (ext != null) {
					// Only photo children are used; each one passes its hash to ensurePhoto.
					for (PacketExtension pack : ext.getExtensions()) {
						if (pack.getElementName().equals("photo")) {
							binder.ensurePhoto(strippedFrom, ((DefaultPacketExtension) pack).getCData());
						}
					}
				}

				DefaultPacketExtension ext1 = (DefaultPacketExtension) pres
						.getExtension("proximity:userdata");
				if (ext1 != null) {
					String userDataHash = ext1.getCData();
					// A missing or empty hash is skipped, so no user data refresh is triggered.
					if (userDataHash != null && userDataHash.length() > 0) {
						binder.ensureUserData(strippedFrom, userDataHash);
					}

				}
			}
		}
	}
}
