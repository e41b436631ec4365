/*
 * Stand-in for Smack's org.jivesoftware.smack.ConnectionConfiguration (4.1.0-alpha snapshot, 2014):
 * where and how an XMPPTCPConnection connects.
 */
package org.jivesoftware.smack;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;

public class ConnectionConfiguration {

    /** TLS use. This stand-in speaks TLS only through an SSL socket factory (direct TLS). */
    public enum SecurityMode {
        enabled
    }

    private final String host;
    private final int port;
    private final String serviceName;
    private boolean compressionEnabled;
    private boolean debuggerEnabled;
    private SecurityMode securityMode = SecurityMode.enabled;
    private SocketFactory socketFactory;
    private HostnameVerifier hostnameVerifier;
    private boolean legacySessionDisabled;
    private boolean reconnectionAllowed = true;
    private boolean sendPresence = true;

    /**
     * @param host the host the TCP connection goes to
     * @param port its port
     * @param serviceName the XMPP domain (the stream's "to", the domain of the JIDs)
     */
    public ConnectionConfiguration(String host, int port, String serviceName) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Stream compression (XEP-0138). This stand-in does not compress; the setting is kept for
     * callers.
     */
    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public void setDebuggerEnabled(boolean debuggerEnabled) {
        this.debuggerEnabled = debuggerEnabled;
    }

    public boolean isDebuggerEnabled() {
        return debuggerEnabled;
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    /** Makes the socket; an SSLSocketFactory gives TLS from the first byte. */
    public void setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public SocketFactory getSocketFactory() {
        return socketFactory;
    }

    /**
     * Kept for callers. Smack checked it only after STARTTLS, which this stand-in does not speak;
     * with direct TLS the SSL socket factory's own checks apply.
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier = hostnameVerifier;
    }

    /** When false, a session is established after bind if the server offers it. */
    public void setLegacySessionDisabled(boolean legacySessionDisabled) {
        this.legacySessionDisabled = legacySessionDisabled;
    }

    public boolean isLegacySessionDisabled() {
        return legacySessionDisabled;
    }

    /**
     * Kept for callers; this stand-in has no reconnection manager, the app reconnects itself
     * from ConnectionListener.connectionClosedOnError.
     */
    public void setReconnectionAllowed(boolean reconnectionAllowed) {
        this.reconnectionAllowed = reconnectionAllowed;
    }

    /** Whether login sends an available presence. */
    public void setSendPresence(boolean sendPresence) {
        this.sendPresence = sendPresence;
    }

    public boolean isSendPresence() {
        return sendPresence;
    }
}
