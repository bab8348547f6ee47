/*
 * Maps each attribute key to the string used in a message's attribute map; value() returns that
 * string, so JXQUESTION gives "question".
 */
package com.quavenia.im.chat.common.message;

/**
 * Keys of a message's attributes.
 */
public enum JXMessageAttribute {
    TYPE("type"), JXUID("jxuid"), JXAID("jxaid"), JXQUESTION("question");

    private final String value;

    JXMessageAttribute(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
