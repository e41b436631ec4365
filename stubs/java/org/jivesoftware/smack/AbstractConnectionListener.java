/*
 * Stand-in for Smack's org.jivesoftware.smack.AbstractConnectionListener (4.1.0-alpha snapshot,
 * 2014): a ConnectionListener that does nothing, to override in parts.
 */
package org.jivesoftware.smack;

public class AbstractConnectionListener implements ConnectionListener {
    @Override
    public void connected(XMPPConnection connection) {
    }

    @Override
    public void authenticated(XMPPConnection connection) {
    }

    @Override
    public void connectionClosed() {
    }

    @Override
    public void connectionClosedOnError(Exception e) {
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionSuccessful() {
    }

    @Override
    public void reconnectionFailed(Exception e) {
    }
}
