/*
 * Stand-in for Smack's org.jivesoftware.smack.sasl.packet.SaslStanzas (4.1.0-alpha snapshot of
 * August 2014): only the SASL <failure/> the server answers a failed authentication with.
 */
package org.jivesoftware.smack.sasl.packet;

public class SaslStanzas {

    public static class SASLFailure {
        private final String saslErrorString;

        /** @param saslErrorString the condition, e.g. "not-authorized" */
        public SASLFailure(String saslErrorString) {
            this.saslErrorString = saslErrorString;
        }

        public String getSASLErrorString() {
            return saslErrorString;
        }
    }
}
