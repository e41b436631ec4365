/*
 * Stand-in for the Smack fork's org.jivesoftware.smack.tcp.FastStartXMPPTCPConnection: a
 * connection whose login connects first when needed, so one call goes from no connection to a
 * bound, authenticated session.
 */
package org.jivesoftware.smack.tcp;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.sasl.SASLErrorException;

public class FastStartXMPPTCPConnection extends XMPPTCPConnection {

    public FastStartXMPPTCPConnection(ConnectionConfiguration config) {
        super(config);
    }

    /** Connects unless connected, then logs in (SASL, bind, session, initial presence). */
    public synchronized void fastStartLogin(String username, String password, String resource)
            throws SmackException, IOException, SASLErrorException {
        if (!isConnected()) {
            connect();
        }
        login(username, password, resource);
    }
}
