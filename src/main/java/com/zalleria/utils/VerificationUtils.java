/*
 * Returns the first run of four consecutive digits in a message, so "Code 123456" yields "1234",
 * or null when there is none.
 */
package com.zalleria.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationUtils {

    public static String extractVerificationCode(String message) {
        Pattern p = Pattern.compile("(\\d{4})");
        Matcher m = p.matcher(message);
        if (m.find()) {
            return m.group(0);
        }

        return null;
    }
}
