/*
 * Stand-in for Smack's org.jivesoftware.smackx.ping.PingManager (4.1.0-alpha snapshot, 2014):
 * XMPP ping (XEP-0199). Each connection has one. It answers the server's pings and, while logged
 * in, pings the server after the default interval without incoming stanzas, which keeps the
 * connection alive and lets a dead socket show up as a connection error.
 */
package org.jivesoftware.smackx.ping;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMLElement;
import org.jivesoftware.smack.packet.XPacket;

public class PingManager {
    private static final Logger LOGGER = Logger.getLogger(PingManager.class.getName());
    public static final String NAMESPACE = "urn:xmpp:ping";

    private static final Map<AbstractXMPPConnection, PingManager> INSTANCES = new WeakHashMap<AbstractXMPPConnection, PingManager>();
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Smack Ping Server");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static volatile int defaultPingInterval = 60 * 30;

    /** Seconds without incoming stanzas before the server is pinged; 0 or less turns pinging off. */
    public static void setDefaultPingInterval(int interval) {
        defaultPingInterval = interval;
    }

    public static synchronized PingManager getInstanceFor(AbstractXMPPConnection connection) {
        PingManager pingManager = INSTANCES.get(connection);
        if (pingManager == null) {
            pingManager = new PingManager(connection);
            INSTANCES.put(connection, pingManager);
        }
        return pingManager;
    }

    private final WeakReference<AbstractXMPPConnection> connection;
    private ScheduledFuture<?> nextPing;

    private final Runnable pingServerTask = new Runnable() {
        @Override
        public void run() {
            AbstractXMPPConnection conn = connection.get();
            if (conn == null || !conn.isAuthenticated()) {
                return;
            }
            try {
                conn.sendPacket(ping(conn.getServiceName()));
            } catch (SmackException.NotConnectedException e) {
                LOGGER.log(Level.FINE, "Ping not sent", e);
                return;
            }
            maybeSchedulePingServerTask();
        }
    };

    private PingManager(AbstractXMPPConnection connection) {
        this.connection = new WeakReference<AbstractXMPPConnection>(connection);
    }

    /** (Re)starts the wait for the next ping of the server. */
    public synchronized void maybeSchedulePingServerTask() {
        if (nextPing != null) {
            nextPing.cancel(false);
            nextPing = null;
        }
        int interval = defaultPingInterval;
        if (interval > 0) {
            nextPing = EXECUTOR.schedule(pingServerTask, interval, TimeUnit.SECONDS);
        }
    }

    /** Called for each incoming packet: answers a ping, and postpones our own while logged in. */
    public void packetReceived(Packet packet) {
        AbstractXMPPConnection conn = connection.get();
        if (conn == null) {
            return;
        }
        if (packet instanceof XPacket && "ping".equals(((XPacket) packet).getElementName())
                && NAMESPACE.equals(packet.getAttr("xmlns"))) {
            XPacket pong = new XPacket("iq");
            pong.addAttr("id", packet.getPacketID());
            pong.addAttr("type", "result");
            pong.addAttr("to", packet.getFrom());
            try {
                conn.sendPacket(pong);
            } catch (SmackException.NotConnectedException e) {
                LOGGER.log(Level.FINE, "Ping not answered", e);
            }
        }
        if (conn.isAuthenticated()) {
            maybeSchedulePingServerTask();
        }
    }

    private static XPacket ping(String to) {
        XPacket ping = new XPacket("iq");
        ping.addAttr("type", "get");
        ping.addAttr("to", to);
        XMLElement pingElement = new XMLElement("ping");
        pingElement.addAttr("xmlns", NAMESPACE);
        ping.addElement(pingElement);
        return ping;
    }
}
