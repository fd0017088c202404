/*
 * Treats both null and a zero-length string as empty; whitespace is not empty.
 */
package com.pelrilix.utils.utility;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
