package com.quavenia.im.chat.common.entity;

/**
 * The IM supplier the server configuration names (its imSupplierType value).
 */
public enum ImSupplierType {
    /**
     * getValue gives 1, while ordinal() is 0; the two must not be mixed.
     */
    Aiyoumi(1);

    private final int value;

    ImSupplierType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
