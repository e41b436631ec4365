/*
 * Builds the outgoing XMPP stanzas the app sends: messages, presences and iq queries for chat,
 * groups, contacts, settings and verification. Most nested classes extend StandardXMPPAction: the
 * constructor stores its inputs and may register an IQPacketCallback for the reply, and
 * createPacket assembles an XPacket stamped with getPacketID(), or returns null when there is
 * nothing to send. The CustomXMPPAction subclasses skip packet building and call the XMPPBinder
 * directly in onXMPPReady. Several actions pass a ChatViewStateManager to setSaveToDiskUntilAcked.
 * Static helpers share common packet shapes, and initS3Credentials queues a
 * GetMediaUploadDataAction whose reply is turned into an HlsStream for the caller's callback.
 */
package com.zalleria.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.regions.Regions;
import com.zalleria.R;
import com.zalleria.dal.ChatHistoryRow;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.dal.SeenEventObj;
import com.zalleria.dal.SubscriptionObj;
import com.zalleria.statemanager.ChatViewStateManager;
import com.zalleria.statemanager.ContactsStateManager;
import com.zalleria.statemanager.NearbyStateManager;
import com.zalleria.ui.activities.ChatViewActivity;
import com.zalleria.ui.activities.ColorChooserActivity;
import com.zalleria.ui.activities.MainActivity;
import com.zalleria.utils.AndroidUtil;
import com.zalleria.utils.ParseHelper;
import com.zalleria.utils.S3TokenInfo;
import com.zalleria.xmpp.AddressBookEntry;
import com.zalleria.xmpp.Dao;
import com.zalleria.xmpp.IQPacketCallback;
import com.zalleria.xmpp.ProximityXMPPService;
import com.zalleria.xmpp.XMPPBinder;

import io.lanbevio.sdk.api.json.HlsStream;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;

public class XMPPActions {
	private static final String TAG = "XMPPActions";

	/**
	 * Resends an already built Smack Packet as it is, through binder.sendStandardPacket, instead
	 * of building one in createPacket; the packet is passed to the binder unchanged.
	 */
	public static class ResendNonPermanentPacket extends CustomXMPPAction {

		Packet packet;

		/**
		 * The caller supplies the packet ID and it is set here, so getPacketID() in onXMPPReady
		 * hands that same ID to the binder.
		 */
		public ResendNonPermanentPacket(Packet packet, String packetID) {
			super();
			this.packet = packet;
			setPacketID(packetID);
		}

		@Override
		public void onXMPPReady(XMPPBinder binder) {
			binder.sendStandardPacket(packet, getPacketID(), null);
		}
	}

	/**
	 * Asks the server for one contact's subscription and push status and, when the reply differs
	 * from what is stored, updates and saves the local contact.
	 */
	public static class GetSubscriptionStatusAction extends StandardXMPPAction {

		String contactJID = null;
		boolean isZalleriaBot = false;

		public GetSubscriptionStatusAction(final ContactsStateManager contactsStateManager, final String contactJID) {
			this.contactJID = contactJID;
			// A query for the bot JID is flagged here; neither the callback below nor a packet in
			// createPacket is produced for it.
			if (ChatViewActivity.ZALLERIA_BOT_JID.equals(contactJID)) // check if user queried is Zalleria_Bot
			{
				this.isZalleriaBot = true;
			}
			// The reply handler is registered only for a non-null JID that is not the bot, the
			// same condition createPacket checks, so no handler exists for an action that never
			// sends.
			if (contactJID != null && !isZalleriaBot) {
				setResultCallback(new IQPacketCallback() {

					@Override
					public void onReceive(Packet packet) {

						// A reply counts only if getError() is null and, for IQ packets, the type
						// is not error; a non-IQ packet passes on the getError() check alone.
						if (packet.getError() == null && (!(packet instanceof IQ) || ((IQ) packet).getType() != IQ.Type.error)) {
							SubscriptionObj subscriptionObj = ParseHelper.getSubscription(packet);

							if (subscriptionObj != null) {
								// The contact is looked up when the reply arrives, not when the
								// action is built, so the current stored object is used; if it is
								// not found, the result is dropped.
								ContactObj contact = contactsStateManager.getContactByJIDOrPublicToken(contactJID);

								if (contact != null) {
									// The compare call returns whether anything changed, and the
									// contact is saved only in that case, so a reply that matches
									// local state causes no write.
									boolean saveContact = contact.compareContactSubscriptionStatusWithServerAndUpdate(
											subscriptionObj.getSubscriptionStatus(), subscriptionObj.getPushStatus());

									if (saveContact) {
										contactsStateManager.save(contact);
									}
								}
							}
						}
					}
				});
			}
		}

		@Override
		public XPacket createPacket() {
			XPacket packet = null;

			// Same guard as the constructor: a null JID or the bot JID yields a null packet.
			if (contactJID != null && !isZalleriaBot) {

				Log.d(TAG, "getSubscription");

				// Builds an iq get addressed to the contact itself, carrying an empty query in the
				// proximity:roster:subscription namespace.
				packet = new XPacket("iq");
				packet.addAttr("type", "get");
				packet.addAttr("id", getPacketID());
				packet.addAttr("to", contactJID);
				XMLElement query = new XMLElement("query");
				query.addAttr("xmlns", "proximity:roster:subscription");
				packet.addElement(query);
			}
			return packet;
		}
	}

	/**
	 * Reports a batch of seen, lost or current nearby users with one location fix, as a
	 * proximity:geo iq set.
	 */
	public static class UploadSeenEventsAction extends StandardXMPPAction {

		int timeout;
		/**
		 * jids, publictokens and eventTypes are parallel lists: index i in each describes the same
		 * SeenEventObj, and createPacket walks them together by that index.
		 */
		ArrayList<String> jids;
		ArrayList<String> publictokens;
		ArrayList<String> eventTypes;
		/**
		 * Latitude, longitude and accuracy come from the first event only; later events contribute
		 * just their identity and status.
		 */
		float latitude;
		float longitude;
		float accuracy;

		public UploadSeenEventsAction(List<SeenEventObj> seenEvents, final int timeout) {
			super();

			jids = new ArrayList<String>();
			publictokens = new ArrayList<String>();
			eventTypes = new ArrayList<String>();

			this.timeout = timeout;

			// The counter serves only to pick out the first element for the location fields.
			int i = 0;
			for (SeenEventObj obj : seenEvents) {

				jids.add(obj.getJid());
				publictokens.add(obj.getPublictoken());

				// Example: for three events, only event 0 sets the location and events 1 and 2 add
				// only jid, token and status. With an empty list the location fields keep their
				// default 0.0 and createPacket writes no item elements.
				if (i == 0) {
					latitude = obj.getLatitude();
					longitude = obj.getLongitude();
					accuracy = obj.getLocationAccuracy();
				}

				// Every other value, including unknown ones, is sent as "new".
				if (obj.getEventType() == SeenEventObj.SEEN_EVENT_TYPE_LOST) {
					eventTypes.add("lost");
				} else if (obj.getEventType() == SeenEventObj.SEEN_EVENT_TYPE_CURRENT) {
					eventTypes.add("current");
				} else {
					eventTypes.add("new");
				}
				i++;
			}

		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendSeenEvents");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "set");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:geo");

			// A timeout of -1 leaves out the t attribute; any other value is written as decimal
			// text, for example 30 becomes t="30".
			if (timeout != -1) {
				query.addAttr("t", timeout + "");
			}

			XMLElement ac = new XMLElement("ac");
			ac.setBody(Float.toString(accuracy));
			XMLElement la = new XMLElement("la");
			la.setBody(Float.toString(latitude));
			XMLElement lo = new XMLElement("lo");
			lo.setBody(Float.toString(longitude));

			// Each item gets its status from eventTypes; its body is the JID when present and
			// otherwise the public token at the same index, so a user known only by token is still
			// reported.
			for (int i = 0; i < jids.size(); i++) {

				XMLElement item = new XMLElement("item");
				item.addAttr("status", eventTypes.get(i));
				String contactJID = jids.get(i);
				if (contactJID != null) {
					item.setBody(contactJID);
				} else {
					item.setBody(publictokens.get(i));
				}
				query.addElement(item);
			}
			// The ac, la and lo elements are appended after all items, so the location follows the
			// item list inside the query.
			query.addElement(ac);
			query.addElement(la);
			query.addElement(lo);
			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Uploads the MAC addresses of nearby Wi-Fi access points in the px:wifi namespace, one i
	 * element with an m attribute per address.
	 */
	public static class UploadWifiDevicesAction extends StandardXMPPAction {

		List<String> localAPs = null;
		int timeout;

		public UploadWifiDevicesAction(List<String> localAPs, final int timeout) {
			super();
			this.localAPs = localAPs;
			this.timeout = timeout;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "uploadWifiDevices");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "set");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "px:wifi");

			// As in UploadSeenEventsAction, a timeout of -1 omits the t attribute.
			if (timeout != -1) {
				query.addAttr("t", timeout + "");
			}

			// localAPs must be non-null, because the for-each loop dereferences it; an empty list
			// sends a query with no i children.
			for (String apmac : localAPs) {
				XMLElement el = new XMLElement("i");
				el.addAttr("m", apmac);
				query.addElement(el);
			}

			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Sends a message asking the other side to remove an earlier chat message, identified by that
	 * row's xmppid, and requests a delivery receipt.
	 */
	public static class SendRemoveMessageAction extends StandardXMPPAction {

		ChatHistoryRow messageToRemove;

		public SendRemoveMessageAction(ChatViewStateManager chatViewStateManager, ChatHistoryRow messageToRemove) {
			super();
			this.messageToRemove = messageToRemove;
			setSaveToDiskUntilAcked(chatViewStateManager);
		}

		@Override
		public XPacket createPacket() {
			// With no row there is nothing to identify, so no packet is built.
			if (messageToRemove == null) {
				return null;
			}
			Log.d(TAG, "removeMessage");

			XPacket packet = new XPacket("message");
			// Dao.updateMessageTo fills in the addressing from the row's contact JID and public
			// token, so this code does not choose between the two.
			Dao.updateMessageTo(packet, messageToRemove.contactjid, messageToRemove.publictoken, 0);
			packet.addAttr("id", getPacketID());
			// Child order is the remove element carrying the target xmppid, then an empty body,
			// then the receipt request that Dao.addReceiptRequest adds.
			XMLElement body = new XMLElement("remove");
			body.setBody(messageToRemove.xmppid);
			packet.addElement(body);
			body = new XMLElement("body");
			body.setBody("");
			packet.addElement(body);
			Dao.addReceiptRequest(packet);

			return packet;
		}
	}

	/**
	 * Tells the other party whether the local user is currently watching a live-video message. It
	 * registers no disk persistence and requests no receipt, unlike the GIF reaction action.
	 */
	public static class SendLiveVideoWatchingAction extends StandardXMPPAction {

		ChatHistoryRow liveVideoMessage;
		boolean isWatching;

		public SendLiveVideoWatchingAction(ChatHistoryRow liveVideoMessage, boolean isWatching) {
			super();
			this.liveVideoMessage = liveVideoMessage;
			this.isWatching = isWatching;
		}

		@Override
		public XPacket createPacket() {
			if (liveVideoMessage == null) {
				return null;
			}
			Log.d(TAG, "sendWatchingAction");

			XPacket packet = new XPacket("message");
			Dao.updateMessageTo(packet, liveVideoMessage.contactjid, liveVideoMessage.publictoken, 0);
			packet.addAttr("id", getPacketID());
			// The xmppid element names the live-video message this watching state refers to.
			XMLElement xmppidEL = new XMLElement("xmppid");
			xmppidEL.setBody(liveVideoMessage.xmppid);
			packet.addElement(xmppidEL);
			XMLElement watchingEL = new XMLElement("watching");
			// The boolean is sent as the literal text "true" or "false".
			watchingEL.setBody(isWatching ? "true" : "false");
			packet.addElement(watchingEL);

			return packet;
		}
	}

	/**
	 * Sends a one-off "watched" notice for a live-video message, with readable text built from the
	 * local user's first name.
	 */
	public static class SendLiveVideoWatchedAction extends StandardXMPPAction {

		ChatHistoryRow liveVideoMessage;

		public SendLiveVideoWatchedAction(ChatHistoryRow liveVideoMessage) {
			super();
			this.liveVideoMessage = liveVideoMessage;
		}

		@Override
		public XPacket createPacket() {
			if (liveVideoMessage == null) {
				return null;
			}
			Log.d(TAG, "sendLiveVideoWatched");

			XPacket packet = new XPacket("message");
			Dao.updateMessageTo(packet, liveVideoMessage.contactjid, liveVideoMessage.publictoken, 0);
			packet.addAttr("id", getPacketID());
			XMLElement watchedEL = new XMLElement("watched");
			// The text is a fixed escaped Unicode prefix, a space, the first name and a fixed
			// phrase. Java string concatenation writes "null" if getFirstName() returns null.
			watchedEL.setBody("\uD83D\uDC40" + " " + MyInfo.getFirstName() + " just watched your video");
			packet.addElement(watchedEL);

			return packet;
		}
	}

	/**
	 * Announces whether the referenced live video is live, and also sends an active chat state in
	 * the same message.
	 */
	public static class SendVideoLiveStatusAction extends StandardXMPPAction {

		ChatHistoryRow liveVideoMessage;
		boolean isLive;

		public SendVideoLiveStatusAction(ChatHistoryRow liveVideoMessage, boolean isLive) {
			super();
			this.liveVideoMessage = liveVideoMessage;
			this.isLive = isLive;
		}

		@Override
		public XPacket createPacket() {
			if (liveVideoMessage == null) {
				return null;
			}
			Log.d(TAG, "sendLiveAction");

			XPacket packet = new XPacket("message");
			Dao.updateMessageTo(packet, liveVideoMessage.contactjid, liveVideoMessage.publictoken, 0);
			packet.addAttr("id", getPacketID());
			XMLElement xmppidEL = new XMLElement("xmppid");
			xmppidEL.setBody(liveVideoMessage.xmppid);
			packet.addElement(xmppidEL);
			XMLElement liveEL = new XMLElement("live");
			liveEL.setBody(isLive ? "true" : "false");
			packet.addElement(liveEL);
			// The empty active element in the chat states namespace is added alongside the live
			// flag rather than sent as a separate stanza.
			XMLElement activeEL = new XMLElement("active");
			activeEL.addAttr("xmlns", "http://jabber.org/protocol/chatstates");
			packet.addElement(activeEL);

			return packet;
		}
	}

	/**
	 * Sends a GIF reaction, identified by gifToken, to a live-video message; it is persisted until
	 * acked and requests a receipt.
	 */
	public static class SendLiveVideoGifAction extends StandardXMPPAction {

		ChatHistoryRow liveVideoMessage;
		String gifToken;

		public SendLiveVideoGifAction(ChatViewStateManager chatViewStateManager, ChatHistoryRow liveVideoMessage, String gifToken) {
			super();
			this.liveVideoMessage = liveVideoMessage;
			this.gifToken = gifToken;
			setSaveToDiskUntilAcked(chatViewStateManager);
		}

		@Override
		public XPacket createPacket() {
			// Both the target row and the GIF token are required; if either is missing, no packet
			// is built.
			if (liveVideoMessage == null || gifToken == null) {
				return null;
			}
			Log.d(TAG, "sendLiveVideoGIF");

			XPacket packet = new XPacket("message");
			Dao.updateMessageTo(packet, liveVideoMessage.contactjid, liveVideoMessage.publictoken, 0);
			packet.addAttr("id", getPacketID());
			XMLElement xmppidEL = new XMLElement("xmppid");
			xmppidEL.setBody(liveVideoMessage.xmppid);
			packet.addElement(xmppidEL);
			XMLElement gifReactEL = new XMLElement("giftoken");
			gifReactEL.setBody(gifToken);
			packet.addElement(gifReactEL);
			// An empty body element goes next to the giftoken and xmppid elements before the
			// receipt request is added, the same shape as the remove and seen messages.
			XMLElement bodyEL = new XMLElement("body");
			bodyEL.setBody("");
			packet.addElement(bodyEL);
			Dao.addReceiptRequest(packet);

			return packet;
		}
	}

	/**
	 * Answers a contact request with a presence of type publicjidresponse addressed to the
	 * requester's JID.
	 */
	public static class SendContactRequestResponseAction extends StandardXMPPAction {

		ContactObj contact;
		boolean wasAccepted = true;

		public SendContactRequestResponseAction(ContactObj contact, boolean wasAccepted) {
			super();
			this.contact = contact;
			this.wasAccepted = wasAccepted;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendPublicJIDResponse");

			XPacket packet = new XPacket("presence");
			// The contact must be non-null; its JID becomes the recipient directly, without
			// Dao.updateMessageTo.
			packet.addAttr("to", contact.getJid());
			packet.addAttr("type", "publicjidresponse");
			packet.addAttr("id", getPacketID());
			// Accepting shares the local public token; rejecting sends response="reject" and
			// leaves the token out. The nick element from Dao.generateNick is appended in both
			// cases.
			if (wasAccepted) {
				packet.addAttr("publictoken", MyInfo.getMyPublicToken());
			} else {
				packet.addAttr("response", "reject");
			}
			packet.addElement(Dao.generateNick());

			return packet;
		}
	}

	/**
	 * Marks a conversation as read up to lastReadMessageID, optionally only for a subset of
	 * recipients.
	 */
	public static class SendSeenTargetMessageAction extends StandardXMPPAction {

		String contactJID;
		List<String> recipientJidUsernames = null;
		String lastReadMessageID;
		String messageType;

		public SendSeenTargetMessageAction(ChatViewStateManager chatViewStateManager, String contactJID, ArrayList<String> recipientJidUsernames,
				String lastReadMessageID, String messageType) {
			this.contactJID = contactJID;
			this.recipientJidUsernames = recipientJidUsernames;
			this.lastReadMessageID = lastReadMessageID;
			this.messageType = messageType;
			setSaveToDiskUntilAcked(chatViewStateManager);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendSeenTargetMessage");

			XPacket packet = new XPacket("message");
			packet.addAttr("type", messageType);
			// The recipient is the contact JID passed through strip_resource, and the message type
			// is the caller's messageType passed through unchanged.
			packet.addAttr("to", ProximityXMPPService.strip_resource(contactJID));
			packet.addAttr("id", getPacketID());
			// A subset attribute is added only for a non-empty list, with usernames joined by
			// commas, for example ["u1","u2"] becomes subset="u1,u2". A null or empty list means
			// no subset attribute.
			if (recipientJidUsernames != null && recipientJidUsernames.size() > 0) {
				packet.addAttr("subset", TextUtils.join(",", recipientJidUsernames));
			}
			XMLElement activeEL = new XMLElement("seentargetmessage");
			activeEL.addAttr("targetid", lastReadMessageID);
			packet.addElement(activeEL);
			XMLElement bodyEL = new XMLElement("body");
			bodyEL.setBody("");
			packet.addElement(bodyEL);
			Dao.addReceiptRequest(packet);

			return packet;
		}
	}

	/**
	 * Reports that a single message, identified by seenMessageXMPPID, has been seen; otherwise it
	 * has the same shape as SendSeenTargetMessageAction.
	 */
	public static class SendSeenStatusAction extends StandardXMPPAction {

		String contactJID;
		String seenMessageXMPPID;
		String messageType;

		public SendSeenStatusAction(ChatViewStateManager chatViewStateManager, String contactJID, String seenMessageXMPPID, String messageType) {
			this.contactJID = contactJID;
			this.messageType = messageType;
			this.seenMessageXMPPID = seenMessageXMPPID;
			setSaveToDiskUntilAcked(chatViewStateManager);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendSeenStatusMessageTo");

			XPacket packet = new XPacket("message");
			packet.addAttr("type", messageType);
			packet.addAttr("to", ProximityXMPPService.strip_resource(contactJID));
			packet.addAttr("id", getPacketID());
			// The seenmessage element carries the seen message's xmppid in its seenid attribute,
			// followed by an empty body and a receipt request.
			XMLElement activeEL = new XMLElement("seenmessage");
			activeEL.addAttr("seenid", seenMessageXMPPID);
			packet.addElement(activeEL);
			XMLElement bodyEL = new XMLElement("body");
			bodyEL.setBody("");
			packet.addElement(bodyEL);
			Dao.addReceiptRequest(packet);

			return packet;
		}
	}

	/**
	 * Looks up a user from a partial identifier, given as firstTenCharsOfJID, through a
	 * proximity:users:part get; the caller's callback handles the reply.
	 */
	public static class GetInvitedUserInfoAction extends StandardXMPPAction {

		String firstTenCharsOfJID;

		public GetInvitedUserInfoAction(String firstTenCharsOfJID, IQPacketCallback resultCallback) {
			super();

			this.firstTenCharsOfJID = firstTenCharsOfJID;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "getInvitedUserInfo");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:users:part");
			// The string is the query's text body, not an attribute or child element.
			query.setBody(firstTenCharsOfJID);
			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Resolves a short group ID to group information by asking the conference service of the
	 * user's own XMPP host.
	 */
	public static class GetInvitedGroupInfoAction extends StandardXMPPAction {

		String shortGroupID;

		public GetInvitedGroupInfoAction(String shortGroupID, IQPacketCallback resultCallback) {
			super();

			this.shortGroupID = shortGroupID;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "getInvitedGroupInfo");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("id", getPacketID());
			// The target is "conference." followed by MyInfo.getXMPPHost(); for a host x.org the
			// iq goes to conference.x.org.
			packet.addAttr("to", "conference." + MyInfo.getXMPPHost());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:muc:shortname");
			// The short ID goes in a shortname child of a proximity:muc:shortname query;
			// JoinGroupAction uses the same namespace with a name child and type set.
			XMLElement shortnameEL = new XMLElement("shortname");
			shortnameEL.setBody(shortGroupID);
			query.addElement(shortnameEL);
			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Free-text user search: the query string is sent as the body of a single item inside a
	 * proximity:users:lookup get, and the reply goes to the caller's callback.
	 */
	public static class LookupGlobalSearchUsersAction extends StandardXMPPAction {

		String searchQuery = null;

		public LookupGlobalSearchUsersAction(String searchQuery, IQPacketCallback resultCallback) {
			super();

			this.searchQuery = searchQuery;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "lookupGlobalSearchUsers");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:users:lookup");
			XMLElement itemEl = new XMLElement("item");
			itemEl.setBody(searchQuery);
			query.addElement(itemEl);
			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Uploads a list of external account IDs for contact matching, one fbid element per ID, in a
	 * proximity:contacts:fb:lookup set.
	 */
	public static class SendFacebookFriendsIDsAction extends StandardXMPPAction {

		List<String> ids = null;

		public SendFacebookFriendsIDsAction(List<String> ids, IQPacketCallback resultCallback) {
			super();

			this.ids = ids;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendFacebookFriendsIDs");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "set");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:contacts:fb:lookup");
			// ids must be non-null; an empty list sends a query with no fbid children.
			for (String id : ids) {
				XMLElement fbIDEL = new XMLElement("fbid");
				fbIDEL.setBody(id);
				query.addElement(fbIDEL);
			}
			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Stores the local user's own external ID on the server as the body of one item in a
	 * proximity:contacts:fb:setid set.
	 */
	public static class SendMyFacebookIDAction extends StandardXMPPAction {

		String id = null;

		public SendMyFacebookIDAction(String id, IQPacketCallback resultCallback) {
			super();

			this.id = id;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendMyFacebookID");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "set");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:contacts:fb:setid");
			XMLElement fbIDEL = new XMLElement("item");
			fbIDEL.setBody(id);
			query.addElement(fbIDEL);
			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Wraps one element in a jabber:iq:private set, the standard private XML storage request. The
	 * xmlns argument is only logged; the caller must set the namespace on uploadRoot itself, as
	 * the temp token, settings and GCM token uploads do.
	 */
	private static XPacket createUploadToPrivateStoragePacket(final String xmlns, XMLElement uploadRoot, String packetID) {
		Log.d(TAG, "uploadToPrivateStorage:" + xmlns);

		XPacket packet = new XPacket("iq");
		packet.addAttr("type", "set");
		packet.addAttr("id", packetID);
		XMLElement query = new XMLElement("query");
		query.addAttr("xmlns", "jabber:iq:private");
		query.addElement(uploadRoot);
		packet.addElement(query);
		return packet;
	}

	/**
	 * Stores a temporary token in private storage under the proximity:temptoken namespace.
	 */
	public static class UploadTempTokenAction extends StandardXMPPAction {

		String tempToken;

		public UploadTempTokenAction(final String tempToken) {
			super();
			this.tempToken = tempToken;
		}

		@Override
		public XPacket createPacket() {
			// TextUtils.isEmpty treats both null and "" as empty, so neither produces a packet.
			if (TextUtils.isEmpty(tempToken)) {
				return null;
			}

			Log.d(TAG, "uploadTempToken");

			XMLElement xe = new XMLElement("temptoken");
			xe.addAttr("xmlns", "proximity:temptoken");
			xe.setBody(tempToken);

			return createUploadToPrivateStoragePacket("proximity:temptoken", xe, getPacketID());
		}
	}

	/**
	 * Asks for a contact's last activity with the standard jabber:iq:last query.
	 */
	public static class GetLastStatusAction extends StandardXMPPAction {

		String contactJidOrPublicToken = null;

		public GetLastStatusAction(String jid, String publicToken) {
			super();

			// The JID wins when present, and the public token is used only when the JID is null;
			// the chosen value becomes the iq's to attribute.
			if (jid != null) {
				contactJidOrPublicToken = jid;
			} else {
				contactJidOrPublicToken = publicToken;
			}
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "getLastStatus");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("to", contactJidOrPublicToken);
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "jabber:iq:last");
			packet.addElement(query);
			return packet;
		}
	}

	/**
	 * Fetches the roster at most once per process-wide flag held by MainActivity; any later
	 * instance builds no packet.
	 */
	public static class FetchRosterAction extends StandardXMPPAction {

		/**
		 * This field initializer runs before the constructor body, so it captures the flag as it
		 * was before this instance sets it.
		 */
		boolean haveAlreadyFetchedRoster = MainActivity.getHaveTriedFetchRoster();

		public FetchRosterAction() {
			super();

			if (!haveAlreadyFetchedRoster) {
				// A no-op result callback is registered only for the instance that will actually
				// send.
				setResultCallback(new IQPacketCallback() {

					@Override
					public void onReceive(Packet packet) {
					}
				});
				// Example: the first instance reads false, sets the flag and sends the roster get;
				// a second instance reads true and its createPacket returns null.
				// InitiateContactMatchingAction also sets this flag.
				MainActivity.setHaveTriedFetchRoster();
			}
		}

		@Override
		public XPacket createPacket() {
			if (haveAlreadyFetchedRoster) {
				return null;
			}
			Log.d(TAG, "fetchRoster");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "jabber:iq:roster");
			packet.addElement(query);
			return packet;
		}
	}

	/**
	 * Sends a bare delivery receipt for a received message. The packet ID is set to that message's
	 * xmppid, so the received element's id attribute echoes it.
	 */
	public static class SendDeliveredAckAction extends StandardXMPPAction {

		String contactJidOrPublicToken;

		public SendDeliveredAckAction(final String contactJidOrPublicToken, final String xmppid) {
			super();

			this.contactJidOrPublicToken = contactJidOrPublicToken;
			setPacketID(xmppid);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendDeliveredAck");

			XPacket packet = new XPacket("message");
			// For a group JID the local public token is attached and the address is kept as given.
			// For anything else the resource is stripped, and the stripped value is written back
			// into the field.
			if (ProximityXMPPService.isGroupJID(contactJidOrPublicToken)) {
				XMLElement XMLElement = new XMLElement("publictoken");
				XMLElement.addAttr("xmlns", "proximity:publictoken");
				XMLElement.setBody(MyInfo.getMyPublicToken());
				packet.addElement(XMLElement);
			} else {
				contactJidOrPublicToken = ProximityXMPPService.strip_resource(contactJidOrPublicToken);
			}
			packet.addAttr("to", contactJidOrPublicToken);
			packet.addAttr("from", MyInfo.getMyJID());
			XMLElement e = new XMLElement("received");
			e.addAttr("xmlns", "urn:xmpp:receipts");
			// noforward="true" is set on the receipt; the received element carries the echoed
			// message ID.
			e.addAttr("noforward", "true");
			e.addAttr("id", getPacketID());
			packet.addElement(e);
			return packet;
		}
	}

	/**
	 * Sends a delivery receipt together with a chat state that reflects what the local UI is
	 * showing for that conversation.
	 */
	public static class SendDeliveredReceiptAction extends StandardXMPPAction {

		String contactJidOrPublicToken;
		ChatViewStateManager chatViewStateManager;

		public SendDeliveredReceiptAction(ChatViewStateManager chatViewStateManager, final String contactJidOrPublicToken, final String xmppid) {
			super();

			this.chatViewStateManager = chatViewStateManager;
			this.contactJidOrPublicToken = contactJidOrPublicToken;
			setPacketID(xmppid);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendDeliveredReceipt");

			// The state is composing when the open chat belongs to this sender and the user is
			// typing, active when it belongs to this sender but nobody is typing, and inactive
			// when another chat or no chat is showing.
			ContactObj currentChatContact = ChatViewActivity.getShowingContact();
			String chatStatusValue;
			// The showing contact's JID is compared with strip_resource of the target, so a
			// resource on the incoming address does not prevent a match.
			if (currentChatContact != null && currentChatContact.getJid() != null
					&& currentChatContact.getJid().equals(ProximityXMPPService.strip_resource(contactJidOrPublicToken))) {
				// A null current fragment counts as not typing and gives active.
				if (chatViewStateManager.getCurrentFragment() != null && chatViewStateManager.getCurrentFragment().areTyping()) {
					chatStatusValue = "composing";
				} else {
					chatStatusValue = "active";
				}
			} else {
				chatStatusValue = "inactive";
			}
			final XPacket packet = new XPacket("message");

			// Group targets get the local public token, as in SendDeliveredAckAction, but here the
			// to address is never stripped, and no noforward attribute is set on the receipt.
			if (ProximityXMPPService.isGroupJID(contactJidOrPublicToken)) {
				final XMLElement publicToken = new XMLElement("publictoken");
				publicToken.addAttr("xmlns", "proximity:publictoken");
				publicToken.setBody(MyInfo.getMyPublicToken());
				packet.addElement(publicToken);
			}
			packet.addAttr("to", contactJidOrPublicToken);
			packet.addAttr("from", MyInfo.getMyJID());

			final XMLElement e = new XMLElement("received");
			e.addAttr("xmlns", "urn:xmpp:receipts");
			e.addAttr("id", getPacketID());
			packet.addElement(e);
			final XMLElement activeEL = new XMLElement(chatStatusValue);
			activeEL.addAttr("xmlns", "http://jabber.org/protocol/chatstates");
			packet.addElement(activeEL);

			return packet;
		}
	}

	/**
	 * Requests a custom username with a proximity:customusernames:set iq whose single item carries
	 * the name; the caller's callback receives the server's answer.
	 */
	public static class AttemptToSetUsernameAction extends StandardXMPPAction {

		String username = null;

		public AttemptToSetUsernameAction(String username, IQPacketCallback resultCallback) {
			super();

			this.username = username;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "updateUserName");

			XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			iq.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:customusernames:set");
			XMLElement item = new XMLElement("item");
			item.setBody(username);
			query.addElement(item);
			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * A Runnable that carries the HlsStream built from S3 credentials; the code that runs it calls
	 * setStream first, so run() can read the stream through getStream().
	 */
	public static abstract class S3CredentialsReceivedCallback implements Runnable {

		private HlsStream stream;

		public HlsStream getStream() {
			return stream;
		}

		public void setStream(HlsStream stream) {
			this.stream = stream;
		}
	}

	public static void initS3Credentials(final BaseProximityInterface ctx, final String streamUUID, final S3CredentialsReceivedCallback callback) {
		final String uploadPrefix = MyInfo.getMyPublicTokenWithoutServerInfo() + "/" + streamUUID;
		IQPacketCallback callback2 = createIQPacketCallbackForInitS3CredentialsCallback((Context) ctx, streamUUID, uploadPrefix, callback);
		ctx.addXMPPAction(new GetMediaUploadDataAction(uploadPrefix + "/" + "*", callback2));
	}

	/**
	 * Fragment variant of the method above; the Context comes from getContext() instead of a cast,
	 * and the prefix and request token are built the same way.
	 */
	public static void initS3Credentials(final BaseProximityFragment ctx, final String streamUUID, final S3CredentialsReceivedCallback callback) {
		final String uploadPrefix = MyInfo.getMyPublicTokenWithoutServerInfo() + "/" + streamUUID;
		IQPacketCallback callback2 = createIQPacketCallbackForInitS3CredentialsCallback(ctx.getContext(), streamUUID, uploadPrefix, callback);
		ctx.addXMPPAction(new GetMediaUploadDataAction(uploadPrefix + "/" + "*", callback2));
	}

	/**
	 * Builds the reply handler shared by both initS3Credentials overloads; it closes over the
	 * context, UUID, prefix and caller callback.
	 */
	private static IQPacketCallback createIQPacketCallbackForInitS3CredentialsCallback(final Context ctx, final String streamUUID,
			final String uploadPrefix, final S3CredentialsReceivedCallback callback) {
		return new IQPacketCallback() {
			@Override
			public void onReceive(Packet packet) {
				// If ChatViewActivity already has an S3 upload manager for this stream, or no
				// callback was given, the reply is ignored.
				if (!ChatViewActivity.streamHasCurrentS3UploadManager(streamUUID)) {
					if (callback != null) {
						// Keys and session token come from the reply; the bucket name is read from
						// the app's string resources, and the region is fixed to US_EAST_1.
						S3TokenInfo s3TokenInfo = ParseHelper.getS3TokenInfo(packet);

						String bucket = ctx.getResources().getString(R.string.aws_bucket);
						HlsStream stream = new HlsStream();
						stream.setAwsKey(s3TokenInfo.getAwsAccessKey());
						stream.setAwsSecret(s3TokenInfo.getAwsSecretKey());
						stream.setToken(s3TokenInfo.getSessionToken());
						stream.setBucket(bucket);
						stream.setRegion(Regions.US_EAST_1.getName());
						stream.setPrefix(uploadPrefix);
						stream.setUUID(streamUUID);
						// Upload files are staged in a directory named after the stream UUID
						// inside the app cache directory.
						stream.setUploadDirectoryPath(new File(AndroidUtil.getCacheDir(ctx), streamUUID).getAbsolutePath());
						// The playlist URL is the endpoint, bucket, the prefix read back from the
						// stream after setPrefix, and all.m3u8; with endpoint E, bucket B and
						// prefix P it is E/B/P/all.m3u8.
						stream.setStreamUrl(ctx.getString(R.string.s3_endpoint) + "/" + bucket + "/" + stream.getAwsS3Prefix() + "/all.m3u8");

						// setStream must come before run(), since the callback reads the stream
						// through getStream().
						callback.setStream(stream);
						callback.run();
					}
				}
			}
		};
	}

	/**
	 * Requests upload credentials for a token, such as the prefix wildcard built by
	 * initS3Credentials, through a proximity:uploads get.
	 */
	public static class GetMediaUploadDataAction extends StandardXMPPAction {

		String token;

		public GetMediaUploadDataAction(String token, IQPacketCallback callback) {
			super();

			this.token = token;
			setResultCallback(callback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "getMediaUploadData");
			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			// Unlike the other iq builders in this class, this one also sets xmlns="jabber:client"
			// on the iq element.
			packet.addAttr("xmlns", "jabber:client");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:uploads");
			XMLElement tokenEL = new XMLElement("token");
			tokenEL.setBody(token);
			query.addElement(tokenEL);
			packet.addElement(query);
			return packet;
		}
	}

	/**
	 * Fetches the block list, a privacy list named "lynkjidblocklist-" followed by the local JID.
	 * SetBlockedUsersAction writes to the same name, so the two must stay in step.
	 */
	public static class GetBlockedUsersAction extends StandardXMPPAction {

		public GetBlockedUsersAction(IQPacketCallback resultCallback) {
			super();

			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "getBlockedUsers");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("id", getPacketID());

			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "jabber:iq:privacy");

			XMLElement list = new XMLElement("list");
			list.addAttr("name", "lynkjidblocklist-" + MyInfo.getMyJID());
			query.addElement(list);

			packet.addElement(query);

			return packet;
		}
	}

	/**
	 * Replaces the block list with the given JIDs and then sends a second iq that sets the default
	 * privacy list.
	 */
	public static class SetBlockedUsersAction extends StandardXMPPAction {

		ArrayList<String> blockedUserJIDs = null;
		/**
		 * Built only inside createPacket; it stays null until a packet has been built from a
		 * non-null list.
		 */
		StandardXMPPAction defaultListAction = null;

		public SetBlockedUsersAction(ArrayList<String> blockedUserJIDs, IQPacketCallback resultCallback) {
			super();
			this.blockedUserJIDs = blockedUserJIDs;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "setBlockedUsers");
			final XPacket packet;
			// A null list yields no packet and leaves defaultListAction null, so onXMPPReady sends
			// nothing extra.
			if (blockedUserJIDs != null) {
				packet = new XPacket("iq");
				packet.addAttr("type", "set");
				packet.addAttr("id", getPacketID());

				XMLElement query = new XMLElement("query");
				query.addAttr("xmlns", "jabber:iq:privacy");

				XMLElement list = new XMLElement("list");
				list.addAttr("name", "lynkjidblocklist-" + MyInfo.getMyJID());

				// Each JID becomes a deny item with order 0 and an empty message child. Under
				// standard privacy-list rules that child limits the block to message stanzas. All
				// items share the same order.
				for (String blockedUserJID : blockedUserJIDs) {
					XMLElement item = new XMLElement("item");
					item.addAttr("type", "jid");
					item.addAttr("value", blockedUserJID);
					item.addAttr("action", "deny");
					item.addAttr("order", "0");

					XMLElement message = new XMLElement("message");
					item.addElement(message);

					list.addElement(item);
				}

				query.addElement(list);

				packet.addElement(query);

				// A second iq is built here and sent as its own action right after this packet
				// (onXMPPReady), as the server names a default list only once it exists. It sets
				// the account's default privacy list, so blocking takes effect without the client
				// activating the list itself.
				final XPacket justAdded;
				justAdded = new XPacket("iq");
				justAdded.addAttr("type", "set");

				XMLElement query2 = new XMLElement("query");
				query2.addAttr("xmlns", "jabber:iq:privacy");

				XMLElement defaultEL = new XMLElement("default");
				query2.addElement(defaultEL);

				justAdded.addElement(query2);

				// With an empty list the default element gets no name, which under privacy-list
				// rules clears the default list. Example: [] sends an empty list plus <default/>,
				// while ["j"] names the list as the default.
				if (blockedUserJIDs.size() > 0) {
					defaultEL.addAttr("name", "lynkjidblocklist-" + MyInfo.getMyJID());
				}
				// The anonymous action only returns the prebuilt iq, so the second stanza is fixed
				// at the moment the first one is built.
				defaultListAction = new StandardXMPPAction() {

					@Override
					public XPacket createPacket() {
						return justAdded;
					}
				};
			} else {
				return null;
			}
			return packet;
		}

		/**
		 * super.onXMPPReady runs first, then the default-list action is set up and handed the same
		 * binder, so it follows the list update.
		 */
		@Override
		public void onXMPPReady(XMPPBinder binder) {
			super.onXMPPReady(binder);
			if (defaultListAction != null) {
				defaultListAction.setUpPacket();
				defaultListAction.onXMPPReady(binder);
			}
		}
	}

	/**
	 * Saves the user's preferences as JSON text inside a proximity:settings element in private
	 * storage; one constructor takes a result callback and the other does not.
	 */
	public static class UploadPreferencesAction extends StandardXMPPAction {

		JSONObject preferences = null;

		public UploadPreferencesAction(JSONObject preferences) {
			super();
			this.preferences = preferences;
		}

		public UploadPreferencesAction(JSONObject preferences, IQPacketCallback resultCallback) {
			super();

			this.preferences = preferences;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			// A null JSONObject gives no packet. Otherwise toString() produces compact JSON that
			// becomes the element body.
			if (preferences == null) {
				return null;
			}
			Log.d(TAG, "uploadPreferences");

			final XMLElement settings = new XMLElement("settings");
			settings.addAttr("xmlns", "proximity:settings");
			settings.setBody(preferences.toString());

			return createUploadToPrivateStoragePacket("proximity:settings", settings, getPacketID());
		}
	}

	/**
	 * Reads back the settings stored by UploadPreferencesAction by sending an empty
	 * proximity:settings element inside a jabber:iq:private get.
	 */
	public static class GetPreferencesAction extends StandardXMPPAction {

		public GetPreferencesAction(IQPacketCallback resultCallback) {
			super();

			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "getPreferences");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "jabber:iq:private");
			XMLElement settings = new XMLElement("settings");
			settings.addAttr("xmlns", "proximity:settings");
			query.addElement(settings);
			packet.addElement(query);
			return packet;
		}
	}

	/**
	 * Uploads changed address-book entries for server-side matching, one contact element per entry
	 * with phone, given and family attributes.
	 */
	public static class InitiateContactMatchingAction extends StandardXMPPAction {

		ArrayList<AddressBookEntry> changedEntries = null;

		public InitiateContactMatchingAction(ArrayList<AddressBookEntry> changedEntries, IQPacketCallback resultCallback) {
			super();
			this.changedEntries = changedEntries;

			// When no callback is given, a no-op one is registered.
			if (resultCallback != null) {
				setResultCallback(resultCallback);
			} else {
				setResultCallback(new IQPacketCallback() {

					@Override
					public void onReceive(Packet packet) {
					}
				});
			}

			// Setting the roster flag here means a FetchRosterAction created afterwards reads true
			// and builds no packet.
			MainActivity.setHaveTriedFetchRoster();
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "uploadAddressBook");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "set");
			packet.addAttr("id", getPacketID());

			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:contacts");

			// changedEntries must be non-null; an empty list sends a query with no contacts.
			for (AddressBookEntry ee : changedEntries) {
				XMLElement el = new XMLElement("contact");
				el.addAttr("phone", ee.getPhoneNumber());
				el.addAttr("given", ee.getGivenName());
				el.addAttr("family", ee.getFamilyName());
				query.addElement(el);
			}
			packet.addElement(query);
			return packet;
		}
	}

	/**
	 * Fetches a group's member list with a muc#admin get addressed to the group JID, asking for
	 * affiliation "all".
	 */
	public static class GetGroupRosterAction extends StandardXMPPAction {

		ContactObj contact;

		public GetGroupRosterAction(ContactObj contact) {
			super();
			this.contact = contact;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "getGroupRoster");

			XPacket packet = new XPacket("iq");
			packet.addAttr("type", "get");
			packet.addAttr("to", contact.getJid());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "http://jabber.org/protocol/muc#admin");
			XMLElement item = new XMLElement("item");
			item.addAttr("affiliation", "all");
			query.addElement(item);
			packet.addElement(query);
			return packet;
		}
	}

	/**
	 * Sends a "wave" chat message with a body, an empty badge element and a receipt request, and
	 * persists it until acked.
	 */
	public static class SendWaveMessageAction extends StandardXMPPAction {

		ContactObj contact;
		String messageBody;

		public SendWaveMessageAction(ChatViewStateManager chatViewStateManager, ContactObj contact, String messageBody) {
			super();
			this.contact = contact;
			this.messageBody = messageBody;
			setSaveToDiskUntilAcked(chatViewStateManager);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendWaveMessage");

			XPacket packet = new XPacket("message");
			String jidWithResource = null;

			// For phone users the phone number is added as a resource, for example u@h with phone
			// 15550100 becomes u@h/15550100. A contact without a JID passes null, and
			// Dao.updateMessageTo gets the public token as well.
			if (contact.getJid() != null) {
				jidWithResource = contact.getJid();
				if (contact.isPhoneUser()) {
					jidWithResource = jidWithResource + "/" + contact.getPhoneNumber();
				}
			}

			Dao.updateMessageTo(packet, jidWithResource, contact.getPublictoken(), 2);

			// subtype="wave" is what marks this message apart from an ordinary body message of the
			// same shape.
			packet.addAttr("subtype", "wave");
			packet.addAttr("id", getPacketID());
			XMLElement bodyEL = new XMLElement("body");
			bodyEL.setBody(messageBody);
			packet.addElement(bodyEL);
			XMLElement badgeEL = new XMLElement("badge");
			packet.addElement(badgeEL);
			Dao.addReceiptRequest(packet);

			return packet;
		}
	}

	/**
	 * Removes a JID from the roster with a standard roster set whose item has
	 * subscription="remove".
	 */
	public static class RemoveJidFromRosterAction extends StandardXMPPAction {

		String contactJID;

		public RemoveJidFromRosterAction(String jid) {
			super();
			contactJID = jid;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "addJidToRoster");

			final XPacket removeFromRoster = new XPacket("iq");
			removeFromRoster.addAttr("type", "set");
			final XMLElement removeQuery = new XMLElement("query");
			removeQuery.addAttr("xmlns", "jabber:iq:roster");
			final XMLElement removeItem = new XMLElement("item");
			removeItem.addAttr("jid", contactJID);
			removeItem.addAttr("subscription", "remove");
			removeQuery.addElement(removeItem);
			removeFromRoster.addElement(removeQuery);

			return removeFromRoster;
		}
	}

	/**
	 * Adds a JID to the roster with a roster set item that carries only the jid attribute.
	 */
	public static class AddJidToRosterAction extends StandardXMPPAction {

		String contactJID;

		public AddJidToRosterAction(String jid) {
			super();
			contactJID = jid;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "addJidToRoster");

			final XPacket addToRoster = new XPacket("iq");
			addToRoster.addAttr("type", "set");
			final XMLElement addQuery = new XMLElement("query");
			addQuery.addAttr("xmlns", "jabber:iq:roster");
			final XMLElement addItem = new XMLElement("item");
			addItem.addAttr("jid", contactJID);
			addQuery.addElement(addItem);
			addToRoster.addElement(addQuery);

			return addToRoster;
		}
	}

	/**
	 * Asks to subscribe to a contact's presence with a presence of type subscribe.
	 */
	public static class SendContactSubscriptionRequestAction extends StandardXMPPAction {

		String contactJid;

		public SendContactSubscriptionRequestAction(final String contactJid) {
			super();
			this.contactJid = contactJid;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendSubscriptionRequest");
			final XPacket pres = new XPacket("presence");
			pres.addAttr("to", contactJid);
			pres.addAttr("type", "subscribe");
			return pres;
		}
	}

	/**
	 * Sends a reaction to a message. The packet ID is the caller's xmppId, so the stanza's id
	 * matches the ID the caller already holds; the message is persisted until acked.
	 */
	public static class SendReactionMessageAction extends StandardXMPPAction {

		ContactObj contactObj;
		String reaction;
		String reactat;
		String reactto;
		String status;

		public SendReactionMessageAction(ChatViewStateManager chatViewStateManager, ContactObj contactObj, String xmppId, String reaction,
				String reactat, String reactto, String status) {
			super();
			this.contactObj = contactObj;
			this.reaction = reaction;
			this.reactat = reactat;
			this.reactto = reactto;
			this.status = status;
			setPacketID(xmppId);
			setSaveToDiskUntilAcked(chatViewStateManager);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendReactionMessage");

			XPacket packet = new XPacket("message");
			String jidWithResource = null;

			// The address is built as in SendWaveMessageAction: the phone number is added as a
			// resource for phone users, and null is passed when there is no JID.
			if (contactObj.getJid() != null) {
				jidWithResource = contactObj.getJid();
				if (contactObj.isPhoneUser()) {
					jidWithResource = jidWithResource + "/" + contactObj.getPhoneNumber();
				}
			}

			Dao.updateMessageTo(packet, jidWithResource, contactObj.getPublictoken(), 0);

			packet.addAttr("id", getPacketID());

			// Child order is reaction, status, reactat, reactto, the active chat state, the
			// receipt request, and finally the sender nick.
			XMLElement reactEL = new XMLElement("reaction");
			reactEL.setBody(reaction);
			packet.addElement(reactEL);

			XMLElement statusEL = new XMLElement("status");
			statusEL.setBody(status);
			packet.addElement(statusEL);

			XMLElement reactatEL = new XMLElement("reactat");
			reactatEL.setBody(reactat);
			packet.addElement(reactatEL);

			XMLElement reacttoEL = new XMLElement("reactto");
			reacttoEL.setBody(reactto);
			packet.addElement(reacttoEL);

			XMLElement activeEL = new XMLElement("active");
			activeEL.addAttr("xmlns", "http://jabber.org/protocol/chatstates");
			packet.addElement(activeEL);

			Dao.addReceiptRequest(packet);

			packet.addElement(Dao.generateNick());

			return packet;
		}
	}

	/**
	 * Sends a system message with a body and an empty badge element, addressed like a wave message
	 * but without the wave subtype, and persisted until acked.
	 */
	public static class SendSystemMessageAction extends StandardXMPPAction {

		ContactObj contact;
		String body;

		public SendSystemMessageAction(ChatViewStateManager chatViewStateManager, ContactObj contact, String messageBody) {
			super();
			this.body = messageBody;
			this.contact = contact;
			setSaveToDiskUntilAcked(chatViewStateManager);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendSystemMessage");

			XPacket packet = new XPacket("message");
			String jidWithResource = null;

			if (contact.getJid() != null) {
				jidWithResource = contact.getJid();
				if (contact.isPhoneUser()) {
					jidWithResource = jidWithResource + "/" + contact.getPhoneNumber();
				}
			}

			// The integer given to Dao.updateMessageTo here differs from the one used for waves
			// and ordinary messages.
			Dao.updateMessageTo(packet, jidWithResource, contact.getPublictoken(), 1);

			packet.addAttr("id", getPacketID());
			XMLElement bodyEL = new XMLElement("body");
			bodyEL.setBody(body);
			packet.addElement(bodyEL);
			XMLElement badgeEL = new XMLElement("badge");
			packet.addElement(badgeEL);
			Dao.addReceiptRequest(packet);

			return packet;
		}
	}

	// sends the saved message once XMPP is ready
	public static class SendMessageAction extends CustomXMPPAction {

		ChatHistoryRow row;

		/**
		 * The packet ID is taken from the stored row's xmppid, so the action and the saved message
		 * share one ID; row must be non-null. onXMPPReady hands the row itself to
		 * sendSavedMessage.
		 */
		public SendMessageAction(ChatHistoryRow row) {
			super();
			this.row = row;
			setPacketID(row.xmppid);
		}

		@Override
		public void onXMPPReady(XMPPBinder binder) {
			binder.sendSavedMessage(row);
		}
	}

	/**
	 * Sends a bare chat state notification with no id, body or receipt.
	 */
	public static class SendChatStatusAction extends StandardXMPPAction {

		final ContactObj contact;
		final String status;

		public SendChatStatusAction(final ContactObj contact, final String status) {

			super();

			this.contact = contact;
			this.status = status;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendChatStatus");

			final XPacket packet = new XPacket("message");
			Dao.updateMessageTo(packet, contact.getJid(), contact.getPublictoken(), 0);
			final XMLElement e = new XMLElement(status);
			e.addAttr("xmlns", "http://jabber.org/protocol/chatstates");
			packet.addElement(e);
			return packet;
		}
	}

	/**
	 * Submits the verification code during registration, before authentication. It adds the code,
	 * a generated password and the login resource to the registration packet.
	 */
	public static class SendVerificationCodeAction extends UnauthenticatedStandardXMPPAction {

		String enteredCode;
		String enteredPhone;
		String enteredCC;
		String loginResource;
		Context ctx;

		public SendVerificationCodeAction(Context ctx, String enteredCC, String enteredPhone, String enteredCode, final String loginResource,
				IQPacketCallback cbk) {
			super();

			this.ctx = ctx;
			this.enteredCode = enteredCode;
			this.enteredPhone = enteredPhone;
			this.enteredCC = enteredCC;
			this.loginResource = loginResource;
			setResultCallback(cbk);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendVerificationCode");

			final XPacket iq = Dao.generateRegistrationPacket(getPacketID(), enteredCC, enteredPhone);
			final XMLElement request = new XMLElement("verificationcode");
			request.setBody(enteredCode);
			final XMLElement passwordEl = new XMLElement("password");
			// The password comes from MyInfo.generatePassword(ctx) when the packet is built.
			passwordEl.setBody(MyInfo.generatePassword(ctx));
			final XMLElement resourceEl = new XMLElement("resource");
			resourceEl.setBody(loginResource);
			// The first sub-element of the packet from Dao.generateRegistrationPacket is taken as
			// the container and must be an XMLElement; the three new children are added inside it.
			XMLElement e = (XMLElement) iq.getSubElements().get(0);
			e.addElement(request);
			e.addElement(passwordEl);
			e.addElement(resourceEl);

			return iq;
		}
	}

	/**
	 * Requests that a verification code be sent to the given phone number, using a packet ID
	 * chosen by the caller.
	 */
	public static class RequestVerificationCodeAction extends UnauthenticatedStandardXMPPAction {

		String enteredPhone;
		String enteredCC;

		public RequestVerificationCodeAction(String enteredCC, String enteredPhone, final String packetId, IQPacketCallback resultCallback) {
			this.enteredPhone = enteredPhone;
			this.enteredCC = enteredCC;
			setPacketID(packetId);
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "requestVerificationCode");
			final XPacket iq = Dao.generateRegistrationPacket(getPacketID(), enteredCC, enteredPhone);
			final XMLElement request = new XMLElement("verificationrequest");
			// The empty verificationrequest marker goes into the same container element that
			// SendVerificationCodeAction fills.
			XMLElement e = (XMLElement) iq.getSubElements().get(0);
			e.addElement(request);
			return iq;
		}
	}

	/**
	 * Requests a verification call instead of a code. It has the same packet shape with a
	 * verificationcallrequest marker and no caller-supplied ID.
	 */
	public static class RequestVerificationCallAction extends UnauthenticatedStandardXMPPAction {

		String enteredPhone;
		String enteredCC;

		public RequestVerificationCallAction(String enteredCC, String enteredPhone, IQPacketCallback resultCallback) {
			this.enteredPhone = enteredPhone;
			this.enteredCC = enteredCC;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "requestVerificationCall");
			final XPacket iq = Dao.generateRegistrationPacket(getPacketID(), enteredCC, enteredPhone);
			final XMLElement request = new XMLElement("verificationcallrequest");
			XMLElement e = (XMLElement) iq.getSubElements().get(0);
			e.addElement(request);
			return iq;
		}
	}

	/**
	 * Pages back through a group chat's history by asking the chat JID for messages older than a
	 * timestamp.
	 */
	public static class FetchChatHistoryAction extends StandardXMPPAction {

		String jid;
		double oldestMessageTimestamp;

		public FetchChatHistoryAction(final String jid, final double oldestMessageTimestamp, IQPacketCallback resultCallback) {
			super();

			this.jid = jid;
			this.oldestMessageTimestamp = oldestMessageTimestamp;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "fetchChatHistory");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "get");
			iq.addAttr("id", getPacketID());
			iq.addAttr("to", jid);
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:muchistory");
			XMLElement oldtimestamp = new XMLElement("oldtimestamp");

			// The English symbols force '.' as the decimal separator in every locale. The pattern
			// keeps up to five fractional digits, with no trailing zeros and no grouping. Example:
			// 1500.123456 becomes "1500.12346" and 1500.0 becomes "1500".
			String oldTimestampString = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.ENGLISH))
					.format(oldestMessageTimestamp);
			oldtimestamp.setBody(oldTimestampString);
			query.addElement(oldtimestamp);
			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * Previews a subgroup's history without joining it by naming the network and the channel in a
	 * proximity:channels:preview get.
	 */
	public static class PreviewSubgroupHistoryAction extends StandardXMPPAction {

		String superGroupJID;
		String subgroupName;

		public PreviewSubgroupHistoryAction(final String superGroupJID, final String subgroupName, IQPacketCallback resultCallback) {
			super();

			this.superGroupJID = superGroupJID;
			this.subgroupName = subgroupName;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "previewSubgroupHistory");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "get");
			iq.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:channels:preview");
			XMLElement network = new XMLElement("network");
			network.setBody(superGroupJID);
			query.addElement(network);
			XMLElement channel = new XMLElement("channel");
			channel.setBody(subgroupName);
			query.addElement(channel);
			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * Lists the subgroups of a network through a proximity:channels get that names the network.
	 */
	public static class FetchSubgroupsAction extends StandardXMPPAction {

		String superGroupJID;

		public FetchSubgroupsAction(final String superGroupJID, IQPacketCallback resultCallback) {
			super();

			this.superGroupJID = superGroupJID;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "fetchSubgroups");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "get");
			iq.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:channels");
			XMLElement network = new XMLElement("network");
			network.setBody(superGroupJID);
			query.addElement(network);
			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * Invites contacts to a subgroup through a proximity:channels:members set that names the
	 * network, the channel and the invites.
	 */
	public static class InviteToSubgroupAction extends StandardXMPPAction {

		String superGroupJID;
		String subgroupName;
		Collection<ContactObj> invitees;

		public InviteToSubgroupAction(final String superGroupJID, final String subgroupName, Collection<ContactObj> invitees,
				IQPacketCallback resultCallback) {

			super();

			this.superGroupJID = superGroupJID;
			this.subgroupName = subgroupName;
			this.invitees = invitees;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "inviteToSubgroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			iq.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:channels:members");
			XMLElement network = new XMLElement("network");
			// Dao.cutNetworkIfNeeded may change the network JID before it is written;
			// JoinSubgroupAction does the same.
			String networkJID = Dao.cutNetworkIfNeeded(superGroupJID);
			network.setBody(networkJID);
			query.addElement(network);
			XMLElement channel = new XMLElement("channel");
			channel.setBody(subgroupName);
			query.addElement(channel);
			if (invitees != null) {
				XMLElement invites = new XMLElement("invites");
				// Each invite is addressed to the contact JID, with the phone number as resource
				// for phone users, and carries a recipient nick made from the display name.
				for (ContactObj contact : invitees) {
					final XMLElement invite = new XMLElement("invite");
					String contactJID = contact.getJid();
					if (contactJID != null && contact.isPhoneUser()) {
						contactJID = contactJID + "/" + contact.getPhoneNumber();
					}
					invite.addAttr("to", contactJID);
					invite.addElement(Dao.generateRecipientNick(contact.getDisplayableName()));
					invites.addElement(invite);
				}
				query.addElement(invites);
				iq.addElement(query);
			}

			return iq;
		}
	}

	/**
	 * Joins a subgroup with the same namespace, network and channel elements as
	 * InviteToSubgroupAction but without invites.
	 */
	public static class JoinSubgroupAction extends StandardXMPPAction {

		String superGroupJID;
		String subgroupName;

		public JoinSubgroupAction(final String superGroupJID, final String subgroupName, IQPacketCallback resultCallback) {
			super();

			this.superGroupJID = superGroupJID;
			this.subgroupName = subgroupName;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "joinSubgroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			iq.addAttr("id", getPacketID());
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:channels:members");
			final XMLElement network = new XMLElement("network");
			String networkJID = Dao.cutNetworkIfNeeded(superGroupJID);
			network.setBody(networkJID);
			query.addElement(network);
			final XMLElement channel = new XMLElement("channel");
			String channelName = subgroupName;
			channel.setBody(channelName);
			query.addElement(channel);
			iq.addElement(query);

			return iq;
		}
	}

	/**
	 * Creates a subgroup in a network and can invite contacts in the same request.
	 */
	public static class CreateSubgroupAction extends StandardXMPPAction {

		String superGroupJID;
		String subgroupName;
		int subgroupType;
		Collection<ContactObj> invitees;

		public CreateSubgroupAction(final String superGroupJID, final String subgroupName, int subgroupType, Collection<ContactObj> invitees,
				IQPacketCallback resultCallback) {
			super();

			this.superGroupJID = superGroupJID;
			this.subgroupName = subgroupName;
			this.subgroupType = subgroupType;
			this.invitees = invitees;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "createSubgroup");
			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			iq.addAttr("id", getPacketID());
			XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:channels");
			XMLElement network = new XMLElement("network");
			network.setBody(superGroupJID);
			query.addElement(network);
			XMLElement channel = new XMLElement("channel");
			channel.setBody(subgroupName);
			// Only TYPE_PRIVATE_CHANNEL produces "private"; every other value of subgroupType is
			// sent as "public".
			channel.addAttr("type", subgroupType == ContactObj.TYPE_PRIVATE_CHANNEL ? "private" : "public");
			query.addElement(channel);

			// loop through invitees and invite them to channel
			if (invitees != null) {
				XMLElement invites = new XMLElement("invites");
				for (ContactObj contact : invitees) {
					final XMLElement invite = new XMLElement("invite");
					String contactJID = contact.getJid();
					if (contactJID != null && contact.isPhoneUser()) {
						contactJID = contactJID + "/" + contact.getPhoneNumber();
					}
					invite.addAttr("to", contactJID);
					invite.addElement(Dao.generateRecipientNick(contact.getDisplayableName()));
					invites.addElement(invite);
				}
				query.addElement(invites);
			}
			iq.addElement(query);

			return iq;
		}
	}

	/**
	 * Removes a member from a network: a network element with type="kick" plus a member element
	 * holding the username.
	 */
	public static class KickFromSuperGroupAction extends StandardXMPPAction {

		String superGroupJID;
		String jidUsernameToKick;

		public KickFromSuperGroupAction(final String superGroupJID, final String jidUsernameToKick) {

			super();

			this.superGroupJID = superGroupJID;
			this.jidUsernameToKick = jidUsernameToKick;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "kickFromSuperGroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:networks:members");
			final XMLElement network = new XMLElement("network");
			network.addAttr("type", "kick");
			network.setBody(superGroupJID);
			query.addElement(network);

			final XMLElement userTag = new XMLElement("member");
			userTag.setBody(jidUsernameToKick);

			query.addElement(userTag);
			iq.addElement(query);

			return iq;
		}
	}

	/**
	 * Leaves a network: the same namespace as kicking, with type="exit" and no member element.
	 */
	public static class LeaveSuperGroupAction extends StandardXMPPAction {

		String superGroupJID;

		public LeaveSuperGroupAction(final String superGroupJID, IQPacketCallback resultCallback) {

			super();

			this.superGroupJID = superGroupJID;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "leaveSuperGroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			iq.addAttr("id", getPacketID());
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:networks:members");
			final XMLElement network = new XMLElement("network");
			network.addAttr("type", "exit");
			network.setBody(superGroupJID);
			query.addElement(network);
			iq.addElement(query);

			return iq;
		}
	}

	/**
	 * Lists a network's members with a proximity:networks:members get that only names the network.
	 */
	public static class FetchSuperGroupMembersAction extends StandardXMPPAction {

		String superGroupJID;

		public FetchSuperGroupMembersAction(final String superGroupJID, IQPacketCallback resultCallback) {
			super();

			this.superGroupJID = superGroupJID;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "fetchSuperGroupMembers");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "get");
			iq.addAttr("id", getPacketID());
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:networks:members");
			final XMLElement network = new XMLElement("network");
			network.setBody(superGroupJID);
			query.addElement(network);
			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * Lists the networks available to the user with an empty proximity:networks get; the caller's
	 * callback receives the reply.
	 */
	public static class FetchSuperGroupsAction extends StandardXMPPAction {

		public FetchSuperGroupsAction(IQPacketCallback resultCallback) {
			super();
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "fetchSuperGroups");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "get");
			iq.addAttr("id", getPacketID());
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:networks");
			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * Invites contacts to a network, using the same per-contact invite elements as the subgroup
	 * actions.
	 */
	public static class InviteToSuperGroupAction extends StandardXMPPAction {

		String superGroupJID;
		Collection<ContactObj> invitees;

		public InviteToSuperGroupAction(final String superGroupJID, Collection<ContactObj> invitees, IQPacketCallback resultCallback) {
			super();

			this.superGroupJID = superGroupJID;
			this.invitees = invitees;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "inviteToSuperGroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			iq.addAttr("id", getPacketID());
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:networks:members");
			final XMLElement network = new XMLElement("network");
			network.setBody(superGroupJID);
			query.addElement(network);

			// A null collection gives no packet at all; an empty one still sends an empty invites
			// element.
			if (invitees != null) {
				XMLElement invites = new XMLElement("invites");
				for (ContactObj contact : invitees) {
					final XMLElement invite = new XMLElement("invite");
					String contactJID = contact.getJid();
					if (contactJID != null && contact.isPhoneUser()) {
						contactJID = contactJID + "/" + contact.getPhoneNumber();
					}
					invite.addAttr("to", contactJID);
					invite.addElement(Dao.generateRecipientNick(contact.getDisplayableName()));
					invites.addElement(invite);
				}
				query.addElement(invites);

				iq.addElement(query);

			} else {
				return null;
			}

			return iq;
		}
	}

	/**
	 * Edits a network's details. The network element is always sent, while color, name and
	 * description are included only when non-null; for example, passing only a name sends network
	 * plus name.
	 */
	public static class UpdateSuperGroupAction extends StandardXMPPAction {

		String jid;
		String name;
		String color;
		String description;

		public UpdateSuperGroupAction(final String jid, final String name, final String color, final String description) {

			super();

			this.jid = jid;
			this.name = name;
			this.color = color;
			this.description = description;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "updateSuperGroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:networks:modify");
			final XMLElement network = new XMLElement("network");
			network.setBody(jid);
			query.addElement(network);

			if (color != null) {
				final XMLElement colorEl = new XMLElement("color");
				colorEl.setBody(color);
				query.addElement(colorEl);
			}
			if (name != null) {
				final XMLElement nameEl = new XMLElement("name");
				nameEl.setBody(name);
				query.addElement(nameEl);
			}
			if (description != null) {
				final XMLElement descriptionEl = new XMLElement("description");
				descriptionEl.setBody(description);
				query.addElement(descriptionEl);
			}

			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * Creates a network, optionally seeded from an existing group with a new subgroup, and
	 * optionally with invitees.
	 */
	public static class CreateSuperGroupAction extends StandardXMPPAction {

		String jid;
		String name;
		String color;
		String description;
		String seedGroupJID;
		String newSubgroupName;
		boolean newSubgroupIsPublic;
		Collection<ContactObj> invitees;

		public CreateSuperGroupAction(final String jid, final String name, final String color, final String description,
				Collection<ContactObj> invitees, IQPacketCallback callback) {

			// The invitees-only form passes no seed group and no subgroup name, and the unused
			// public flag defaults to true.
			this(jid, name, color, description, null, null, true, invitees, callback);
		}

		public CreateSuperGroupAction(final String jid, final String name, final String color, final String description,
				final String seedGroupJID, final String newSubgroupName, final boolean newSubgroupIsPublic, IQPacketCallback callback) {

			// The seed form passes null invitees, so createPacket writes no invites element.
			this(jid, name, color, description, seedGroupJID, newSubgroupName, newSubgroupIsPublic, null, callback);
		}

		public CreateSuperGroupAction(final String jid, final String name, final String color, final String description,
				final String seedGroupJID, final String newSubgroupName, final boolean newSubgroupIsPublic, Collection<ContactObj> invitees,
				IQPacketCallback callback) {

			super();

			this.jid = jid;
			this.name = name;
			this.color = color;
			this.description = description;
			this.seedGroupJID = seedGroupJID;
			this.newSubgroupName = newSubgroupName;
			this.newSubgroupIsPublic = newSubgroupIsPublic;
			this.invitees = invitees;
			setResultCallback(callback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "createSuperGroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("type", "set");
			iq.addAttr("id", getPacketID());
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:networks");
			final XMLElement network = new XMLElement("network");
			network.setBody(jid);
			query.addElement(network);
			final XMLElement color = new XMLElement("color");
			// A missing color is replaced with a random team color and stored in the field, so
			// building the packet again reuses that color.
			if (this.color == null) {
				this.color = ColorChooserActivity.getRandomTeamColor();
			}
			color.setBody(this.color);
			query.addElement(color);
			final XMLElement name = new XMLElement("name");
			name.setBody(this.name);
			query.addElement(name);

			// The subgroup name and its public or private type are sent only when a seed group JID
			// is present.
			if (seedGroupJID != null) {
				XMLElement xe = new XMLElement("seedgroupjid");
				xe.setBody(seedGroupJID);
				query.addElement(xe);

				xe = new XMLElement("newsubgroupname");
				xe.setBody(newSubgroupName);
				xe.addAttr("type", newSubgroupIsPublic ? "public" : "private");
				query.addElement(xe);
			}

			if (description != null) {
				final XMLElement descriptionEl = new XMLElement("description");
				descriptionEl.setBody(description);
				query.addElement(descriptionEl);
			}

			if (invitees != null) {
				// Send misc. invitees to the network
				XMLElement invites = new XMLElement("invites");
				for (ContactObj contact : invitees) {
					final XMLElement invite = new XMLElement("invite");
					String contactJID = contact.getJid();
					if (contactJID != null && contact.isPhoneUser()) {
						contactJID = contactJID + "/" + contact.getPhoneNumber();
					}
					invite.addAttr("to", contactJID);
					invite.addElement(Dao.generateRecipientNick(contact.getDisplayableName()));
					invites.addElement(invite);
				}
				query.addElement(invites);
			}

			iq.addElement(query);

			return iq;
		}
	}

	/**
	 * Creates a group room. The constructor first stores a completion runnable in the contacts
	 * state manager for this JID; ctx must also be an Activity for the cast.
	 */
	public static class CreateGroupAction extends StandardXMPPAction {

		String jid;

		public CreateGroupAction(final String jid, final Collection<Integer> selectedPositions, final BaseProximityInterface ctx) {
			super();

			this.jid = jid;
			ctx.getContactsStateManager().generateAndStoreGroupCreationCompletionRunnable(jid, selectedPositions, false, (Activity) ctx);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "createGroup");

			final XPacket toCreateRoom = new XPacket("presence");
			toCreateRoom.addAttr("from", MyInfo.getMyJID());
			// Standard MUC room entry: a presence to the room JID with the local XMPP username as
			// resource, carrying an empty muc x element.
			toCreateRoom.addAttr("to", ProximityXMPPService.add_resource(jid, MyInfo.getXMPPUsername()));

			final XMLElement subx = new XMLElement("x");
			subx.addAttr("xmlns", "http://jabber.org/protocol/muc");
			toCreateRoom.addElement(subx);
			return toCreateRoom;
		}
	}

	/**
	 * Removes a member from a group or subgroup with a proximity:muc:members set addressed to the
	 * group, using a type element of "kick" and a member element.
	 */
	public static class KickFromGroupOrSubgroupAction extends StandardXMPPAction {

		String groupJID;
		String jidUsernameToKick;

		public KickFromGroupOrSubgroupAction(final String groupJID, final String jidUsernameToKick) {

			super();

			this.groupJID = groupJID;
			this.jidUsernameToKick = jidUsernameToKick;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "kickFromGroupOrSubgroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("to", groupJID);
			iq.addAttr("type", "set");
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:muc:members");
			final XMLElement type = new XMLElement("type");
			type.setBody("kick");
			query.addElement(type);

			final XMLElement userTag = new XMLElement("member");
			userTag.setBody(jidUsernameToKick);
			query.addElement(userTag);
			iq.addElement(query);

			return iq;
		}
	}

	/**
	 * Invites several users to a group with one MUC invite message and requests a receipt.
	 */
	public static class SendGroupInviteAction extends StandardXMPPAction {

		String groupJID = null;
		ArrayList<String> inviteeIDs = null;
		String toNicks = null;

		public SendGroupInviteAction(final String groupJID, final ArrayList<String> inviteeIDs, final String toNicks) {
			super();
			this.groupJID = groupJID;
			this.inviteeIDs = inviteeIDs;
			this.toNicks = toNicks;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendGroupInvite");
			XPacket sendGroupInvite = null;
			// A null or empty invitee list yields no packet. Otherwise all invitees share one
			// invite element, for example ["a","b"] becomes to="a,b", and toNicks fills a single
			// recipientnick element.
			if (inviteeIDs != null && inviteeIDs.size() > 0) {
				sendGroupInvite = new XPacket("message");
				sendGroupInvite.addAttr("to", groupJID);
				final XMLElement subx = new XMLElement("x");
				subx.addAttr("xmlns", "http://jabber.org/protocol/muc#user");
				final XMLElement invite = new XMLElement("invite");
				invite.addAttr("to", TextUtils.join(",", inviteeIDs));
				subx.addElement(invite);
				final XMLElement recipientNick = new XMLElement("recipientnick");
				recipientNick.addAttr("xmlns", "http://jabber.org/protocol/nick");
				recipientNick.setBody(toNicks);
				sendGroupInvite.addElement(recipientNick);
				sendGroupInvite.addElement(subx);
				sendGroupInvite.addElement(Dao.generateNick());
				Dao.addReceiptRequest(sendGroupInvite);
			}

			return sendGroupInvite;
		}
	}

	/**
	 * Looks up a profile by temporary token; on an error reply NearbyStateManager.getNewTokenFor
	 * is called for that token, and successful replies are not handled here.
	 */
	public static class LookUpTempTokenVCardAction extends StandardXMPPAction {

		String tempToken;

		public LookUpTempTokenVCardAction(final String tempToken) {
			super();

			this.tempToken = tempToken;
			setResultCallback(new IQPacketCallback() {
				@Override
				public void onReceive(Packet packet) {
					if (packet.getError() != null) {
						NearbyStateManager.getNewTokenFor(tempToken);
					}
				}
			});
		}

		@Override
		public XPacket createPacket() {
			XPacket packetGet = null;
			// A null token gives no packet.
			if (tempToken != null) {
				Log.d(TAG, "PublicVCardRequest");

				packetGet = new XPacket("iq");
				packetGet.addAttr("type", "get");
				packetGet.addAttr("id", getPacketID());
				XMLElement query = new XMLElement("query");
				query.addAttr("xmlns", "proximity:vcardlookup");

				XMLElement e = new XMLElement("temptoken");
				// Uppercasing with Locale.US keeps the result independent of the device locale,
				// where rules such as Turkish dotted and dotless i would otherwise change the
				// letters.
				e.setBody(tempToken.toUpperCase(Locale.US));
				query.addElement(e);
				packetGet.addElement(query);
			}

			return packetGet;
		}
	}

	/**
	 * Builds a standard vcard-temp get. It is addressed to the JID when one exists and otherwise
	 * to the public token, and it is shared by the two vCard lookup actions.
	 */
	public static XPacket createVCardRequestPacket(final String packetID, final String jid, final String publicToken) {
		final XPacket packetGet = new XPacket("iq");
		packetGet.addAttr("id", packetID);
		packetGet.addAttr("type", "get");
		packetGet.addAttr("to", jid == null ? publicToken : jid);
		XMLElement el = new XMLElement("vCard");
		el.addAttr("xmlns", "vcard-temp");
		packetGet.addElement(el);

		return packetGet;
	}

	/**
	 * Fetches the local user's own vCard, addressed by MyInfo's JID with the public token as
	 * fallback.
	 */
	public static class LookUpMyVCardAction extends StandardXMPPAction {

		public LookUpMyVCardAction(IQPacketCallback resultCallback) {
			super();
			setResultCallback(resultCallback);
		}

		//same as above, just with an explicit packetID
		public LookUpMyVCardAction(final String packetID, IQPacketCallback resultCallback) {
			super();
			setPacketID(packetID);
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "MyVCardRequest");

			return createVCardRequestPacket(getPacketID(), MyInfo.getMyJID(), MyInfo.getMyPublicToken());
		}
	}

	/**
	 * Fetches a contact's vCard by JID or public token and passes the reply to the caller's
	 * callback.
	 */
	public static class LookUpVCardAction extends StandardXMPPAction {

		String contactJID;
		String contactPublicToken;

		public LookUpVCardAction(String jid, String publicToken, IQPacketCallback resultCallback) {
			super();

			contactJID = jid;
			contactPublicToken = publicToken;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "VCardRequest");

			return createVCardRequestPacket(getPacketID(), contactJID, contactPublicToken);
		}
	}

	/**
	 * Publishes the local user's vCard after first storing it on the local contact record.
	 */
	public static class UploadMyVCardAction extends StandardXMPPAction {

		VCard vc;
		BaseProximityInterface ctx;

		public UploadMyVCardAction(BaseProximityInterface ctx, VCard vc) {
			super();

			this.vc = vc;
			this.ctx = ctx;
		}

		public UploadMyVCardAction(BaseProximityInterface ctx, VCard vc, IQPacketCallback resultCallback) {
			super();

			this.vc = vc;
			this.ctx = ctx;
			setResultCallback(resultCallback);
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "uploadVCard");

			// With no vCard supplied, one is built from MyInfo: names, full avatar, JID and a
			// PUBLICTOKEN field.
			if (vc == null) {
				vc = new VCard();
				vc.setFirstName(MyInfo.getFirstName());
				vc.setLastName(MyInfo.getLastName());
				vc.setAvatar(MyInfo.getFullAvatar((Context) ctx));
				vc.setJabberId(MyInfo.getMyJID());
				vc.setField("PUBLICTOKEN", MyInfo.getMyPublicToken());
			}
			// Map keys are case-sensitive, so both spellings of the PHONEUSER field are removed
			// before upload.
			vc.getOtherSimpleFields().remove("PHONEUSER");
			vc.getOtherSimpleFields().remove("phoneuser");

			final XPacket iq;

			// update the vcard in the database
			ContactObj myContact = MyInfo.getMyContact((Context) ctx);
			// Without a stored own contact the app is sent to registration and no packet is built;
			// ctx must be an Activity for that cast and a Context for the others.
			if (myContact == null) {
				XMPPBinder.moveToRegistration((Activity) ctx);
				iq = null;
			} else {
				myContact.setVcard(vc, true);
				ctx.getContactsStateManager().save(myContact);

				// The avatar bytes stored on the contact replace the vCard's avatar when they are
				// non-empty.
				final byte[] b = myContact.getAvatarAsBytes();
				if (b != null && b.length > 0) {
					vc.setAvatar(b);
				}

				iq = new XPacket("iq");
				iq.addAttr("type", "set");
				iq.addAttr("id", getPacketID());
				// The iq body is the vCard's own XML from toString(), sent as a set with no to
				// attribute.
				iq.setBody(vc.toString());
			}
			return iq;
		}
	}

	/**
	 * Sends a presence whose type and recipient are both optional.
	 */
	public static class SendPresenceAction extends StandardXMPPAction {

		Presence.Type type;
		String to;

		public SendPresenceAction(String to, Presence.Type type) {
			super();

			this.type = type;
			this.to = to;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "sendPresence");

			final XPacket pres = new XPacket("presence");
			// Under XMPP rules, a null type leaves out the attribute, which means available
			// presence; a null to leaves out the recipient, so the presence goes to the server.
			if (type != null) {
				pres.addAttr("type", type.toString());
			}
			if (to != null) {
				pres.addAttr("to", to);
			}
			return pres;
		}
	}

	/**
	 * Stores the push registration ID in private storage under proximity:gcmtoken, with an empty
	 * type attribute.
	 */
	public static class UploadGCMTokenAction extends StandardXMPPAction {

		String regId;

		public UploadGCMTokenAction(String regId) {
			super();
			this.regId = regId;
		}

		@Override
		public XPacket createPacket() {
			XPacket packet = null;
			// A null or empty regId produces no packet.
			if (!TextUtils.isEmpty(regId)) {
				Log.d(TAG, "uploadGCMToken");

				final XMLElement xe = new XMLElement("token");
				xe.addAttr("xmlns", "proximity:gcmtoken");
				xe.addAttr("type", "");
				xe.setBody(regId);

				packet = createUploadToPrivateStoragePacket("proximity:gcmtoken", xe, getPacketID());
			}
			return packet;
		}
	}

	/**
	 * Joins a group by its short name with a proximity:muc:shortname set to the conference
	 * service; GetInvitedGroupInfoAction uses the same namespace as a get.
	 */
	public static class JoinGroupAction extends StandardXMPPAction {

		String groupJIDUsername;

		public JoinGroupAction(final String groupJIDUsername) {

			super();

			this.groupJIDUsername = groupJIDUsername;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "joinGroup");

			final XPacket iq = new XPacket("iq");
			iq.addAttr("id", getPacketID());
			iq.addAttr("type", "set");
			iq.addAttr("to", "conference." + MyInfo.getXMPPHost());
			final XMLElement query = new XMLElement("query");
			query.addAttr("xmlns", "proximity:muc:shortname");
			final XMLElement shortNameElement = new XMLElement("name");
			shortNameElement.setBody(groupJIDUsername);
			query.addElement(shortNameElement);
			iq.addElement(query);
			return iq;
		}
	}

	/**
	 * Leaves a group with a presence of type "exit" to the group JID, carrying the local nick.
	 */
	public static class LeaveGroupAction extends StandardXMPPAction {

		ContactObj group;

		public LeaveGroupAction(ContactObj group) {
			super();

			this.group = group;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "leaveGroup");

			final XPacket leave = new XPacket("presence");
			leave.addAttr("from", MyInfo.getMyJID());
			leave.addAttr("to", group.getJid());
			leave.addAttr("type", "exit");
			leave.addElement(Dao.generateNick());
			return leave;
		}
	}

	/**
	 * Sets a group's subject by sending a groupchat message with the group's current subject and
	 * the local nick.
	 */
	public static class UpdateGroupSubjectAction extends StandardXMPPAction {

		ContactObj group;

		public UpdateGroupSubjectAction(ContactObj group) {
			super();

			this.group = group;
		}

		@Override
		public XPacket createPacket() {
			Log.d(TAG, "updateGroupSubject");

			final XPacket msg = new XPacket("message");
			msg.addAttr("type", Message.Type.groupchat.toString());
			msg.addAttr("from", MyInfo.getMyJID());
			msg.addAttr("to", group.getJid());
			XMLElement subject = new XMLElement("subject");
			subject.setBody(group.getSubject());
			msg.addElement(subject);
			msg.addElement(Dao.generateNick());
			return msg;
		}
	}
}
