/*
 * Stand-in for Smack's org.jivesoftware.smack.XMPPConnection interface (4.1.0-alpha snapshot,
 * 2014): what listeners and debuggers see of a connection.
 */
package org.jivesoftware.smack;

public interface XMPPConnection {
    /** The XMPP domain. */
    String getServiceName();

    /** The host the socket goes to. */
    String getHost();

    int getPort();

    /** The full JID bound after login, or null before. */
    String getUser();

    /** The id the server gave the stream, or null when not connected. */
    String getConnectionID();

    /** A number unique to this connection object. */
    int getConnectionCounter();

    void addConnectionListener(ConnectionListener connectionListener);
}
