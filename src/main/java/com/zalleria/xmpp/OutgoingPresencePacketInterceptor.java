/*
 * Decorates each outgoing presence packet with the app's foreground state and, when the user's own
 * parsed vCard can be loaded, two hash elements: the avatar hash under vcard-temp:x:update and an
 * MD5 of the whole vCard XML under proximity:userdata. The binder is used only for the context
 * needed to load the user's own contact. PresencePacketListener reads these same attribute and
 * namespaces back on the receiving side.
 */
package com.zalleria.xmpp;

import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;

import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class OutgoingPresencePacketInterceptor implements
		PacketInterceptor {
	XMPPBinder binder;
	
	public OutgoingPresencePacketInterceptor(XMPPBinder _binder){
		binder = _binder;
	}

	/**
	 * Adds the app status, avatar hash and user data hash to an outgoing
	 * presence packet.
	 *
	 * @param packet the packet to process.
	 */
	@Override
	public void interceptPacket(Packet packet) {
		// Defaults to "inactive"; the receiving listener marks a contact available only when it
		// sees "active".
		String appstatus = "inactive";
		if(MyInfo.isInForeground())
			appstatus= "active";
		XMLElement x = null;
		XMLElement userdata = null;

		// With no contact or no parsed vCard, both elements stay null and only the appstatus
		// attribute is added.
		ContactObj myContact = MyInfo.getMyContact(binder.getContext());
		if (myContact != null) {
			VCard myVCard = myContact.getParsedVCard();
			if (myVCard != null) {
				x = new XMLElement("x");
				x.addAttr("xmlns", "vcard-temp:x:update");
				XMLElement avatarhash = new XMLElement(
						"photo");
				avatarhash
						.setBody(myVCard.getAvatarHash());
				x.addElement(avatarhash);

				// add userdata child
				try {
					userdata = new XMLElement("userdata");
					userdata.addAttr("xmlns", "proximity:userdata");

					// Hashing the full vCard XML means any field change yields a new hash, letting
					// peers detect that their copy is stale.
					String userDataHash = MyInfo.AeSimpleHash
							.MD5(myVCard.toXML()
									.toString());
					userdata.setBody(userDataHash);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
		// Both branches add the same content; XPacket carries its own addAttr/addElement methods,
		// while other packets go through setAttr and addExtension.
		if (packet instanceof XPacket) {
			((XPacket) packet).addAttr("appstatus", appstatus);
			if (x != null)
				((XPacket)packet).addElement(x);
			if (userdata != null)
				((XPacket)packet).addElement(userdata);
		} else {
			packet.setAttr("appstatus", appstatus);
			if (x != null)
				packet.addExtension(x);
			if (userdata != null)
				packet.addExtension(userdata);
		}
	}
}
