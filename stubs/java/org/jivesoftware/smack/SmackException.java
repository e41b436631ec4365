/*
 * Stand-in for Smack's org.jivesoftware.smack.SmackException (4.1.0-alpha snapshot, 2014).
 */
package org.jivesoftware.smack;

public class SmackException extends Exception {

    public SmackException(String message) {
        super(message);
    }

    /** Thrown when a packet is sent, or the stream is used, while not connected. */
    public static class NotConnectedException extends SmackException {
        public NotConnectedException() {
            super("Client is not, or no longer, connected");
        }
    }
}
