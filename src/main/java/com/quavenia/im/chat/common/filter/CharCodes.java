package com.quavenia.im.chat.common.filter;

/**
 * 字符编码工具。
 */
public final class CharCodes {

    private CharCodes() {
    }

    /**
     * The UTF-16 code of the character, e.g. 'A' gives 65.
     */
    public static int toCode(char c) {
        // A plain widening of char to int. A character outside the BMP arrives as two surrogate
        // chars and gives two codes.
        return c;
    }
}
