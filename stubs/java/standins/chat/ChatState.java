/*
 * Part of the stand-in for the app's own chat server: everything it keeps, in memory for the life
 * of the server. Accounts (made by phone registration), rosters, vCards, private storage and
 * privacy lists, rooms (groups and channels on conference.<domain>), teams, offline messages and
 * conversation history. Callers hold the lock of this object while they read or change it.
 */
package standins.chat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class ChatState {

    static final String PRIVATE_TEMPTOKEN = "temptoken|proximity:temptoken";

    final String domain;
    final long started = System.currentTimeMillis();
    final SecureRandom random = new SecureRandom();

    /** By username (the JID's local part). */
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Verification codes not yet used, by phone number reduced to its digits. */
    final Map<String, String> codes = new HashMap<String, String>();
    /** Phone numbers (digits) a verification call was asked for. */
    final Set<String> calls = new HashSet<String>();
    /** Stanzas waiting for a user to connect, by bare JID. */
    final Map<String, List<XmlElement>> offline = new HashMap<String, List<XmlElement>>();
    /** By the room JID's local part. */
    final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    /** By the team JID's local part. */
    final Map<String, Team> teams = new LinkedHashMap<String, Team>();
    /** Messages of a conversation, oldest first, by conversationKey(). */
    final Map<String, List<Stored>> history = new HashMap<String, List<Stored>>();

    ChatState(String domain) {
        this.domain = domain;
    }

    static class Account {
        final String username;
        final String phone;
        String password;
        String publicToken;
        XmlElement vcard;
        String customUsername;
        String facebookId;
        final Map<String, RosterItem> roster = new LinkedHashMap<String, RosterItem>();
        final Map<String, XmlElement> privateData = new HashMap<String, XmlElement>();
        final Map<String, XmlElement> privacyLists = new LinkedHashMap<String, XmlElement>();
        String defaultList;
        long lastSeen;
        Set<String> wifi = new HashSet<String>();
        long wifiExpiry;
        final Set<String> wifiMatches = new HashSet<String>();
        int addressBookUploads;

        Account(String username, String phone) {
            this.username = username;
            this.phone = phone;
        }

        RosterItem item(String jid) {
            RosterItem item = roster.get(jid);
            if (item == null) {
                item = new RosterItem(jid);
                roster.put(jid, item);
            }
            return item;
        }

        String tempToken() {
            XmlElement stored = privateData.get(PRIVATE_TEMPTOKEN);
            return stored == null ? null : stored.text().trim();
        }
    }

    static class RosterItem {
        final String jid;
        /** none, to, from or both, as in RFC 6121. */
        String subscription = "none";
        boolean ask;
        String name;
        String phone;
        boolean push = true;

        RosterItem(String jid) {
            this.jid = jid;
        }

        boolean hasTo() {
            return "to".equals(subscription) || "both".equals(subscription);
        }

        boolean hasFrom() {
            return "from".equals(subscription) || "both".equals(subscription);
        }

        void addTo() {
            subscription = hasFrom() ? "both" : "to";
            ask = false;
        }

        void addFrom() {
            subscription = hasTo() ? "both" : "from";
        }

        void removeTo() {
            subscription = hasFrom() ? "from" : "none";
            ask = false;
        }

        void removeFrom() {
            subscription = hasTo() ? "to" : "none";
        }
    }

    static class Room {
        final String local;
        final String owner;
        String subject;
        final Set<String> members = new LinkedHashSet<String>();
        /** For a channel: its team's local part, its name and whether it is public. */
        String team;
        String channelName;
        boolean isPublic;

        Room(String local, String owner) {
            this.local = local;
            this.owner = owner;
        }
    }

    static class Team {
        final String local;
        final String owner;
        String name;
        String color;
        String description;
        final Set<String> members = new LinkedHashSet<String>();
        /** Channel name to room local part. */
        final Map<String, String> channels = new LinkedHashMap<String, String>();

        Team(String local, String owner) {
            this.local = local;
            this.owner = owner;
        }
    }

    static class Stored {
        final long time;
        final XmlElement stanza;

        Stored(long time, XmlElement stanza) {
            this.time = time;
            this.stanza = stanza;
        }
    }

    // ---- addresses

    String jid(String local) {
        return local + "@" + domain;
    }

    String roomJid(String local) {
        return local + "@conference." + domain;
    }

    String teamJid(Team team) {
        return roomJid(team.local);
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash == -1 ? jid : jid.substring(0, slash);
    }

    static String resource(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return slash == -1 ? null : jid.substring(slash + 1);
    }

    static String local(String jid) {
        if (jid == null) {
            return null;
        }
        String bare = bare(jid);
        int at = bare.indexOf('@');
        return at == -1 ? bare : bare.substring(0, at);
    }

    static boolean isPublicToken(String address) {
        return address != null && address.startsWith("pt_");
    }

    /** Rooms live on conference.<domain>; any conference host is taken to mean this one. */
    static boolean isRoomAddress(String address) {
        return address != null && address.contains("@conference.");
    }

    /** The account a bare JID or public token names, or null. */
    Account resolve(String address) {
        String bare = bare(address);
        if (bare == null) {
            return null;
        }
        if (isPublicToken(bare)) {
            for (Account account : accounts.values()) {
                if (bare.equals(account.publicToken) || bare.equals(local(account.publicToken))) {
                    return account;
                }
            }
            return null;
        }
        if (!bare.endsWith("@" + domain)) {
            return null;
        }
        return accounts.get(local(bare));
    }

    Account accountByPhone(String phone) {
        String digits = digits(phone);
        for (Account account : accounts.values()) {
            if (digits.equals(digits(account.phone))) {
                return account;
            }
        }
        return null;
    }

    Room room(String address) {
        return rooms.get(local(address));
    }

    Team team(String address) {
        return address == null ? null : teams.get(local(address.trim()));
    }

    // ---- registration

    /** The username the app makes for a phone "cc.digits": "cc_" then the MD5 of the phone. */
    static String usernameFor(String phone) {
        return phone.substring(0, phone.indexOf('.')) + "_" + md5(phone);
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    String newCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    Account createAccount(String phone) {
        Account account = new Account(usernameFor(phone), phone);
        account.publicToken = "pt_" + UUID.randomUUID() + "@" + domain;
        account.vcard = new XmlElement("vCard", "vcard-temp");
        account.lastSeen = System.currentTimeMillis();
        accounts.put(account.username, account);
        stampVCard(account);
        return account;
    }

    /** Puts the fields the server owns into the account's vCard. */
    void stampVCard(Account account) {
        setField(account.vcard, "JABBERID", jid(account.username));
        setField(account.vcard, "PUBLICTOKEN", account.publicToken);
        if (account.customUsername != null) {
            setField(account.vcard, "USERNAME", account.customUsername);
        }
    }

    static void setField(XmlElement vcard, String field, String value) {
        XmlElement existing = vcard.child(field);
        if (existing == null) {
            vcard.add(field, value);
        } else {
            existing.text(value);
        }
    }

    // ---- privacy

    /**
     * Whether the recipient's default privacy list keeps stanzas of a kind ("message" or
     * "presence-in") from this sender out.
     */
    boolean blocks(Account recipient, Account sender, String kind) {
        XmlElement list = recipient.defaultList == null ? null : recipient.privacyLists.get(recipient.defaultList);
        if (list == null || sender == null) {
            return false;
        }
        List<XmlElement> items = new ArrayList<XmlElement>(list.children("item"));
        items.sort((a, b) -> Integer.compare(order(a), order(b)));
        for (XmlElement item : items) {
            boolean applies = item.children().isEmpty() || item.child(kind) != null;
            String value = item.attr("value");
            boolean matches = item.attr("type") == null
                    || ("jid".equals(item.attr("type")) && value != null
                    && (bare(value).equals(jid(sender.username)) || bare(value).equals(sender.publicToken)));
            if (matches && applies) {
                return "deny".equals(item.attr("action"));
            }
        }
        return false;
    }

    private static int order(XmlElement item) {
        try {
            return Integer.parseInt(item.attr("order"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- history

    static String conversationKey(String bareA, String bareB) {
        return bareA.compareTo(bareB) < 0 ? bareA + "|" + bareB : bareB + "|" + bareA;
    }

    void store(String key, XmlElement stanza) {
        List<Stored> list = history.get(key);
        if (list == null) {
            list = new ArrayList<Stored>();
            history.put(key, list);
        }
        list.add(new Stored(System.currentTimeMillis(), stanza));
    }

    /** At most max stored messages older than the given time, oldest first. */
    List<Stored> before(String key, long millis, int max) {
        List<Stored> list = history.get(key);
        List<Stored> result = new ArrayList<Stored>();
        if (list != null) {
            for (Stored stored : list) {
                if (stored.time < millis) {
                    result.add(stored);
                }
            }
        }
        return result.size() > max ? result.subList(result.size() - max, result.size()) : result;
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
