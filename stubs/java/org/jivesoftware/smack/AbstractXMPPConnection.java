/*
 * Stand-in for Smack's org.jivesoftware.smack.AbstractXMPPConnection as forked from the
 * 4.1.0-alpha snapshot of 2014: the listeners, interceptors and packet dispatch shared by
 * connections. The fork adds the clear* methods, used when a connection object is set up again.
 * Incoming packets go to reply waiters and the ping manager on the reader thread, then to the
 * packet listeners, in order, on one listener thread of the connection.
 */
package org.jivesoftware.smack;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smackx.ping.PingManager;

public abstract class AbstractXMPPConnection implements XMPPConnection {
    private static final Logger LOGGER = Logger.getLogger(AbstractXMPPConnection.class.getName());
    private static final AtomicInteger CONNECTION_COUNTER = new AtomicInteger(0);

    /** How long to wait for a reply from the server, in milliseconds. */
    protected static final long REPLY_TIMEOUT = 5000;

    protected final ConnectionConfiguration config;
    protected final int connectionCounterValue = CONNECTION_COUNTER.getAndIncrement();
    protected SmackDebugger debugger;
    protected volatile String user;
    protected volatile String connectionID;

    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
    private final List<FilteredListener<PacketListener>> packetListeners = new CopyOnWriteArrayList<FilteredListener<PacketListener>>();
    private final List<FilteredListener<PacketInterceptor>> packetInterceptors = new CopyOnWriteArrayList<FilteredListener<PacketInterceptor>>();
    private final Map<String, BlockingQueue<Packet>> packetCollectors = new ConcurrentHashMap<String, BlockingQueue<Packet>>();
    private final ExecutorService listenerExecutor;
    private final PingManager pingManager;

    protected AbstractXMPPConnection(ConnectionConfiguration config) {
        this.config = config;
        listenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "Smack Listener Processor (" + connectionCounterValue + ")");
                thread.setDaemon(true);
                return thread;
            }
        });
        pingManager = PingManager.getInstanceFor(this);
    }

    /** Opens the socket and the stream; unauthenticated stanzas can be sent afterwards. */
    public abstract void connect() throws SmackException, IOException;

    /** Authenticates with SASL, binds the resource and, if configured, sends an available presence. */
    public abstract void login(String username, String password, String resource)
            throws SmackException, IOException, SASLErrorException;

    /**
     * Sends an unavailable presence (when logged in), closes the stream and the socket; does
     * nothing when not connected.
     */
    public abstract void disconnect() throws NotConnectedException;

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    protected abstract void sendPacketInternal(Packet packet) throws NotConnectedException;

    @Override
    public String getServiceName() {
        return config.getServiceName();
    }

    @Override
    public String getHost() {
        return config.getHost();
    }

    @Override
    public int getPort() {
        return config.getPort();
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public String getConnectionID() {
        return connectionID;
    }

    @Override
    public int getConnectionCounter() {
        return connectionCounterValue;
    }

    /** Runs the matching interceptors on the packet, then writes it. */
    public void sendPacket(Packet packet) throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        for (FilteredListener<PacketInterceptor> interceptor : packetInterceptors) {
            if (interceptor.accepts(packet)) {
                interceptor.listener.interceptPacket(packet);
            }
        }
        sendPacketInternal(packet);
        if (debugger != null && debugger.getWriterListener() != null) {
            debugger.getWriterListener().processPacket(packet);
        }
    }

    @Override
    public void addConnectionListener(ConnectionListener connectionListener) {
        if (connectionListener != null && !connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    public void clearConnectionListeners() {
        connectionListeners.clear();
    }

    /** @param packetFilter which incoming packets the listener gets; null for all */
    public void addPacketListener(PacketListener packetListener, PacketFilter packetFilter) {
        packetListeners.add(new FilteredListener<PacketListener>(packetListener, packetFilter));
    }

    public void clearPacketListeners() {
        packetListeners.clear();
    }

    /** @param packetFilter which outgoing packets the interceptor sees; null for all */
    public void addPacketInterceptor(PacketInterceptor packetInterceptor, PacketFilter packetFilter) {
        packetInterceptors.add(new FilteredListener<PacketInterceptor>(packetInterceptor, packetFilter));
    }

    public void clearPacketInterceptors() {
        packetInterceptors.clear();
    }

    /** Stops every wait for a reply; the waiters time out. */
    public void clearPacketCollectors() {
        packetCollectors.clear();
    }

    /** Sends the request and waits for the packet with its id. */
    protected Packet sendAndWaitForReply(Packet request) throws SmackException {
        String id = request.getPacketID();
        BlockingQueue<Packet> collector = new LinkedBlockingQueue<Packet>();
        packetCollectors.put(id, collector);
        try {
            sendPacket(request);
            Packet reply = collector.poll(REPLY_TIMEOUT, TimeUnit.MILLISECONDS);
            if (reply == null) {
                throw new SmackException("No response from the server to " + id);
            }
            return reply;
        } catch (InterruptedException e) {
            throw new SmackException("Interrupted while waiting for " + id);
        } finally {
            packetCollectors.remove(id);
        }
    }

    /** Hands an incoming packet to the reply waiters, the ping manager, the debugger and the listeners. */
    protected void processPacket(final Packet packet) {
        String id = packet.getPacketID();
        BlockingQueue<Packet> collector = id != null ? packetCollectors.get(id) : null;
        if (collector != null) {
            collector.offer(packet);
        }
        pingManager.packetReceived(packet);
        listenerExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (debugger != null && debugger.getReaderListener() != null) {
                    notifyListener(debugger.getReaderListener(), packet);
                }
                for (FilteredListener<PacketListener> listener : packetListeners) {
                    if (listener.accepts(packet)) {
                        notifyListener(listener.listener, packet);
                    }
                }
            }
        });
    }

    private static void notifyListener(PacketListener listener, Packet packet) {
        try {
            listener.processPacket(packet);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in packet listener", e);
        }
    }

    protected void callConnectionConnectedListener() {
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.connected(this);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Exception in connected listener", e);
            }
        }
    }

    protected void callConnectionAuthenticatedListener() {
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.authenticated(this);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Exception in authenticated listener", e);
            }
        }
        pingManager.maybeSchedulePingServerTask();
    }

    protected void callConnectionClosedListener() {
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.connectionClosed();
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Exception in connectionClosed listener", e);
            }
        }
    }

    protected void callConnectionClosedOnErrorListener(Exception cause) {
        LOGGER.log(Level.WARNING, "Connection closed with error", cause);
        for (ConnectionListener listener : connectionListeners) {
            try {
                listener.connectionClosedOnError(cause);
            } catch (RuntimeException e) {
                LOGGER.log(Level.WARNING, "Exception in connectionClosedOnError listener", e);
            }
        }
    }

    private static class FilteredListener<T> {
        final T listener;
        final PacketFilter filter;

        FilteredListener(T listener, PacketFilter filter) {
            this.listener = listener;
            this.filter = filter;
        }

        boolean accepts(Packet packet) {
            return filter == null || filter.accept(packet);
        }
    }
}
