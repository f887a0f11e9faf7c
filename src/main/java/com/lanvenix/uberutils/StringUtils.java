package com.lanvenix.uberutils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if str is null, empty or only whitespace
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * @return true if str holds at least one non-whitespace character
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
