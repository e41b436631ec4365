package com.zalleria.utils;

/**
 * HTTP helpers. Message payloads (image, location thumbnail and voice data) are sent inside
 * stanzas as Base64 text, which Base64 below produces.
 */
public class HttpRequest {

    /**
     * Standard Base64 (RFC 4648 alphabet, '=' padding) on one line, with no line breaks, as XML
     * element bodies need it.
     */
    public static class Base64 {

        private Base64() {
        }

        /**
         * Encodes the whole array; null gives null and an empty array an empty string.
         */
        public static String encodeBytes(byte[] source) {
            if (source == null) {
                return null;
            }
            return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
        }
    }
}
