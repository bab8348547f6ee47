/*
 * A serializable set of int values kept as boxed Integers in a HashSet; add returns false for a
 * duplicate and leaves the set unchanged.
 */
package com.quavenia.im.chat.common.filter;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * 整数集合，保存敏感词的首字符。
 */
public final class IntSet implements Serializable {

    private final Set<Integer> values = new HashSet<Integer>();

    public boolean contains(int value) {
        return values.contains(value);
    }

    public boolean add(int value) {
        return values.add(value);
    }
}
