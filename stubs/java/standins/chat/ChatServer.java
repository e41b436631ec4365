/*
 * Stand-in for the app's own chat server, an XMPP server with the app's extensions that can't be
 * had here. It speaks what the app's code sends and reads: direct TLS on connect (a self-signed
 * certificate made at start with the JDK's keytool), SASL PLAIN and DIGEST-MD5, bind and session,
 * phone-number registration on the unauthenticated stream, and the stanzas that StanzaHandler
 * serves. This class holds the connections and routes messages and presence between users,
 * keeping messages for users who are not connected. It listens on 127.0.0.1 only.
 *
 * From a test: new ChatServer(0).start(), getPort(), codeFor(phone) for the SMS code, stop().
 * For a person: main [port [domain]]; codes are printed on stdout.
 */
package standins.chat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import standins.StandIns;

public class ChatServer {

    public static final String DEFAULT_DOMAIN = "xmpp.example";
    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String BIND_NS = "urn:ietf:params:xml:ns:xmpp-bind";
    static final String SESSION_NS = "urn:ietf:params:xml:ns:xmpp-session";
    static final String RECEIPTS = "urn:xmpp:receipts";
    static final String DELAY = "urn:xmpp:delay";
    private static final String KEYSTORE_PASSWORD = "chatserver";
    private static final Map<String, File> keystores = new HashMap<String, File>();
    /** Chat states, nick and sender token alone don't make a message worth keeping for later. */
    private static final List<String> TRANSIENT = Arrays.asList(
            "active", "composing", "paused", "inactive", "gone", "nick", "publictoken");

    private final int requestedPort;
    final ChatState state;
    private final StanzaHandler handler;
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private SSLServerSocket serverSocket;
    private volatile boolean running;

    public ChatServer(int port) {
        this(port, DEFAULT_DOMAIN);
    }

    /** The domain is the XMPP service name, the domain of every JID (the app's XMPP_HOST). */
    public ChatServer(int port, String domain) {
        this.requestedPort = port;
        this.state = new ChatState(domain);
        this.handler = new StanzaHandler(this, state);
    }

    public synchronized ChatServer start() throws IOException {
        if (running) {
            return this;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore(state.domain))) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            // The first TLS provider: the JDK's in a plain JVM, Conscrypt under Robolectric (which
            // puts it first, and with it first the JDK's own TLS can't start).
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("TLS setup failed", e);
        }
        running = true;
        Thread acceptor = new Thread(this::acceptLoop, "chat-server-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        for (Session session : new ArrayList<Session>(sessions)) {
            session.close();
        }
    }

    public int getPort() {
        return serverSocket == null ? requestedPort : serverSocket.getLocalPort();
    }

    public String getHost() {
        return "127.0.0.1";
    }

    public String getDomain() {
        return state.domain;
    }

    /**
     * The code sent to a phone number that has not been used yet, or null. The number may be given
     * in any form that has the same digits, e.g. "1.5551234567" or "+1 555 123 4567".
     */
    public String codeFor(String phoneNumber) {
        synchronized (state) {
            return state.codes.get(ChatState.digits(phoneNumber));
        }
    }

    /** Whether a verification call was asked for to this phone number (in any form, as codeFor). */
    public boolean wasCalled(String phoneNumber) {
        synchronized (state) {
            return state.calls.contains(ChatState.digits(phoneNumber));
        }
    }

    /**
     * An account made as a finished phone registration makes it, for a user who registered
     * earlier: returns its username and public token.
     */
    public String[] registerAccount(String phone, String password) {
        synchronized (state) {
            ChatState.Account account = state.accounts.get(ChatState.usernameFor(phone));
            if (account == null) {
                account = state.createAccount(phone);
            }
            account.password = password;
            return new String[]{account.username, account.publicToken};
        }
    }

    /** Gives an account's vCard a full name, as the profile screen's upload does. */
    public void setName(String username, String fullName) {
        synchronized (state) {
            XmlElement vcard = state.accounts.get(username).vcard;
            ChatState.setField(vcard, "FN", fullName);
            XmlElement n = vcard.child("N") != null ? vcard.child("N") : vcard.add(new XmlElement("N"));
            String[] names = fullName.split(" ", 2);
            ChatState.setField(n, "GIVEN", names[0]);
            if (names.length > 1) {
                ChatState.setField(n, "FAMILY", names[1]);
            }
        }
    }

    /** Makes two accounts friends (subscription both ways), as an accepted contact request does. */
    public void befriend(String username, String other) {
        synchronized (state) {
            state.accounts.get(username).item(state.jid(other)).subscription = "both";
            state.accounts.get(other).item(state.jid(username)).subscription = "both";
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : StandIns.XMPP_PORT;
        String domain = args.length > 1 ? args[1] : DEFAULT_DOMAIN;
        ChatServer server = new ChatServer(port, domain).start();
        System.out.println("[chat] listening on 127.0.0.1:" + server.getPort() + " (direct TLS), domain " + domain);
        Thread.currentThread().join();
    }

    /** A PKCS12 keystore with a self-signed certificate for the domain, made once per JVM. */
    private static synchronized File keystore(String domain) throws IOException {
        File file = keystores.get(domain);
        if (file != null) {
            return file;
        }
        File dir = Files.createTempDirectory("chatserver").toFile();
        file = new File(dir, "server.p12");
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        ProcessBuilder pb = new ProcessBuilder(keytool.canExecute() ? keytool.getPath() : "keytool",
                "-genkeypair", "-alias", "chat", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + domain, "-ext", "SAN=dns:" + domain + ",dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD);
        pb.redirectErrorStream(true);
        Process process = pb.start();
        byte[] output = process.getInputStream().readAllBytes();
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        file.deleteOnExit();
        dir.deleteOnExit();
        keystores.put(domain, file);
        return file;
    }

    private void acceptLoop() {
        while (running) {
            try {
                SSLSocket socket = (SSLSocket) serverSocket.accept();
                Session session = new Session(socket);
                sessions.add(session);
                Thread reader = new Thread(session::readLoop, "chat-server-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ---- sessions

    /** One client connection: its stream state, its user once authenticated, and an outbox. */
    final class Session {
        private final SSLSocket socket;
        private final BlockingQueue<String> outbox = new LinkedBlockingQueue<String>();
        private final String streamId = UUID.randomUUID().toString();
        ChatState.Account account;
        boolean authenticated;
        String resource;
        boolean available;
        XmlElement presence;
        private SaslServer digest;
        private volatile boolean closed;

        Session(SSLSocket socket) {
            this.socket = socket;
        }

        String bare() {
            return state.jid(account.username);
        }

        String full() {
            return bare() + "/" + resource;
        }

        boolean bound() {
            return resource != null;
        }

        void send(XmlElement stanza) {
            send(stanza.toXml());
        }

        void send(String xml) {
            if (!closed) {
                outbox.add(xml);
            }
        }

        void close() {
            if (!closed) {
                send("</stream:stream>");
                closed = true;
                outbox.add("");
            }
        }

        private void readLoop() {
            Thread writer = new Thread(this::writeLoop, "chat-server-writer");
            writer.setDaemon(true);
            writer.start();
            try {
                socket.startHandshake();
                Reader reader = new InputStreamReader(new BufferedInputStream(socket.getInputStream()), StandardCharsets.UTF_8);
                XmlElement.Parser parser = new XmlElement.Parser(reader, true);
                XmlElement element;
                while (!closed && (element = parser.next()) != null) {
                    if (parser.wasHeader()) {
                        openStream();
                    } else {
                        synchronized (state) {
                            try {
                                process(this, element);
                            } catch (RuntimeException e) {
                                System.out.println("[chat] failed on " + element.name + " " + element.attr("id") + ": " + e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IOException e) {
                if (!closed && running && !(e instanceof SocketException) && !(e instanceof SSLException)) {
                    System.out.println("[chat] connection ended: " + e);
                }
            } finally {
                synchronized (state) {
                    ended(this);
                }
                close();
            }
        }

        private void writeLoop() {
            try {
                OutputStream out = socket.getOutputStream();
                while (true) {
                    String xml = outbox.take();
                    if (xml.isEmpty() && closed) {
                        break;
                    }
                    out.write(xml.getBytes(StandardCharsets.UTF_8));
                    if (outbox.isEmpty()) {
                        out.flush();
                    }
                }
                out.flush();
            } catch (IOException | InterruptedException ignored) {
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        private void openStream() {
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='" + streamId + "' from='" + state.domain + "' version='1.0' xml:lang='en'>");
            XmlElement features = new XmlElement("stream:features");
            if (!authenticated) {
                XmlElement mechanisms = features.add(new XmlElement("mechanisms", SASL_NS));
                mechanisms.add("mechanism", "DIGEST-MD5");
                mechanisms.add("mechanism", "PLAIN");
                features.add(new XmlElement("register", "http://jabber.org/features/iq-register"));
            } else {
                features.add(new XmlElement("bind", BIND_NS));
                features.add(new XmlElement("session", SESSION_NS));
            }
            send(features);
        }
    }

    private void process(Session session, XmlElement element) {
        if (!session.authenticated) {
            if (SASL_NS.equals(element.ns())) {
                sasl(session, element);
            } else if ("iq".equals(element.name)) {
                handler.unauthenticatedIq(session, element);
            }
            return;
        }
        if ("iq".equals(element.name)) {
            XmlElement payload = element.payload();
            if (payload != null && BIND_NS.equals(payload.ns())) {
                bind(session, element, payload);
            } else if (payload != null && SESSION_NS.equals(payload.ns())) {
                session.send(StanzaHandler.result(element, null));
            } else if (session.bound()) {
                handler.iq(session, element);
            } else {
                session.send(StanzaHandler.error(element, "auth", "not-authorized"));
            }
        } else if (!session.bound()) {
            return;
        } else if ("message".equals(element.name)) {
            routeMessage(session, element);
        } else if ("presence".equals(element.name)) {
            routePresence(session, element);
        }
    }

    // ---- SASL

    private void sasl(Session session, XmlElement element) {
        try {
            if ("auth".equals(element.name) && "PLAIN".equals(element.attr("mechanism"))) {
                String[] parts = new String(Base64.getDecoder().decode(element.text().trim()), StandardCharsets.UTF_8)
                        .split("\u0000", -1);
                ChatState.Account account = parts.length == 3 ? state.accounts.get(ChatState.local(parts[1])) : null;
                if (account != null && account.password != null && account.password.equals(parts[2])) {
                    authenticated(session, account);
                } else {
                    saslFailure(session);
                }
            } else if ("auth".equals(element.name) && "DIGEST-MD5".equals(element.attr("mechanism"))) {
                Map<String, Object> props = new HashMap<String, Object>();
                props.put(Sasl.QOP, "auth");
                props.put("com.sun.security.sasl.digest.realm", state.domain);
                session.digest = Sasl.createSaslServer("DIGEST-MD5", "xmpp", null, props, callbacks -> {
                    String user = null;
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            NameCallback name = (NameCallback) callback;
                            user = name.getName() != null ? name.getName() : name.getDefaultName();
                        } else if (callback instanceof RealmCallback) {
                            RealmCallback realm = (RealmCallback) callback;
                            realm.setText(realm.getDefaultText());
                        } else if (callback instanceof PasswordCallback) {
                            ChatState.Account account = user == null ? null : state.accounts.get(ChatState.local(user));
                            if (account != null && account.password != null) {
                                ((PasswordCallback) callback).setPassword(account.password.toCharArray());
                            }
                        } else if (callback instanceof AuthorizeCallback) {
                            AuthorizeCallback authorize = (AuthorizeCallback) callback;
                            authorize.setAuthorized(authorize.getAuthorizationID() == null
                                    || ChatState.local(authorize.getAuthorizationID()).equals(ChatState.local(authorize.getAuthenticationID())));
                            authorize.setAuthorizedID(ChatState.local(authorize.getAuthenticationID()));
                        }
                    }
                });
                challenge(session, session.digest.evaluateResponse(new byte[0]));
            } else if ("response".equals(element.name) && session.digest != null) {
                SaslServer digest = session.digest;
                if (digest.isComplete()) {
                    // The client's empty answer to the rspauth challenge.
                    session.digest = null;
                    authenticated(session, state.accounts.get(ChatState.local(digest.getAuthorizationID())));
                    return;
                }
                String text = element.text().trim();
                byte[] answer = digest.evaluateResponse(text.isEmpty() || "=".equals(text) ? new byte[0] : Base64.getDecoder().decode(text));
                challenge(session, answer);
            } else if ("abort".equals(element.name)) {
                session.digest = null;
                saslFailure(session, "aborted");
            } else {
                saslFailure(session, "invalid-mechanism");
            }
        } catch (SaslException | IllegalArgumentException e) {
            session.digest = null;
            saslFailure(session);
        }
    }

    private void challenge(Session session, byte[] data) {
        session.send(new XmlElement("challenge", SASL_NS).text(Base64.getEncoder().encodeToString(data)));
    }

    private void saslFailure(Session session) {
        saslFailure(session, "not-authorized");
    }

    private void saslFailure(Session session, String condition) {
        XmlElement failure = new XmlElement("failure", SASL_NS);
        failure.add(new XmlElement(condition));
        session.send(failure);
    }

    private void authenticated(Session session, ChatState.Account account) {
        if (account == null) {
            saslFailure(session);
            return;
        }
        session.account = account;
        session.authenticated = true;
        session.send(new XmlElement("success", SASL_NS));
    }

    private void bind(Session session, XmlElement iq, XmlElement bind) {
        String resource = bind.childText("resource");
        if (resource == null || resource.isEmpty()) {
            resource = UUID.randomUUID().toString().substring(0, 8);
        }
        for (Session other : sessionsOf(session.bare())) {
            if (resource.equals(other.resource)) {
                other.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
                ended(other);
                other.close();
            }
        }
        session.resource = resource;
        XmlElement result = new XmlElement("bind", BIND_NS);
        result.add("jid", session.full());
        session.send(StanzaHandler.result(iq, result));
        List<XmlElement> waiting = state.offline.remove(session.bare());
        if (waiting != null) {
            for (XmlElement stanza : waiting) {
                session.send(stanza);
            }
        }
    }

    /** Called once when a connection ends: the user goes offline. */
    private void ended(Session session) {
        if (!sessions.remove(session)) {
            return;
        }
        if (session.account != null && session.bound()) {
            session.account.lastSeen = System.currentTimeMillis();
            if (session.available) {
                session.available = false;
                XmlElement gone = new XmlElement("presence").attr("type", "unavailable");
                broadcastPresence(session, gone);
            }
        }
    }

    // ---- delivery

    List<Session> sessionsOf(String bareJid) {
        List<Session> result = new ArrayList<Session>();
        for (Session session : sessions) {
            if (session.bound() && session.bare().equals(bareJid)) {
                result.add(session);
            }
        }
        return result;
    }

    /** How many clients are connected, signed in or not. */
    public int connectionCount() {
        return sessions.size();
    }

    /** Whether the user with this username has a bound session. */
    public boolean isOnline(String username) {
        return !sessionsOf(state.jid(username)).isEmpty();
    }

    /** The members (bare JIDs) of the team with this name, or null if there is none. */
    public java.util.Set<String> teamMembers(String name) {
        synchronized (state) {
            for (ChatState.Team team : state.teams.values()) {
                if (name.equals(team.name)) {
                    return new java.util.LinkedHashSet<String>(team.members);
                }
            }
            return null;
        }
    }

    /** The members (bare JIDs) of the group or channel with this subject, or null if there is none. */
    public java.util.Set<String> roomMembers(String subject) {
        synchronized (state) {
            for (ChatState.Room room : state.rooms.values()) {
                if (subject.equals(room.subject)) {
                    return new java.util.LinkedHashSet<String>(room.members);
                }
            }
            return null;
        }
    }

    /** What the user with this username has on the server, for tests: roster subscription to a JID. */
    public String subscription(String username, String jid) {
        synchronized (state) {
            ChatState.RosterItem item = state.accounts.get(username).roster.get(jid);
            return item == null ? null : item.subscription;
        }
    }

    /** Whether the user's default privacy list keeps messages from the other user out. */
    public boolean blocks(String username, String otherUsername) {
        synchronized (state) {
            return state.blocks(state.accounts.get(username), state.accounts.get(otherUsername), "message");
        }
    }

    /** The user's vCard, custom username and private storage, as XML text. */
    public String profileXml(String username) {
        synchronized (state) {
            ChatState.Account account = state.accounts.get(username);
            StringBuilder xml = new StringBuilder(account.vcard.toXml()).append(account.customUsername);
            for (XmlElement data : account.privateData.values()) {
                xml.append(data.name).append(data.text());
            }
            return xml.toString();
        }
    }

    /** The text a user keeps in private storage under element name and namespace, or null. */
    public String privateData(String username, String name, String namespace) {
        synchronized (state) {
            ChatState.Account account = state.accounts.get(username);
            XmlElement stored = account == null ? null : account.privateData.get(name + "|" + namespace);
            return stored == null ? null : stored.text().trim();
        }
    }

    /** How many address books (proximity:contacts) the user has uploaded for matching. */
    public int addressBookUploads(String username) {
        synchronized (state) {
            ChatState.Account account = state.accounts.get(username);
            return account == null ? 0 : account.addressBookUploads;
        }
    }

    boolean isOnline(ChatState.Account account) {
        return !sessionsOf(state.jid(account.username)).isEmpty();
    }

    /**
     * Sends a stanza to a user of this domain: to the session with the given resource if there is
     * one, else to all the user's sessions. With no session and keep set, it is kept (with a delay
     * stamp) until the user connects.
     */
    void deliver(String to, XmlElement stanza, boolean keep) {
        String bare = ChatState.bare(to);
        String resource = ChatState.resource(to);
        List<Session> targets = sessionsOf(bare);
        for (Session session : targets) {
            if (session.resource.equals(resource)) {
                session.send(stanza);
                return;
            }
        }
        for (Session session : targets) {
            session.send(stanza);
        }
        if (targets.isEmpty() && keep && bare.endsWith("@" + state.domain)) {
            XmlElement kept = stanza.copy();
            if (kept.child("delay", DELAY) == null) {
                kept.add(new XmlElement("delay", DELAY)).attr("from", state.domain)
                        .attr("stamp", Instant.ofEpochMilli(System.currentTimeMillis()).toString());
            }
            List<XmlElement> list = state.offline.get(bare);
            if (list == null) {
                list = new ArrayList<XmlElement>();
                state.offline.put(bare, list);
            }
            list.add(kept);
        }
    }

    /** Whether a message carries more than chat states, i.e. is worth keeping for an offline user. */
    static boolean keepable(XmlElement message) {
        for (XmlElement child : message.children()) {
            if (!TRANSIENT.contains(child.name)) {
                return true;
            }
        }
        return false;
    }

    /** Whether a message belongs in the conversation history. */
    static boolean hasContent(XmlElement message) {
        String body = message.childText("body");
        return (body != null && !body.isEmpty()) || message.child("reaction") != null || message.child("remove") != null;
    }

    /** The receipt of type server that tells a sender its message reached the server. */
    void serverReceipt(Session sender, String from, XmlElement message) {
        if (message.attr("id") == null || message.child("request", RECEIPTS) == null || message.child("received", RECEIPTS) != null) {
            return;
        }
        XmlElement receipt = new XmlElement("message").attr("from", from).attr("to", sender.full())
                .attr("id", UUID.randomUUID().toString());
        receipt.add(new XmlElement("received", RECEIPTS)).attr("id", message.attr("id")).attr("type", "server");
        sender.send(receipt);
    }

    // ---- messages between users

    private void routeMessage(Session session, XmlElement message) {
        String to = message.attr("to");
        String bareTo = ChatState.bare(to);
        if (bareTo == null || bareTo.equals(state.domain) || bareTo.endsWith("." + state.domain) && !bareTo.contains("@")) {
            return; // acks to the server or its pubsub service
        }
        if (ChatState.isRoomAddress(bareTo)) {
            handler.roomMessage(session, message);
            return;
        }
        XmlElement received = message.child("received", RECEIPTS);
        if (received != null && "true".equals(received.attr("noforward"))) {
            return;
        }
        ChatState.Account target = state.resolve(bareTo);
        boolean byToken = ChatState.isPublicToken(bareTo);
        if (target == null && (byToken || !bareTo.endsWith("@" + state.domain))) {
            session.send(StanzaHandler.error(message, "cancel", "item-not-found"));
            return;
        }
        String targetJid = target != null ? state.jid(target.username) : bareTo;
        boolean blocked = target != null && state.blocks(target, session.account, "message");
        XmlElement out = message.copy();
        // Whoever is addressed by public token sees the sender by public token too.
        out.attr("from", byToken ? session.account.publicToken : session.full());
        if (!blocked) {
            deliver(byToken ? targetJid : to, out, keepable(message));
        }
        if (!blocked && received == null && hasContent(message)) {
            XmlElement stored = message.copy().attr("from", session.bare());
            if (stored.child("publictoken", "proximity:publictoken") == null) {
                stored.add(new XmlElement("publictoken", "proximity:publictoken")).text(session.account.publicToken);
            }
            state.store(ChatState.conversationKey(session.bare(), targetJid), stored);
        }
        serverReceipt(session, bareTo, message);
    }

    // ---- presence

    private void routePresence(Session session, XmlElement presence) {
        String to = presence.attr("to");
        String type = presence.attr("type");
        if (to != null && ChatState.isRoomAddress(ChatState.bare(to))) {
            handler.roomPresence(session, presence);
        } else if (type != null && (type.startsWith("subscribe") || type.startsWith("unsubscribe")
                || type.startsWith("publicjid") || "probe".equals(type))) {
            handler.subscriptionPresence(session, presence);
        } else if (to == null || ChatState.bare(to).equals(state.domain)) {
            boolean wasAvailable = session.available;
            session.available = type == null || "available".equals(type);
            session.presence = presence.copy();
            if (!session.available) {
                session.account.lastSeen = System.currentTimeMillis();
            }
            broadcastPresence(session, presence);
            if (session.available && !wasAvailable) {
                probe(session);
            }
        } else {
            ChatState.Account target = state.resolve(to);
            if (target != null) {
                XmlElement out = presence.copy().attr("from", session.full());
                deliver(ChatState.isPublicToken(to) ? state.jid(target.username) : to, out, false);
            }
        }
    }

    /** Sends a user's presence to the user's other sessions and to everyone subscribed to it. */
    private void broadcastPresence(Session session, XmlElement presence) {
        XmlElement out = presence.copy().attr("from", session.full()).attr("to", null);
        String me = session.bare();
        for (Session other : sessionsOf(me)) {
            if (other != session) {
                other.send(out);
            }
        }
        for (ChatState.RosterItem item : session.account.roster.values()) {
            if (item.hasFrom()) {
                deliver(item.jid, out, false);
            }
        }
    }

    /** Tells a user who just became available the presence of the contacts it is subscribed to. */
    private void probe(Session session) {
        for (ChatState.RosterItem item : session.account.roster.values()) {
            if (item.hasTo()) {
                for (Session contact : sessionsOf(item.jid)) {
                    if (contact.available && contact.presence != null) {
                        session.send(contact.presence.copy().attr("from", contact.full()).attr("to", null));
                    }
                }
            }
        }
    }
}
