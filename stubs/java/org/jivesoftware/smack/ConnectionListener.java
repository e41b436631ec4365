/*
 * Stand-in for Smack's org.jivesoftware.smack.ConnectionListener (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack;

/**
 * Connection events. The reconnection callbacks exist for implementers; this stand-in has no
 * reconnection manager, so it never calls them (the app reconnects from connectionClosedOnError).
 */
public interface ConnectionListener {
    void connected(XMPPConnection connection);

    void authenticated(XMPPConnection connection);

    void connectionClosed();

    void connectionClosedOnError(Exception e);

    void reconnectingIn(int seconds);

    void reconnectionSuccessful();

    void reconnectionFailed(Exception e);
}
