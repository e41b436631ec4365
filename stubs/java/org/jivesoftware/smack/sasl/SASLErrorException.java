/*
 * Stand-in for Smack's org.jivesoftware.smack.sasl.SASLErrorException (4.1.0-alpha snapshot of
 * August 2014): the server refused the SASL authentication.
 */
package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.sasl.packet.SaslStanzas.SASLFailure;

public class SASLErrorException extends Exception {
    private final SASLFailure saslFailure;

    public SASLErrorException(String mechanism, SASLFailure saslFailure) {
        super("SASLError using " + mechanism + ": " + saslFailure.getSASLErrorString());
        this.saslFailure = saslFailure;
    }

    public SASLFailure getSASLFailure() {
        return saslFailure;
    }
}
