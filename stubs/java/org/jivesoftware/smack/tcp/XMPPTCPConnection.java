/*
 * Stand-in for Smack's org.jivesoftware.smack.tcp.XMPPTCPConnection (4.1.0-alpha snapshot, 2014):
 * an XMPP client connection over TCP.
 *
 * The socket comes from the configured SocketFactory, so an SSLSocketFactory gives TLS from the
 * first byte (direct TLS; STARTTLS and stream compression are not spoken). Then: stream open,
 * SASL (DIGEST-MD5 when offered, else PLAIN), stream restart, resource bind and, when offered and
 * legacy session is not disabled, session. A reader thread parses the stream with
 * PacketParserUtils and dispatches the packets; writes go straight to the socket. When the socket
 * fails, the connection closes and ConnectionListener.connectionClosedOnError is called on the
 * reader thread.
 */
package org.jivesoftware.smack.tcp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.BufferedWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.sasl.packet.SaslStanzas;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class XMPPTCPConnection extends AbstractXMPPConnection {
    private static final Logger LOGGER = Logger.getLogger(XMPPTCPConnection.class.getName());
    private static final String SASL_NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";
    /** Put on the stream element queue when the reader stops. */
    private static final DefaultPacketExtension STREAM_CLOSED = new DefaultPacketExtension("closed", null);

    private final BlockingQueue<DefaultPacketExtension> streamElements = new LinkedBlockingQueue<DefaultPacketExtension>();
    private final Object writeLock = new Object();
    private volatile Socket socket;
    private volatile Writer writer;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private DefaultPacketExtension streamFeatures;
    private volatile String saslUsername;
    private volatile String saslPassword;

    public XMPPTCPConnection(ConnectionConfiguration config) {
        super(config);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public synchronized void connect() throws SmackException, IOException {
        if (connected) {
            return;
        }
        SocketFactory socketFactory = config.getSocketFactory() != null ? config.getSocketFactory() : SocketFactory.getDefault();
        Socket newSocket = socketFactory.createSocket(config.getHost(), config.getPort());
        try {
            if (newSocket instanceof SSLSocket) {
                ((SSLSocket) newSocket).startHandshake();
            }
            Reader reader = new InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8);
            Writer newWriter = new BufferedWriter(new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8));
            if (config.isDebuggerEnabled()) {
                if (debugger == null) {
                    debugger = createDebugger(newWriter, reader);
                    if (debugger != null) {
                        reader = debugger.getReader();
                        newWriter = debugger.getWriter();
                    }
                } else {
                    reader = debugger.newConnectionReader(reader);
                    newWriter = debugger.newConnectionWriter(newWriter);
                }
            }
            socket = newSocket;
            writer = newWriter;
            streamElements.clear();
            connectionID = null;
            openStream();
            final Reader streamReader = reader;
            Thread readerThread = new Thread("Smack Packet Reader (" + connectionCounterValue + ")") {
                @Override
                public void run() {
                    readStream(newSocket, streamReader);
                }
            };
            readerThread.setDaemon(true);
            readerThread.start();
            streamFeatures = nextStreamElement();
        } catch (IOException | SmackException | RuntimeException e) {
            closeSocket(newSocket);
            throw e;
        }
        connected = true;
        callConnectionConnectedListener();
    }

    @Override
    public synchronized void login(String username, String password, String resource)
            throws SmackException, IOException, SASLErrorException {
        if (!connected) {
            throw new NotConnectedException();
        }
        if (authenticated) {
            throw new SmackException("Already logged in");
        }
        List<String> mechanisms = new ArrayList<String>();
        DefaultPacketExtension mechanismsElement = child(streamFeatures, "mechanisms");
        if (mechanismsElement != null) {
            for (PacketExtension mechanism : mechanismsElement.getExtensions()) {
                mechanisms.add(((DefaultPacketExtension) mechanism).getCData());
            }
        }
        saslUsername = username;
        saslPassword = password;
        String mechanism;
        if (mechanisms.contains("DIGEST-MD5")) {
            mechanism = "DIGEST-MD5";
            writeRaw("<auth xmlns='" + SASL_NAMESPACE + "' mechanism='DIGEST-MD5'/>");
        } else if (mechanisms.contains("PLAIN")) {
            mechanism = "PLAIN";
            String credentials = '\u0000' + username + '\u0000' + password;
            writeRaw("<auth xmlns='" + SASL_NAMESPACE + "' mechanism='PLAIN'>"
                    + StringUtils.encodeBase64(credentials.getBytes(StandardCharsets.UTF_8)) + "</auth>");
        } else {
            throw new SmackException("No SASL mechanism offered that this client supports: " + mechanisms);
        }
        DefaultPacketExtension outcome = nextStreamElement();
        if ("failure".equals(outcome.getElementName())) {
            String condition = null;
            for (PacketExtension child : outcome.getExtensions()) {
                if (!"text".equals(child.getElementName())) {
                    condition = child.getElementName();
                    break;
                }
            }
            throw new SASLErrorException(mechanism, new SaslStanzas.SASLFailure(condition));
        }
        // The reader restarted the stream on <success/>; the rest must succeed or the stream is
        // dropped, so that the next attempt starts from a new connection.
        try {
            streamFeatures = nextStreamElement();
            user = bind(username, resource);
            if (child(streamFeatures, "session") != null && !config.isLegacySessionDisabled()) {
                XPacket session = new XPacket("iq");
                session.addAttr("type", "set");
                XMLElement sessionElement = new XMLElement("session");
                sessionElement.addAttr("xmlns", "urn:ietf:params:xml:ns:xmpp-session");
                session.addElement(sessionElement);
                Packet reply = sendAndWaitForReply(session);
                if (reply.getError() != null) {
                    throw new SmackException("Session establishment failed: " + reply.getError());
                }
            }
        } catch (SmackException | RuntimeException e) {
            shutdown();
            throw e;
        }
        authenticated = true;
        if (debugger != null) {
            debugger.userHasLogged(user);
        }
        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
        callConnectionAuthenticatedListener();
    }

    /** Binds the resource and returns the full JID the server gave. */
    private String bind(String username, String resource) throws SmackException {
        XPacket bind = new XPacket("iq");
        bind.addAttr("type", "set");
        XMLElement bindElement = new XMLElement("bind");
        bindElement.addAttr("xmlns", "urn:ietf:params:xml:ns:xmpp-bind");
        if (resource != null) {
            XMLElement resourceElement = new XMLElement("resource");
            resourceElement.setBody(resource);
            bindElement.addElement(resourceElement);
        }
        bind.addElement(bindElement);
        Packet reply = sendAndWaitForReply(bind);
        if (reply.getError() != null) {
            throw new SmackException("Resource binding failed: " + reply.getError());
        }
        for (Packet jid : reply.getSubPackets()) {
            if (jid instanceof XPacket && "jid".equals(((XPacket) jid).getElementName())) {
                return ((XPacket) jid).getBody().trim();
            }
        }
        return username + "@" + config.getServiceName() + (resource != null ? "/" + resource : "");
    }

    @Override
    public void disconnect() throws NotConnectedException {
        if (!connected) {
            return;
        }
        try {
            if (authenticated) {
                // the server may have closed the socket before the reader noticed: shut down anyway
                sendPacket(new Presence(Presence.Type.unavailable));
            }
            writeRaw("</stream:stream>");
        } catch (NotConnectedException e) {
            LOGGER.log(Level.FINE, "Could not say goodbye", e);
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Could not close the stream", e);
        }
        shutdown();
        callConnectionClosedListener();
    }

    @Override
    protected void sendPacketInternal(Packet packet) throws NotConnectedException {
        try {
            writeRaw(packet.toXML().toString());
        } catch (IOException e) {
            throw new NotConnectedException();
        }
    }

    private void openStream() throws IOException {
        writeRaw("<stream:stream to='" + StringUtils.escapeForXML(config.getServiceName())
                + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
    }

    /** Writes and flushes; on failure the socket is closed, which stops the reader with an error. */
    private void writeRaw(String xml) throws IOException {
        synchronized (writeLock) {
            Socket currentSocket = socket;
            try {
                writer.write(xml);
                writer.flush();
            } catch (IOException e) {
                closeSocket(currentSocket);
                throw e;
            }
        }
    }

    /** The next stream-level element the reader queued (features, SASL outcome). */
    private DefaultPacketExtension nextStreamElement() throws SmackException {
        DefaultPacketExtension element;
        try {
            element = streamElements.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new SmackException("Interrupted while waiting for the server");
        }
        if (element == null) {
            throw new SmackException("No response from the server");
        }
        if (element == STREAM_CLOSED) {
            throw new SmackException("The stream was closed");
        }
        return element;
    }

    private void readStream(Socket readerSocket, Reader reader) {
        try {
            XmlPullParser parser = PacketParserUtils.newXmppParser(reader);
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getDepth() == 1) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if ("id".equals(parser.getAttributeName(i))) {
                                connectionID = parser.getAttributeValue(i);
                            }
                        }
                        continue;
                    }
                    DefaultPacketExtension element = PacketParserUtils.parseElement(parser, null);
                    switch (element.getElementName()) {
                    case "message":
                    case "presence":
                    case "iq":
                        Packet packet;
                        try {
                            packet = PacketParserUtils.toPacket(element);
                        } catch (RuntimeException e) {
                            LOGGER.log(Level.WARNING, "Dropped a stanza that could not be read: " + element.toXML(), e);
                            continue;
                        }
                        processPacket(packet);
                        break;
                    case "challenge":
                        answerChallenge(element.getCData());
                        break;
                    case "success":
                        openStream();
                        parser = PacketParserUtils.newXmppParser(reader);
                        streamElements.put(element);
                        break;
                    case "stream:error":
                        String condition = element.getExtensions().isEmpty() ? null
                                : element.getExtensions().get(0).getElementName();
                        throw new SmackException("Stream error: " + condition);
                    default:
                        // stream:features, SASL failure
                        streamElements.put(element);
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // </stream:stream>: the server closed the stream
                    if (readerSocket == socket) {
                        boolean wasConnected = connected;
                        shutdown();
                        if (wasConnected) {
                            callConnectionClosedListener();
                        }
                    }
                    return;
                } else if (event == XmlPullParser.END_DOCUMENT) {
                    throw new IOException("The stream ended");
                }
            }
        } catch (Exception e) {
            if (readerSocket == socket) {
                boolean wasConnected = connected;
                shutdown();
                if (wasConnected) {
                    callConnectionClosedOnErrorListener(e);
                }
            }
        }
    }

    /** Marks the connection closed, closes the socket and wakes whoever waits for the server. */
    private void shutdown() {
        connected = false;
        authenticated = false;
        closeSocket(socket);
        streamElements.offer(STREAM_CLOSED);
    }

    private static void closeSocket(Socket socketToClose) {
        if (socketToClose != null) {
            try {
                socketToClose.close();
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Could not close the socket", e);
            }
        }
    }

    /** DIGEST-MD5 (RFC 2831): answers the server's challenge, then acknowledges its rspauth. */
    private void answerChallenge(String challengeBase64) throws IOException {
        byte[] decoded = challengeBase64 != null ? StringUtils.decodeBase64(challengeBase64) : new byte[0];
        Map<String, String> directives = parseDirectives(new String(decoded, StandardCharsets.UTF_8));
        if (directives.containsKey("rspauth")) {
            writeRaw("<response xmlns='" + SASL_NAMESPACE + "'/>");
            return;
        }
        String realm = directives.containsKey("realm") ? directives.get("realm") : config.getServiceName();
        String nonce = directives.get("nonce");
        byte[] cnonceBytes = new byte[16];
        new SecureRandom().nextBytes(cnonceBytes);
        String cnonce = hex(cnonceBytes);
        String digestUri = "xmpp/" + config.getServiceName();
        byte[] userRealmPassword = md5((saslUsername + ":" + realm + ":" + saslPassword).getBytes(StandardCharsets.UTF_8));
        byte[] nonces = (":" + nonce + ":" + cnonce).getBytes(StandardCharsets.UTF_8);
        byte[] a1 = new byte[userRealmPassword.length + nonces.length];
        System.arraycopy(userRealmPassword, 0, a1, 0, userRealmPassword.length);
        System.arraycopy(nonces, 0, a1, userRealmPassword.length, nonces.length);
        String a2 = "AUTHENTICATE:" + digestUri;
        String responseValue = hex(md5((hex(md5(a1)) + ":" + nonce + ":00000001:" + cnonce + ":auth:"
                + hex(md5(a2.getBytes(StandardCharsets.UTF_8)))).getBytes(StandardCharsets.UTF_8)));
        String response = "username=\"" + saslUsername + "\",realm=\"" + realm + "\",nonce=\"" + nonce
                + "\",cnonce=\"" + cnonce + "\",nc=00000001,qop=auth,digest-uri=\"" + digestUri
                + "\",response=" + responseValue + ",charset=utf-8";
        writeRaw("<response xmlns='" + SASL_NAMESPACE + "'>"
                + StringUtils.encodeBase64(response.getBytes(StandardCharsets.UTF_8)) + "</response>");
    }

    /** key=value and key="value" pairs separated by commas. */
    private static Map<String, String> parseDirectives(String challenge) {
        Map<String, String> directives = new HashMap<String, String>();
        int i = 0;
        while (i < challenge.length()) {
            int equals = challenge.indexOf('=', i);
            if (equals == -1) {
                break;
            }
            String key = challenge.substring(i, equals).trim();
            String value;
            int next;
            if (equals + 1 < challenge.length() && challenge.charAt(equals + 1) == '"') {
                int close = challenge.indexOf('"', equals + 2);
                value = challenge.substring(equals + 2, close);
                next = challenge.indexOf(',', close);
            } else {
                next = challenge.indexOf(',', equals);
                value = challenge.substring(equals + 1, next == -1 ? challenge.length() : next).trim();
            }
            directives.put(key, value);
            if (next == -1) {
                break;
            }
            i = next + 1;
        }
        return directives;
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    private static DefaultPacketExtension child(DefaultPacketExtension element, String name) {
        if (element != null) {
            for (PacketExtension child : element.getExtensions()) {
                if (name.equals(child.getElementName())) {
                    return (DefaultPacketExtension) child;
                }
            }
        }
        return null;
    }

    /** The debugger class named by the system property "smack.debuggerClass", if any. */
    private SmackDebugger createDebugger(Writer debugWriter, Reader debugReader) {
        String className = System.getProperty("smack.debuggerClass");
        if (className == null) {
            return null;
        }
        try {
            return (SmackDebugger) Class.forName(className)
                    .getConstructor(XMPPConnection.class, Writer.class, Reader.class)
                    .newInstance(this, debugWriter, debugReader);
        } catch (ReflectiveOperationException e) {
            LOGGER.log(Level.WARNING, "Could not create the debugger " + className, e);
            return null;
        }
    }
}
