package com.zalleria;

import android.os.Looper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.robolectric.Shadows;

import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import standins.StandIns;

/** A second user, on another phone: a client signed in to the same stand-in chat server. */
public class Peer implements AutoCloseable {

    public final String username;
    public final String publicToken;
    public final String jid;
    private final XMPPTCPConnection connection;
    private final LinkedBlockingQueue<Packet> received = new LinkedBlockingQueue<>();

    private Peer(XMPPTCPConnection connection, String username, String publicToken, String domain) {
        this.connection = connection;
        this.username = username;
        this.publicToken = publicToken;
        this.jid = username + "@" + domain;
    }

    public static Peer connect(StandIns standIns, String phone) throws Exception {
        String password = "peer-" + phone;
        String[] account = standIns.chat.registerAccount(phone, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", StandIns.XMPP_PORT,
                standIns.chat.getDomain());
        config.setSocketFactory(tls.getSocketFactory());
        config.setSendPresence(true);
        XMPPTCPConnection connection = new XMPPTCPConnection(config);
        Peer peer = new Peer(connection, account[0], account[1], standIns.chat.getDomain());
        connection.addPacketListener(peer.received::add, null);
        connection.connect();
        connection.login(account[0], password, "peer");
        return peer;
    }

    public void send(Packet packet) throws Exception {
        connection.sendPacket(packet);
    }

    /** Sends a chat message with a receipt request; returns its id. */
    public String sendChat(String to, String body) throws Exception {
        Message message = new Message();
        String id = UUID.randomUUID().toString();
        message.setAttr("id", id);
        message.setAttr("to", to);
        message.setAttr("type", "chat");
        message.setBody(body);
        message.addExtension(new org.jivesoftware.smackx.receipts.DeliveryReceiptRequest());
        send(message);
        return id;
    }

    /**
     * The first stanza received (or already waiting) that matches, within ten seconds, or null.
     * Awaited on the app's main thread, the app's work that is due meanwhile (a service binding,
     * say) still runs; the app's clock stands still.
     */
    public Packet await(Predicate<Packet> matches) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (Packet packet : received) {
            if (matches.test(packet)) {
                received.remove(packet);
                return packet;
            }
        }
        while (System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            Packet packet = received.poll(Math.min(100, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (packet != null && matches.test(packet)) {
                return packet;
            }
        }
        return null;
    }

    /** Sends a delivery receipt for a message, with the chat state the peer's chat is in ("active" when open). */
    public void sendReceipt(String to, String id, String chatState) throws Exception {
        Message message = new Message();
        message.setAttr("to", to);
        org.jivesoftware.smack.packet.DefaultPacketExtension received = element("received", "urn:xmpp:receipts");
        received.setAttr("id", id);
        message.addExtension(received);
        message.addExtension(element(chatState, "http://jabber.org/protocol/chatstates"));
        send(message);
    }

    /** Tells that the chat was opened and read up to the message with this id, as the app does on opening it. */
    public void sendSeen(String to, String id) throws Exception {
        Message message = new Message();
        message.setAttr("id", UUID.randomUUID().toString());
        message.setAttr("to", to);
        message.setAttr("type", "chat");
        org.jivesoftware.smack.packet.DefaultPacketExtension seen =
                new org.jivesoftware.smack.packet.DefaultPacketExtension("seentargetmessage", null);
        seen.setAttr("targetid", id);
        message.addExtension(seen);
        message.setBody("");
        message.addExtension(new org.jivesoftware.smackx.receipts.DeliveryReceiptRequest());
        send(message);
    }

    /** Sends a chat state ("composing", "active", ...) alone. */
    public void sendChatState(String to, String chatState) throws Exception {
        Message message = new Message();
        message.setAttr("to", to);
        message.setAttr("type", "chat");
        message.addExtension(element(chatState, "http://jabber.org/protocol/chatstates"));
        send(message);
    }

    private static org.jivesoftware.smack.packet.DefaultPacketExtension element(String name, String namespace) {
        org.jivesoftware.smack.packet.DefaultPacketExtension element =
                new org.jivesoftware.smack.packet.DefaultPacketExtension(name, namespace);
        element.setAttr("xmlns", namespace);
        return element;
    }

    /** The first stanza already received that matches, or null; does not wait. */
    public Packet poll(Predicate<Packet> matches) {
        for (Packet packet : received) {
            if (matches.test(packet)) {
                received.remove(packet);
                return packet;
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        connection.disconnect();
    }

    /** Sends a chat message whose content is the given XML, with this peer's public token; returns its id. */
    public String sendChatXml(String to, String xml) throws Exception {
        String id = UUID.randomUUID().toString();
        send(new Packet() {
            public CharSequence toXML() {
                return "<message id='" + id + "' type='chat' to='" + to + "'><publictoken xmlns='proximity:publictoken'>"
                        + publicToken + "</publictoken>" + xml + "</message>";
            }
        });
        return id;
    }

    /** Stores an object (bucket/key) on the S3 stand-in, signed with the upload credentials as a peer's upload is. */
    public static void upload(String path, byte[] data) throws Exception {
        java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + StandIns.S3_PORT + "/" + path).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Authorization", "AWS " + standins.chat.UploadCredentials.ACCESS_KEY_ID + ":peer");
        try (java.io.OutputStream out = put.getOutputStream()) {
            out.write(data);
        }
        org.junit.Assert.assertEquals(200, put.getResponseCode());
    }
}
