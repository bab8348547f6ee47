package com.elnora.ydh.agents.utils.simple;

public class StringUtils {

    /**
     * True if the string holds at least one non-whitespace character.
     */
    public static boolean hasText(String str) {
        // Null, "" and "   " all give false.
        return str != null && !str.trim().isEmpty();
    }
}
