/*
 * A trie node holding an int character code, a word-end flag and a lazily created linked list of
 * children searched linearly. Loading goes through getOrAddChild, which reuses a child with the
 * same key instead of adding a duplicate; lookup goes through getChild.
 */
package com.quavenia.im.chat.common.filter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * 树节点。
 */
public final class TrieNode implements Serializable {

    /**
     * 节点值。
     */
    private int key;
    /**
     * 是否为完整词的结尾。
     */
    private boolean wordEnd;
    /**
     * 子节点。
     */
    private List<TrieNode> children;

    public TrieNode(int key, boolean wordEnd) {
        this.key = key;
        this.wordEnd = wordEnd;
    }


    /**
     * Appends without checking for an existing key; callers do that check first.
     */
    private TrieNode addChild(TrieNode node) {
        if (children == null) {
            children = new LinkedList<TrieNode>();
        }
        children.add(node);
        return node;
    }

    /**
     * `end` can only set the flag, never clear it, so loading "abc" after "ab" leaves 'b' marked.
     */
    public final TrieNode getOrAddChild(int key, boolean end) {
        if (children == null) {
            return addChild(new TrieNode(key, end));
        } else {
            for (TrieNode node : children) {
                if (node.key == key) {
                    if (!node.wordEnd && end) {
                        node.wordEnd = true;
                    }
                    return node;
                }
            }
            return addChild(new TrieNode(key, end));
        }
    }


    /**
     * Linear scan, so its cost grows with the child count; returns null when no child has the key.
     */
    public final TrieNode getChild(int key) {
        if (children == null) {
            return null;
        } else {
            for (TrieNode node : children) {
                if (node.key == key) {
                    return node;
                }
            }
        }
        return null;
    }

    public final boolean isWordEnd() {
        return wordEnd;
    }

    public final void markWordEnd() {
        this.wordEnd = true;
    }


    /**
     * Equal keys give equal hashes, but equals is not overridden, so equality stays by identity.
     */
    @Override
    public final int hashCode() {
        return key;
    }
}
