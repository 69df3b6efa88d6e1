/*
 * True when the string is null or has no characters.
 */
package com.qihoo.pushsdk.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
