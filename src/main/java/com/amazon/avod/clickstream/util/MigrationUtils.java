package com.amazon.avod.clickstream.util;

public class MigrationUtils {

    private static final String APP_PREFIX = "atv_";

    /**
     * Prepends the given value (carrier marker, content ID, etc.) with the "atv_" app-specific prefix,
     * unless it already starts with it.
     */
    public static String prependWithAppPrefix(final String input) {
        // A null input throws NullPointerException. The length check keeps substring from throwing
        // on short inputs, so "at" becomes "atv_at".
        if ((input.length() >= APP_PREFIX.length()) && (input.substring(0, APP_PREFIX.length()).equals(APP_PREFIX))) {
            return input;
        } else {
            return APP_PREFIX + input;
        }
    }

}
