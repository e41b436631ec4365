/*
 * Stand-in for Smack's org.jivesoftware.smack.util.Base64 (4.1.0-alpha snapshot, 2014): only the
 * decoder the app calls.
 */
package org.jivesoftware.smack.util;

public class Base64 {

    /**
     * Decodes Base64 text. Line breaks and other characters outside the alphabet are skipped, as
     * Smack's decoder did; null comes back for null or undecodable input.
     */
    public static byte[] decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
