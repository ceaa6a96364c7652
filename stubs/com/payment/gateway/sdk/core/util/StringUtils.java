// Stands in for the payment gateway SDK's string helpers.
package com.payment.gateway.sdk.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class StringUtils {
    private StringUtils() {}

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** The text of a Base64 value (URL-safe alphabet when urlSafe), or null when it is not Base64. */
    public static String decode(String value, boolean urlSafe) {
        try {
            return new String(Base64.decode(value, urlSafe ? Base64.URL_SAFE : Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
