/*
 * True for null or zero-length text; spaces alone count as text.
 */
package com.quavenia.im.util;

public class StringUtil {

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
