/*
 * Part of the stand-in for the app's own chat server: answers IQs by namespace (registration,
 * roster, vCards, last activity, private storage, privacy lists, MUC admin and the app's own
 * proximity:* namespaces: history, teams and channels, contact matching, user lookup, nearby
 * events, upload credentials and more), and serves rooms (groups and channels: join, invites,
 * members, kick, exit, history) and contact requests. Every reply is computed from ChatState.
 * Callers hold the lock of the state.
 */
package standins.chat;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import standins.chat.ChatServer.Session;
import standins.chat.ChatState.Account;
import standins.chat.ChatState.Room;
import standins.chat.ChatState.RosterItem;
import standins.chat.ChatState.Stored;
import standins.chat.ChatState.Team;

class StanzaHandler {

    static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String MUC = "http://jabber.org/protocol/muc";
    static final String MUC_USER = "http://jabber.org/protocol/muc#user";
    static final String MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
    static final String NICK = "http://jabber.org/protocol/nick";
    static final String PUBLICTOKEN = "proximity:publictoken";
    static final String SEENEVENT = "proximity:seenevent";
    /** The app pages history by this many messages. */
    static final int HISTORY_PAGE = 50;

    private final ChatServer server;
    private final ChatState state;

    StanzaHandler(ChatServer server, ChatState state) {
        this.server = server;
        this.state = state;
    }

    // ---- replies

    static XmlElement result(XmlElement iq, XmlElement payload) {
        XmlElement reply = new XmlElement("iq").attr("type", "result").attr("id", iq.attr("id")).attr("from", iq.attr("to"));
        if (payload != null) {
            reply.add(payload);
        }
        return reply;
    }

    /** An error reply carrying the request's payload (for an IQ) and the condition. */
    static XmlElement error(XmlElement stanza, String type, String condition) {
        XmlElement reply = new XmlElement(stanza.name).attr("type", "error").attr("id", stanza.attr("id"))
                .attr("from", stanza.attr("to"));
        if ("iq".equals(stanza.name) && stanza.payload() != null) {
            reply.add(stanza.payload().copy());
        }
        reply.add(new XmlElement("error")).attr("type", type).add(new XmlElement(condition, STANZAS));
        return reply;
    }

    private static XmlElement query(String ns) {
        return new XmlElement("query", ns);
    }

    // ---- IQ dispatch

    void unauthenticatedIq(Session session, XmlElement iq) {
        XmlElement payload = iq.payload();
        String ns = payload == null ? "" : String.valueOf(payload.ns());
        if ("jabber:iq:register".equals(ns)) {
            register(session, iq, payload);
        } else if ("urn:xmpp:ping".equals(ns)) {
            session.send(result(iq, null));
        } else if (!"result".equals(iq.attr("type")) && !"error".equals(iq.attr("type"))) {
            session.send(error(iq, "auth", "not-authorized"));
        }
    }

    void iq(Session s, XmlElement iq) {
        String type = iq.attr("type");
        if ("result".equals(type) || "error".equals(type)) {
            return;
        }
        boolean set = "set".equals(type);
        XmlElement q = iq.payload();
        String ns = q == null ? "" : String.valueOf(q.ns());
        switch (ns) {
            case "jabber:iq:register": register(s, iq, q); break;
            case "jabber:iq:roster": roster(s, iq, q, set); break;
            case "vcard-temp": vcard(s, iq, q, set); break;
            case "jabber:iq:last": last(s, iq); break;
            case "jabber:iq:private": privateStorage(s, iq, q, set); break;
            case "jabber:iq:privacy": privacy(s, iq, q, set); break;
            case MUC_ADMIN: mucAdmin(s, iq, q, set); break;
            case "proximity:muc:members": mucMembers(s, iq, q); break;
            case "proximity:muc:shortname": shortname(s, iq, q, set); break;
            case "proximity:muchistory": history(s, iq, q); break;
            case "proximity:networks": networks(s, iq, q, set); break;
            case "proximity:networks:modify": networksModify(s, iq, q); break;
            case "proximity:networks:members": networksMembers(s, iq, q, set); break;
            case "proximity:channels": channels(s, iq, q, set); break;
            case "proximity:channels:members": channelsMembers(s, iq, q); break;
            case "proximity:channels:preview": channelsPreview(s, iq, q); break;
            case "proximity:roster:subscription": subscriptionStatus(s, iq); break;
            case "proximity:contacts": addressBook(s, iq, q); break;
            case "proximity:contacts:fb:setid": facebookId(s, iq, q); break;
            case "proximity:contacts:fb:lookup": facebookLookup(s, iq, q); break;
            case "proximity:users:lookup": userLookup(s, iq, q); break;
            case "proximity:users:part": userPart(s, iq, q); break;
            case "proximity:customusernames:set": customUsername(s, iq, q); break;
            case "proximity:vcardlookup": tempTokenLookup(s, iq, q); break;
            case "proximity:geo": seenEvents(s, iq, q); break;
            case "px:wifi": wifi(s, iq, q); break;
            case "proximity:uploads": uploads(s, iq, q); break;
            case "http://jabber.org/protocol/disco#info": discoInfo(s, iq); break;
            case "jabber:iq:version": {
                XmlElement version = query("jabber:iq:version");
                version.add("name", "chat stand-in");
                version.add("version", "1.0");
                s.send(result(iq, version));
                break;
            }
            // RFC 6120 has a server answer an IQ get or set whose namespace it does not understand
            // with a service-unavailable error. This stub answers every namespace not listed above
            // with an empty result instead.
            default:
                // Pings, disco#items, room configuration and anything else: a plain result, so
                // that the app stops resending the request.
                s.send(result(iq, null));
        }
    }

    // ---- registration by phone number

    private void register(Session s, XmlElement iq, XmlElement q) {
        String phone = q.childText("phone");
        if (phone == null || phone.indexOf('.') < 1) {
            s.send(error(iq, "modify", "bad-request"));
            return;
        }
        String username = ChatState.usernameFor(phone);
        if (q.childText("username") != null && !q.childText("username").equals(username)) {
            s.send(error(iq, "modify", "bad-request"));
            return;
        }
        String key = ChatState.digits(phone);
        XmlElement reply = query("jabber:iq:register");
        reply.add("username", username);
        reply.add("phone", phone);
        if (q.child("verificationrequest") != null || q.child("verificationcallrequest") != null) {
            String code = state.codes.get(key);
            if (code == null) {
                code = state.newCode();
                state.codes.put(key, code);
            }
            if (q.child("verificationcallrequest") != null) {
                state.calls.add(key);
            }
            // The SMS gateway and the voice call are devices this server stands in for.
            System.out.println("[chat] " + (q.child("verificationcallrequest") != null ? "call" : "SMS")
                    + " to +" + phone + ": your verification code is " + code);
            s.send(result(iq, reply));
        } else if (q.child("verificationcode") != null) {
            String code = q.childText("verificationcode");
            String password = q.childText("password");
            if (code.isEmpty() || !code.equals(state.codes.get(key)) || password == null || password.isEmpty()) {
                s.send(error(iq, "modify", "not-acceptable"));
                return;
            }
            state.codes.remove(key);
            Account account = state.accounts.get(username);
            if (account == null) {
                account = state.createAccount(phone);
            }
            account.password = password;
            reply.add("verificationcode", code);
            s.send(result(iq, reply));
        } else {
            s.send(error(iq, "modify", "bad-request"));
        }
    }

    // ---- roster and contact requests

    XmlElement itemXml(RosterItem item) {
        XmlElement xml = new XmlElement("item").attr("jid", item.jid).attr("subscription", item.subscription);
        if (item.ask) {
            xml.attr("ask", "subscribe");
        }
        xml.attr("name", item.name);
        Account contact = state.resolve(item.jid);
        if (contact != null) {
            xml.attr("publictoken", contact.publicToken);
        }
        xml.attr("phone", item.phone);
        xml.attr("push", String.valueOf(item.push));
        return xml;
    }

    /** A roster push of one item to every session of the owner. */
    private void push(Account owner, RosterItem item) {
        XmlElement q = query("jabber:iq:roster");
        XmlElement xml = q.add(itemXml(item));
        if (!owner.roster.containsKey(item.jid)) {
            xml.attr("subscription", "remove");
        }
        for (Session session : server.sessionsOf(state.jid(owner.username))) {
            XmlElement iq = new XmlElement("iq").attr("type", "set").attr("id", "push-" + UUID.randomUUID())
                    .attr("to", session.full());
            iq.add(q.copy());
            session.send(iq);
        }
    }

    private void roster(Session s, XmlElement iq, XmlElement q, boolean set) {
        Account me = s.account;
        if (!set) {
            XmlElement reply = query("jabber:iq:roster");
            for (RosterItem item : me.roster.values()) {
                reply.add(itemXml(item));
            }
            s.send(result(iq, reply));
            return;
        }
        for (XmlElement xml : q.children("item")) {
            String jid = ChatState.bare(xml.attr("jid"));
            if (jid == null) {
                continue;
            }
            Account contact = state.resolve(jid);
            if (contact != null) {
                jid = state.jid(contact.username);
            }
            if ("remove".equals(xml.attr("subscription"))) {
                RosterItem item = me.roster.remove(jid);
                if (item != null) {
                    push(me, item);
                }
                // Removal cancels the subscriptions both ways.
                RosterItem theirs = contact == null ? null : contact.roster.get(s.bare());
                if (theirs != null) {
                    theirs.removeTo();
                    theirs.removeFrom();
                    push(contact, theirs);
                }
            } else {
                RosterItem item = me.item(jid);
                if (xml.attr("name") != null) {
                    item.name = xml.attr("name");
                }
                push(me, item);
            }
        }
        s.send(result(iq, null));
    }

    void subscriptionPresence(Session s, XmlElement p) {
        String type = p.attr("type");
        Account me = s.account;
        Account them = state.resolve(p.attr("to"));
        if (them == null || them == me) {
            return;
        }
        String myJid = s.bare();
        String theirJid = state.jid(them.username);
        RosterItem mine = me.roster.get(theirJid);
        RosterItem theirs = them.roster.get(myJid);
        switch (type) {
            case "subscribe":
            case "publicjidrequest":
                if (mine != null && mine.hasTo()) {
                    return;
                }
                mine = me.item(theirJid);
                if (theirs != null && (theirs.ask || theirs.hasTo())) {
                    // They asked for me already: the request is answered both ways.
                    connect(me, them);
                    server.deliver(theirJid, contactResponse(me, null), true);
                    server.deliver(myJid, contactResponse(them, null), true);
                } else {
                    mine.ask = true;
                    push(me, mine);
                    XmlElement request = new XmlElement("presence").attr("type", "publicjidrequest").attr("from", myJid)
                            .attr("to", theirJid).attr("id", UUID.randomUUID().toString())
                            .attr("fromjid", myJid).attr("publictoken", me.publicToken);
                    if (p.child("requestbody") != null) {
                        request.add(p.child("requestbody").copy());
                    }
                    server.deliver(theirJid, request, true);
                }
                break;
            case "subscribed":
            case "publicjidresponse":
                boolean accepted = p.attr("response") == null;
                if (accepted) {
                    connect(me, them);
                } else if (theirs != null) {
                    theirs.ask = false;
                    push(them, theirs);
                }
                server.deliver(theirJid, contactResponse(me, accepted ? null : p.attr("response")), true);
                break;
            case "unsubscribe":
                if (mine != null) {
                    mine.removeTo();
                    push(me, mine);
                }
                if (theirs != null) {
                    theirs.removeFrom();
                    push(them, theirs);
                }
                break;
            case "unsubscribed":
                if (mine != null) {
                    mine.removeFrom();
                    push(me, mine);
                }
                if (theirs != null) {
                    theirs.removeTo();
                    push(them, theirs);
                }
                break;
            default:
                break;
        }
    }

    /** The answer to a contact request as the requester's app reads it. */
    private XmlElement contactResponse(Account from, String response) {
        return new XmlElement("presence").attr("type", "publicjidresponse").attr("from", state.jid(from.username))
                .attr("id", UUID.randomUUID().toString()).attr("publictoken", from.publicToken).attr("response", response);
    }

    /** Two users become contacts of each other. */
    private void connect(Account a, Account b) {
        RosterItem ab = a.item(state.jid(b.username));
        RosterItem ba = b.item(state.jid(a.username));
        ab.addTo();
        ab.addFrom();
        ba.addTo();
        ba.addFrom();
        push(a, ab);
        push(b, ba);
    }

    /** The owner has the target's number or Facebook id: the owner follows the target. */
    private void follow(Account owner, Account target, String name, String phone) {
        if (owner == target) {
            return;
        }
        RosterItem mine = owner.item(state.jid(target.username));
        if (mine.name == null) {
            mine.name = name;
        }
        if (phone != null) {
            mine.phone = phone;
        }
        mine.addTo();
        target.item(state.jid(owner.username)).addFrom();
        push(owner, mine);
        push(target, target.roster.get(state.jid(owner.username)));
    }

    private void subscriptionStatus(Session s, XmlElement iq) {
        Account them = state.resolve(iq.attr("to"));
        RosterItem item = them == null ? null : s.account.roster.get(state.jid(them.username));
        XmlElement reply = query("proximity:roster:subscription");
        reply.add("subscription", item == null ? "none" : item.subscription);
        reply.add("push", String.valueOf(item == null || item.push));
        s.send(result(iq, reply));
    }

    private void addressBook(Session s, XmlElement iq, XmlElement q) {
        s.account.addressBookUploads++;
        for (XmlElement contact : q.children("contact")) {
            String phone = contact.attr("phone");
            Account match = phone == null ? null : state.accountByPhone(phone);
            if (match != null) {
                String given = contact.attr("given");
                String family = contact.attr("family");
                String name = given == null ? family : family == null ? given : given + " " + family;
                follow(s.account, match, name, phone);
            }
        }
        s.send(result(iq, null));
    }

    private void facebookId(Session s, XmlElement iq, XmlElement q) {
        s.account.facebookId = q.childText("item");
        s.send(result(iq, null));
    }

    private void facebookLookup(Session s, XmlElement iq, XmlElement q) {
        for (XmlElement fbid : q.children("fbid")) {
            for (Account account : state.accounts.values()) {
                if (fbid.text().trim().equals(account.facebookId)) {
                    follow(s.account, account, null, null);
                }
            }
        }
        s.send(result(iq, null));
    }

    // ---- vCards, profile, lookups

    private void vcard(Session s, XmlElement iq, XmlElement q, boolean set) {
        String to = iq.attr("to");
        Account target = to == null ? s.account : state.resolve(to);
        if (set) {
            if (target != s.account) {
                s.send(error(iq, "auth", "forbidden"));
                return;
            }
            s.account.vcard = q.copy();
            state.stampVCard(s.account);
            s.send(result(iq, null));
        } else if (target == null) {
            s.send(error(iq, "cancel", "item-not-found"));
        } else {
            s.send(result(iq, target.vcard.copy()));
        }
    }

    private void last(Session s, XmlElement iq) {
        String to = iq.attr("to");
        long seconds;
        if (to == null || to.equals(state.domain)) {
            seconds = (System.currentTimeMillis() - state.started) / 1000;
        } else {
            Account target = state.resolve(to);
            if (target == null) {
                s.send(error(iq, "cancel", "item-not-found"));
                return;
            }
            seconds = server.isOnline(target) ? 0 : Math.max(0, (System.currentTimeMillis() - target.lastSeen) / 1000);
        }
        s.send(result(iq, query("jabber:iq:last").attr("seconds", String.valueOf(seconds))));
    }

    private void customUsername(Session s, XmlElement iq, XmlElement q) {
        String wanted = q.childText("item");
        if (wanted == null || wanted.isEmpty()) {
            s.send(error(iq, "modify", "bad-request"));
            return;
        }
        for (Account account : state.accounts.values()) {
            if (account != s.account && wanted.equalsIgnoreCase(account.customUsername)) {
                s.send(error(iq, "cancel", "conflict"));
                return;
            }
        }
        s.account.customUsername = wanted;
        state.stampVCard(s.account);
        s.send(result(iq, null));
    }

    private void userLookup(Session s, XmlElement iq, XmlElement q) {
        String text = q.childText("item");
        XmlElement users = new XmlElement("users");
        if (text != null && !text.isEmpty()) {
            text = text.toLowerCase(Locale.US);
            for (Account account : state.accounts.values()) {
                if (account != s.account && users.children().size() < HISTORY_PAGE && matches(account, text)) {
                    users.add(new XmlElement("user")).attr("jid", state.jid(account.username));
                }
            }
        }
        XmlElement reply = query("proximity:users:lookup");
        reply.add(users);
        s.send(result(iq, reply));
    }

    private static boolean matches(Account account, String text) {
        List<String> names = new ArrayList<String>();
        names.add(account.customUsername);
        names.add(account.vcard.childText("FN"));
        XmlElement n = account.vcard.child("N");
        if (n != null) {
            names.add(n.childText("GIVEN"));
            names.add(n.childText("FAMILY"));
        }
        for (String name : names) {
            if (name != null && name.toLowerCase(Locale.US).contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The user behind an invite link "host/i/TOKEN": TOKEN starts the user's JID or is its username. */
    private void userPart(Session s, XmlElement iq, XmlElement q) {
        String token = q.text().trim();
        Account found = null;
        for (Account account : state.accounts.values()) {
            if (!token.isEmpty() && (account.username.startsWith(token) || token.equalsIgnoreCase(account.customUsername))) {
                found = account;
                break;
            }
        }
        if (found == null) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        XmlElement reply = query("proximity:users:part");
        reply.add("username", found.username);
        reply.add(found.vcard.copy());
        s.send(result(iq, reply));
    }

    // ---- private storage and privacy lists

    private void privateStorage(Session s, XmlElement iq, XmlElement q, boolean set) {
        if (set) {
            for (XmlElement element : q.children()) {
                s.account.privateData.put(element.name + "|" + element.ns(), element.copy());
            }
            s.send(result(iq, null));
            return;
        }
        XmlElement reply = query("jabber:iq:private");
        for (XmlElement wanted : q.children()) {
            XmlElement stored = s.account.privateData.get(wanted.name + "|" + wanted.ns());
            if (stored == null) {
                reply.add(wanted.copy());
            } else if (stored.children().isEmpty() && !stored.text().trim().isEmpty()) {
                // Smack's private-data reader keeps child elements only, so stored text goes back
                // as a body child.
                XmlElement copy = new XmlElement(stored.name, stored.ns());
                copy.add("body", stored.text());
                reply.add(copy);
            } else {
                reply.add(stored.copy());
            }
        }
        s.send(result(iq, reply));
    }

    private void privacy(Session s, XmlElement iq, XmlElement q, boolean set) {
        Account me = s.account;
        XmlElement list = q.child("list");
        XmlElement dflt = q.child("default");
        // A set that carries only an active element, which XEP-0016 uses to pick the list a
        // session runs under, changes nothing in this stub yet still gets a result. A get never
        // reports an active list.
        if (set) {
            if (list != null) {
                String name = list.attr("name");
                if (list.children("item").isEmpty()) {
                    me.privacyLists.remove(name);
                    if (name.equals(me.defaultList)) {
                        me.defaultList = null;
                    }
                } else {
                    me.privacyLists.put(name, list.copy());
                }
            } else if (dflt != null) {
                String name = dflt.attr("name");
                if (name != null && !me.privacyLists.containsKey(name)) {
                    s.send(error(iq, "cancel", "item-not-found"));
                    return;
                }
                me.defaultList = name;
            }
            s.send(result(iq, null));
        } else if (list != null) {
            XmlElement stored = me.privacyLists.get(list.attr("name"));
            if (stored == null) {
                s.send(error(iq, "cancel", "item-not-found"));
            } else {
                XmlElement reply = query("jabber:iq:privacy");
                reply.add(stored.copy());
                s.send(result(iq, reply));
            }
        } else {
            XmlElement reply = query("jabber:iq:privacy");
            if (me.defaultList != null) {
                reply.add(new XmlElement("default")).attr("name", me.defaultList);
            }
            for (String name : me.privacyLists.keySet()) {
                reply.add(new XmlElement("list")).attr("name", name);
            }
            s.send(result(iq, reply));
        }
    }

    // ---- rooms (groups, and channels of teams)

    private String occupant(Room room, String userJid) {
        return state.roomJid(room.local) + "/" + ChatState.local(userJid);
    }

    private String affiliation(Room room, String userJid) {
        return room.owner.equals(userJid) ? "owner" : room.members.contains(userJid) ? "member" : "none";
    }

    private XmlElement mucPresence(Room room, String userJid, String affiliation, String statusCode) {
        XmlElement presence = new XmlElement("presence").attr("from", occupant(room, userJid));
        XmlElement x = presence.add(new XmlElement("x", MUC_USER));
        x.add(new XmlElement("item")).attr("affiliation", affiliation)
                .attr("role", "none".equals(affiliation) ? "none" : "owner".equals(affiliation) ? "moderator" : "participant")
                .attr("jid", userJid);
        if (statusCode != null) {
            x.add(new XmlElement("status")).attr("code", statusCode);
        }
        if ("none".equals(affiliation)) {
            presence.attr("type", "unavailable");
        }
        return presence;
    }

    private XmlElement subjectMessage(Room room) {
        XmlElement message = new XmlElement("message").attr("type", "groupchat").attr("from", state.roomJid(room.local))
                .attr("id", UUID.randomUUID().toString());
        message.add("subject", room.subject);
        return message;
    }

    /**
     * Makes a user a member. The members are told (their apps refetch the member list); a new
     * group member is told too, which makes the group appear in its app, and gets the subject.
     */
    private boolean addMember(Room room, String userJid) {
        if (!room.members.add(userJid)) {
            return false;
        }
        XmlElement joined = mucPresence(room, userJid, affiliation(room, userJid), null);
        for (String member : room.members) {
            if (!member.equals(userJid)) {
                server.deliver(member, joined, false);
            } else if (room.team == null) {
                server.deliver(member, joined, true);
                if (room.subject != null) {
                    server.deliver(member, subjectMessage(room), true);
                }
            }
        }
        return true;
    }

    private void removeMember(Room room, String userJid, boolean kicked) {
        if (!room.members.contains(userJid)) {
            return;
        }
        List<String> told = new ArrayList<String>(room.members);
        room.members.remove(userJid);
        XmlElement gone = mucPresence(room, userJid, "none", kicked ? "307" : null);
        for (String member : told) {
            server.deliver(member, gone, member.equals(userJid));
        }
    }

    void roomPresence(Session s, XmlElement p) {
        String to = p.attr("to");
        String type = p.attr("type");
        String me = s.bare();
        Room room = state.room(ChatState.bare(to));
        if ("exit".equals(type)) {
            if (room != null) {
                removeMember(room, me, false);
            }
            return;
        }
        if (type != null && !"available".equals(type)) {
            return;
        }
        if (room == null) {
            if (p.child("x", MUC) == null) {
                return;
            }
            // XEP-0045 keeps a newly created room locked until its owner submits a configuration
            // or accepts an instant room. Here the room takes members and messages at once, and a
            // configuration request only reaches the plain result in the default branch of iq.
            room = new Room(ChatState.local(to), me);
            room.members.add(me);
            state.rooms.put(room.local, room);
            s.send(mucPresence(room, me, "owner", "201"));
        } else if (!addMember(room, me)) {
            s.send(mucPresence(room, me, affiliation(room, me), "110"));
        }
    }

    void roomMessage(Session s, XmlElement m) {
        String to = m.attr("to");
        String me = s.bare();
        Room room = state.room(ChatState.bare(to));
        XmlElement received = m.child("received", ChatServer.RECEIPTS);
        if (room == null) {
            s.send(error(m, "cancel", "item-not-found"));
            return;
        }
        String roomJid = state.roomJid(room.local);
        if (received != null) {
            // A receipt for one member's message goes to that member only.
            String nick = ChatState.resource(to);
            if (!"true".equals(received.attr("noforward")) && nick != null) {
                server.deliver(state.jid(nick), m.copy().attr("from", occupant(room, me)), true);
            }
            return;
        }
        if (!room.members.contains(me)) {
            s.send(error(m, "auth", "forbidden"));
            return;
        }
        XmlElement x = m.child("x", MUC_USER);
        if (x != null && x.child("invite") != null) {
            invite(s, room, m, x.child("invite"));
            server.serverReceipt(s, roomJid, m);
            return;
        }
        if (m.child("subject") != null && m.child("body") == null) {
            room.subject = m.childText("subject");
        }
        XmlElement out = m.copy().attr("from", occupant(room, me));
        if (room.team != null) {
            out.attr("team", state.roomJid(room.team));
        }
        Set<String> recipients = new LinkedHashSet<String>(room.members);
        if (m.attr("subset") != null) {
            Set<String> subset = new HashSet<String>();
            for (String local : m.attr("subset").split(",")) {
                subset.add(state.jid(local.trim()));
            }
            recipients.retainAll(subset);
        }
        boolean keep = ChatServer.keepable(m);
        for (String member : recipients) {
            if (member.equals(me)) {
                for (Session other : server.sessionsOf(me)) {
                    if (other != s) {
                        other.send(out);
                    }
                }
            } else {
                Account recipient = state.resolve(member);
                if (recipient == null || !state.blocks(recipient, s.account, "message")) {
                    server.deliver(member, out, keep);
                }
            }
        }
        if (ChatServer.hasContent(m)) {
            XmlElement stored = out.copy();
            if (stored.child("publictoken", PUBLICTOKEN) == null) {
                stored.add(new XmlElement("publictoken", PUBLICTOKEN)).text(s.account.publicToken);
            }
            state.store("room:" + room.local, stored);
        }
        server.serverReceipt(s, roomJid, m);
    }

    /** Invitees ("to" holds JIDs, JID/phone or public tokens, comma-joined) become members. */
    private void invite(Session s, Room room, XmlElement m, XmlElement invite) {
        boolean added = false;
        for (String id : String.valueOf(invite.attr("to")).split(",")) {
            String userJid = memberJid(id.trim());
            if (userJid != null) {
                added |= addMember(room, userJid);
            }
        }
        XmlElement nick = m.child("nick", NICK);
        XmlElement recipients = m.child("recipientnick", NICK);
        if (added && nick != null && recipients != null) {
            XmlElement note = new XmlElement("message").attr("type", "systemchat").attr("from", state.roomJid(room.local))
                    .attr("id", UUID.randomUUID().toString());
            note.add("body", nick.text().trim() + " added " + recipients.text().trim());
            for (String member : room.members) {
                server.deliver(member, note, true);
            }
            state.store("room:" + room.local, note);
        }
    }

    /** The bare JID of a registered user, or of a not yet registered user of this domain. */
    private String memberJid(String id) {
        Account account = state.resolve(id);
        if (account != null) {
            return state.jid(account.username);
        }
        String bare = ChatState.bare(id);
        return bare != null && !ChatState.isPublicToken(bare) && bare.endsWith("@" + state.domain) ? bare : null;
    }

    private void mucAdmin(Session s, XmlElement iq, XmlElement q, boolean set) {
        Room room = state.room(ChatState.bare(iq.attr("to")));
        if (room == null) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        // This stub applies a set from any sender, whatever that sender's own affiliation. Under
        // XEP-0045 only owners and admins may change affiliations, and other senders get
        // forbidden. An item asking for the owner or admin affiliation is ignored here, since only
        // member, none, outcast and role none are acted on.
        if (set) {
            for (XmlElement item : q.children("item")) {
                String userJid = item.attr("jid") != null ? memberJid(item.attr("jid"))
                        : item.attr("nick") != null ? state.jid(item.attr("nick")) : null;
                if (userJid == null) {
                    continue;
                }
                if ("none".equals(item.attr("affiliation")) || "outcast".equals(item.attr("affiliation")) || "none".equals(item.attr("role"))) {
                    removeMember(room, userJid, true);
                } else if ("member".equals(item.attr("affiliation"))) {
                    addMember(room, userJid);
                }
            }
            s.send(result(iq, null));
            return;
        }
        XmlElement reply = query(MUC_ADMIN);
        for (String member : room.members) {
            reply.add(new XmlElement("item")).attr("affiliation", affiliation(room, member)).attr("jid", member);
        }
        s.send(result(iq, reply));
    }

    private void mucMembers(Session s, XmlElement iq, XmlElement q) {
        Room room = state.room(ChatState.bare(iq.attr("to")));
        if (room == null) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        if (!room.members.contains(s.bare())) {
            s.send(error(iq, "auth", "forbidden"));
            return;
        }
        if ("kick".equals(q.childText("type"))) {
            for (XmlElement member : q.children("member")) {
                removeMember(room, state.jid(ChatState.local(member.text().trim())), true);
            }
        }
        s.send(result(iq, null));
    }

    /** A room by its local part, or by a short code that begins it. */
    private Room roomByCode(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        String local = ChatState.local(code).toLowerCase(Locale.US);
        Room byPrefix = null;
        for (Room room : state.rooms.values()) {
            String candidate = room.local.toLowerCase(Locale.US);
            if (candidate.equals(local)) {
                return room;
            }
            if (candidate.startsWith(local)) {
                byPrefix = room;
            }
        }
        return byPrefix;
    }

    private void shortname(Session s, XmlElement iq, XmlElement q, boolean set) {
        if (!("conference." + state.domain).equals(iq.attr("to"))) {
            s.send(error(iq, "cancel", "remote-server-not-found"));
            return;
        }
        Room room = roomByCode(set ? q.childText("name") : q.childText("shortname"));
        if (room == null) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        if (set) {
            addMember(room, s.bare());
            s.send(result(iq, null));
        } else {
            XmlElement reply = query("proximity:muc:shortname");
            reply.add("subject", room.subject != null ? room.subject : "Group");
            reply.add("name", room.local);
            s.send(result(iq, reply));
        }
    }

    // ---- history

    private void history(Session s, XmlElement iq, XmlElement q) {
        String to = ChatState.bare(iq.attr("to"));
        long before = System.currentTimeMillis() + 1;
        try {
            // The app names the second of the oldest message it holds; that second's messages come
            // too (the app drops the ones it has by id), so none sent earlier in it is skipped.
            String old = q.childText("oldtimestamp");
            if (old != null && !old.isEmpty()) {
                before = ((long) Double.parseDouble(old) + 1) * 1000;
            }
        } catch (NumberFormatException ignored) {
        }
        List<XmlElement> messages = new ArrayList<XmlElement>();
        if (ChatState.isRoomAddress(to)) {
            Room room = state.room(to);
            if (room == null || !room.members.contains(s.bare()) && !(room.isPublic && room.team != null)) {
                s.send(error(iq, "cancel", "item-not-found"));
                return;
            }
            for (Stored stored : state.before("room:" + room.local, before, HISTORY_PAGE)) {
                messages.add(delayed(stored.stanza, stored.time));
            }
        } else {
            Account peer = state.resolve(to);
            String peerJid = peer != null ? state.jid(peer.username) : to;
            // Every message of a one-to-one chat comes "from" the peer, as the peer was asked for;
            // the publictoken child tells who wrote it.
            for (Stored stored : state.before(ChatState.conversationKey(s.bare(), peerJid), before, HISTORY_PAGE)) {
                messages.add(delayed(stored.stanza, stored.time).attr("from", to).attr("to", s.bare()));
            }
        }
        s.send(result(iq, bundle("proximity:muchistory", messages)));
    }

    private XmlElement delayed(XmlElement stanza, long time) {
        XmlElement copy = stanza.copy();
        XmlElement old = copy.child("delay", ChatServer.DELAY);
        if (old != null) {
            copy.remove(old);
        }
        copy.add(new XmlElement("delay", ChatServer.DELAY)).attr("from", state.domain)
                .attr("stamp", Instant.ofEpochMilli(time).toString());
        return copy;
    }

    private static XmlElement bundle(String ns, List<XmlElement> messages) {
        XmlElement reply = query(ns);
        XmlElement bundle = reply.add(new XmlElement("messages"));
        for (XmlElement message : messages) {
            bundle.add(message);
        }
        return reply;
    }

    // ---- teams ("networks") and channels

    private String node(Team team, String channelName) {
        return state.domain + "/" + state.teamJid(team) + (channelName == null ? "" : "/" + channelName);
    }

    private XmlElement event(Team team, String channelName) {
        return new XmlElement("message").attr("from", "pubsub." + state.domain).attr("id", UUID.randomUUID().toString())
                .attr("node", node(team, channelName));
    }

    private XmlElement teamInfoEvent(Team team) {
        XmlElement event = event(team, null);
        event.add("name", team.name);
        if (team.color != null) {
            event.add("color", team.color);
        }
        if (team.description != null) {
            event.add("description", team.description);
        }
        return event;
    }

    private XmlElement creationEvent(Team team, Room channel) {
        XmlElement event = event(team, channel.channelName);
        event.add("notify", channel.local).attr("type", "creation").attr("public", String.valueOf(channel.isPublic));
        return event;
    }

    private boolean visible(Room channel, String userJid) {
        return channel.isPublic || channel.members.contains(userJid);
    }

    private XmlElement channelXml(Room channel, String userJid, boolean withAttributes) {
        XmlElement xml = new XmlElement("channel");
        if (withAttributes) {
            xml.attr("joined", channel.members.contains(userJid) ? "1" : "0").attr("type", channel.isPublic ? "public" : "private");
        }
        xml.add("muc", channel.local);
        xml.add("node", channel.channelName);
        return xml;
    }

    private XmlElement channelsXml(Team team, String userJid) {
        XmlElement channels = new XmlElement("channels");
        for (String roomLocal : team.channels.values()) {
            Room channel = state.rooms.get(roomLocal);
            if (channel != null && visible(channel, userJid)) {
                channels.add(channelXml(channel, userJid, true));
            }
        }
        return channels;
    }

    private Room newChannel(Team team, String name, boolean isPublic, String owner) {
        Room channel = new Room(UUID.randomUUID().toString(), owner);
        channel.team = team.local;
        channel.channelName = name;
        channel.subject = name;
        channel.isPublic = isPublic;
        state.rooms.put(channel.local, channel);
        team.channels.put(name, channel.local);
        return channel;
    }

    private void announce(Team team, Room channel) {
        for (String member : team.members) {
            if (visible(channel, member)) {
                server.deliver(member, creationEvent(team, channel), true);
            }
        }
    }

    /** A new team member learns the team and its channels and joins the public ones; all are told. */
    private void addTeamMember(Team team, String userJid) {
        if (!team.members.add(userJid)) {
            return;
        }
        server.deliver(userJid, teamInfoEvent(team), true);
        for (String roomLocal : team.channels.values()) {
            Room channel = state.rooms.get(roomLocal);
            if ("General".equals(channel.channelName)) {
                addMember(channel, userJid);
            }
            if (visible(channel, userJid)) {
                server.deliver(userJid, creationEvent(team, channel), true);
            }
        }
        Account account = state.resolve(userJid);
        XmlElement joined = event(team, null);
        XmlElement notify = joined.add(new XmlElement("notify")).attr("type", "user-joined");
        notify.add("jid", ChatState.local(userJid));
        if (account != null) {
            notify.add("publictoken", ChatState.local(account.publicToken));
        }
        for (String member : team.members) {
            server.deliver(member, joined, true);
        }
    }

    private void removeTeamMember(Team team, String userJid, String how) {
        if (!team.members.contains(userJid)) {
            return;
        }
        XmlElement event = event(team, null);
        event.add("notify", ChatState.local(userJid)).attr("type", how);
        for (String member : team.members) {
            server.deliver(member, event, true);
        }
        team.members.remove(userJid);
        for (String roomLocal : team.channels.values()) {
            state.rooms.get(roomLocal).members.remove(userJid);
        }
    }

    private void inviteToTeam(Team team, XmlElement invites, Room channel) {
        if (invites == null) {
            return;
        }
        for (XmlElement invite : invites.children("invite")) {
            String userJid = memberJid(String.valueOf(invite.attr("to")));
            if (userJid != null) {
                addTeamMember(team, userJid);
                if (channel != null && addMember(channel, userJid) && !channel.isPublic) {
                    server.deliver(userJid, creationEvent(team, channel), true);
                }
            }
        }
    }

    private void networks(Session s, XmlElement iq, XmlElement q, boolean set) {
        String me = s.bare();
        if (!set) {
            XmlElement list = new XmlElement("networks");
            for (Team team : state.teams.values()) {
                if (team.members.contains(me)) {
                    XmlElement network = list.add(new XmlElement("network"));
                    network.add("node", state.teamJid(team));
                    network.add("name", team.name);
                    network.add("color", team.color);
                    network.add("description", team.description);
                }
            }
            XmlElement reply = query("proximity:networks");
            reply.add(list);
            s.send(result(iq, reply));
            return;
        }
        String local = ChatState.local(q.childText("network"));
        if (local == null || local.isEmpty() || state.teams.containsKey(local)) {
            s.send(error(iq, "cancel", "conflict"));
            return;
        }
        Team team = new Team(local, me);
        team.name = q.childText("name");
        team.color = q.childText("color");
        team.description = q.childText("description");
        Room seed = state.room(q.childText("seedgroupjid"));
        XmlElement seedName = q.child("newsubgroupname");
        if (seed != null && (seed.team != null || !seed.members.contains(me))) {
            s.send(error(iq, "auth", "forbidden"));
            return;
        }
        state.teams.put(local, team);
        Room general = newChannel(team, "General", true, me);
        general.members.add(me);
        List<String> members = new ArrayList<String>();
        members.add(me);
        if (seed != null) {
            // The group becomes a channel of the new team, and its members members of the team.
            seed.team = team.local;
            seed.channelName = seedName != null && !seedName.text().trim().isEmpty() ? seedName.text().trim()
                    : seed.subject != null ? seed.subject : "Chat";
            seed.isPublic = seedName == null || !"private".equals(seedName.attr("type"));
            team.channels.put(seed.channelName, seed.local);
            members.addAll(seed.members);
        }
        for (String member : members) {
            addTeamMember(team, member);
        }
        inviteToTeam(team, q.child("invites"), null);
        XmlElement reply = query("proximity:networks");
        reply.add("network", state.teamJid(team));
        reply.add(channelsXml(team, me));
        s.send(result(iq, reply));
    }

    private Team memberTeam(Session s, XmlElement iq, String address) {
        Team team = state.team(address);
        if (team == null) {
            s.send(error(iq, "cancel", "item-not-found"));
        } else if (!team.members.contains(s.bare())) {
            s.send(error(iq, "auth", "forbidden"));
            return null;
        }
        return team;
    }

    private void networksModify(Session s, XmlElement iq, XmlElement q) {
        Team team = memberTeam(s, iq, q.childText("network"));
        if (team == null) {
            return;
        }
        XmlElement event = event(team, null);
        for (String field : new String[]{"name", "color", "description"}) {
            String value = q.childText(field);
            if (value != null) {
                if ("name".equals(field)) {
                    team.name = value;
                } else if ("color".equals(field)) {
                    team.color = value;
                } else {
                    team.description = value;
                }
                event.add(field, value);
            }
        }
        for (String member : team.members) {
            server.deliver(member, event, true);
        }
        s.send(result(iq, null));
    }

    private void networksMembers(Session s, XmlElement iq, XmlElement q, boolean set) {
        XmlElement network = q.child("network");
        Team team = memberTeam(s, iq, network == null ? null : network.text());
        if (team == null) {
            return;
        }
        if (!set) {
            XmlElement reply = query("proximity:networks:members");
            reply.add("network", state.teamJid(team));
            XmlElement members = reply.add(new XmlElement("members"));
            for (String member : team.members) {
                members.add("member", member);
            }
            s.send(result(iq, reply));
            return;
        }
        if ("kick".equals(network.attr("type"))) {
            for (XmlElement member : q.children("member")) {
                removeTeamMember(team, state.jid(ChatState.local(member.text().trim())), "user-kick");
            }
        } else if ("exit".equals(network.attr("type"))) {
            removeTeamMember(team, s.bare(), "user-leave");
        } else {
            inviteToTeam(team, q.child("invites"), null);
        }
        s.send(result(iq, null));
    }

    private void channels(Session s, XmlElement iq, XmlElement q, boolean set) {
        Team team = memberTeam(s, iq, q.childText("network"));
        if (team == null) {
            return;
        }
        String me = s.bare();
        if (!set) {
            XmlElement reply = query("proximity:channels");
            reply.add("network", state.teamJid(team));
            reply.add(channelsXml(team, me));
            s.send(result(iq, reply));
            return;
        }
        XmlElement channelElement = q.child("channel");
        String name = channelElement == null ? "" : channelElement.text().trim();
        for (String existing : team.channels.keySet()) {
            if (existing.equalsIgnoreCase(name)) {
                s.send(error(iq, "cancel", "conflict"));
                return;
            }
        }
        if (name.isEmpty()) {
            s.send(error(iq, "modify", "bad-request"));
            return;
        }
        Room channel = newChannel(team, name, !"private".equals(channelElement.attr("type")), me);
        channel.members.add(me);
        XmlElement invites = q.child("invites");
        if (invites != null) {
            for (XmlElement invite : invites.children("invite")) {
                String userJid = memberJid(String.valueOf(invite.attr("to")));
                if (userJid != null) {
                    addTeamMember(team, userJid);
                    addMember(channel, userJid);
                }
            }
        }
        announce(team, channel);
        XmlElement reply = query("proximity:channels");
        reply.add(channelXml(channel, me, false));
        s.send(result(iq, reply));
    }

    private Room channel(Team team, String name) {
        String roomLocal = name == null ? null : team.channels.get(name.trim());
        return roomLocal == null ? null : state.rooms.get(roomLocal);
    }

    private void channelsMembers(Session s, XmlElement iq, XmlElement q) {
        Team team = memberTeam(s, iq, q.childText("network"));
        if (team == null) {
            return;
        }
        Room channel = channel(team, q.childText("channel"));
        if (channel == null) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        XmlElement invites = q.child("invites");
        if (invites != null) {
            inviteToTeam(team, invites, channel);
        } else if (channel.isPublic || channel.members.contains(s.bare())) {
            addMember(channel, s.bare());
        } else {
            s.send(error(iq, "auth", "forbidden"));
            return;
        }
        s.send(result(iq, null));
    }

    private void channelsPreview(Session s, XmlElement iq, XmlElement q) {
        Team team = memberTeam(s, iq, q.childText("network"));
        if (team == null) {
            return;
        }
        Room channel = channel(team, q.childText("channel"));
        if (channel == null || !visible(channel, s.bare())) {
            s.send(error(iq, "cancel", "item-not-found"));
            return;
        }
        List<XmlElement> messages = new ArrayList<XmlElement>();
        for (Stored stored : state.before("room:" + channel.local, System.currentTimeMillis() + 1, HISTORY_PAGE)) {
            messages.add(delayed(stored.stanza, stored.time));
        }
        s.send(result(iq, bundle("proximity:channels:preview", messages)));
    }

    // ---- nearby: seen events, Wi-Fi, temp tokens

    /** Tells a user that another has seen it (or lost it), as a presence the app reads. */
    private void seenBy(Account seen, Account seer, String status, String timeout) {
        XmlElement presence = new XmlElement("presence").attr("from", state.domain);
        XmlElement item = presence.add(new XmlElement("x", SEENEVENT)).add(new XmlElement("item"));
        item.attr("status", status).attr("temptoken", seer.tempToken()).attr("timeout", timeout).text(seer.publicToken);
        server.deliver(state.jid(seen.username), presence, false);
    }

    private void seenEvents(Session s, XmlElement iq, XmlElement q) {
        for (XmlElement item : q.children("item")) {
            Account seen = state.resolve(item.text().trim());
            if (seen != null && seen != s.account && !state.blocks(seen, s.account, "presence-in")) {
                seenBy(seen, s.account, item.attr("status") == null ? "new" : item.attr("status"), q.attr("t"));
            }
        }
        s.send(result(iq, null));
    }

    /** Users whose Wi-Fi lists share an access point are near each other; both are told. */
    private void wifi(Session s, XmlElement iq, XmlElement q) {
        Account me = s.account;
        long now = System.currentTimeMillis();
        me.wifi = new HashSet<String>();
        for (XmlElement i : q.children("i")) {
            if (i.attr("m") != null) {
                me.wifi.add(i.attr("m").toLowerCase(Locale.US));
            }
        }
        String t = q.attr("t");
        me.wifiExpiry = t == null ? Long.MAX_VALUE : now + Long.parseLong(t) * 1000;
        for (Account other : state.accounts.values()) {
            if (other == me) {
                continue;
            }
            boolean near = other.wifiExpiry > now && server.isOnline(other) && !Collections.disjoint(me.wifi, other.wifi);
            boolean was = me.wifiMatches.contains(other.username);
            if (near != was) {
                String status = near ? "new" : "lost";
                seenBy(other, me, status, t);
                seenBy(me, other, status, t);
                if (near) {
                    me.wifiMatches.add(other.username);
                    other.wifiMatches.add(me.username);
                } else {
                    me.wifiMatches.remove(other.username);
                    other.wifiMatches.remove(me.username);
                }
            }
        }
        s.send(result(iq, null));
    }

    /** The public vCard of whoever broadcasts a temp token (without the JID). */
    private void tempTokenLookup(Session s, XmlElement iq, XmlElement q) {
        String token = q.childText("temptoken");
        for (Account account : state.accounts.values()) {
            if (token != null && token.equalsIgnoreCase(account.tempToken())) {
                XmlElement vcard = account.vcard.copy();
                XmlElement jid = vcard.child("JABBERID");
                if (jid != null) {
                    vcard.remove(jid);
                }
                vcard.add(new XmlElement("temptoken", "proximity:temptoken")).text(account.tempToken());
                s.send(result(iq, vcard).attr("from", account.publicToken));
                return;
            }
        }
        s.send(error(iq, "cancel", "item-not-found"));
    }

    // ---- media upload credentials

    private void uploads(Session s, XmlElement iq, XmlElement q) {
        String token = q.childText("token");
        if (token == null || token.isEmpty()) {
            s.send(error(iq, "modify", "bad-request"));
            return;
        }
        XmlElement reply = query("proximity:uploads").attr("token", token)
                .attr("access_key_id", UploadCredentials.ACCESS_KEY_ID)
                .attr("secret_access_key", UploadCredentials.SECRET_ACCESS_KEY)
                .attr("security_token", UploadCredentials.SESSION_TOKEN);
        s.send(result(iq, reply));
    }

    private void discoInfo(Session s, XmlElement iq) {
        XmlElement reply = query("http://jabber.org/protocol/disco#info");
        boolean room = ChatState.isRoomAddress(iq.attr("to"));
        reply.add(new XmlElement("identity")).attr("category", room ? "conference" : "server")
                .attr("type", room ? "text" : "im").attr("name", "chat");
        for (String feature : new String[]{"urn:xmpp:ping", "urn:xmpp:receipts", "jabber:iq:register", "jabber:iq:roster",
                "jabber:iq:last", "jabber:iq:private", "jabber:iq:privacy", "vcard-temp", MUC}) {
            reply.add(new XmlElement("feature")).attr("var", feature);
        }
        s.send(result(iq, reply));
    }
}
