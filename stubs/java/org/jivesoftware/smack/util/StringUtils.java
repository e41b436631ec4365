/*
 * Stand-in for Smack's org.jivesoftware.smack.util.StringUtils (4.1.0-alpha snapshot, 2014):
 * XML escaping and Base64 helpers.
 */
package org.jivesoftware.smack.util;

public class StringUtils {

    /** Escapes the five XML special characters; null stays null. */
    public static String escapeForXML(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Base64 without line breaks. */
    public static String encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64, skipping line breaks and other characters outside the alphabet. */
    public static byte[] decodeBase64(String data) {
        return Base64.decode(data);
    }
}
