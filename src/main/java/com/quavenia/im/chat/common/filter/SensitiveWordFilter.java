/*
 * Builds a character trie from a set of words and finds those words in text, folding ASCII
 * capitals to lower case and skipping punctuation stop characters. loadWords discards the previous
 * words and keeps `root` (first-character codes) and `nodes` (first-character code to trie node)
 * in step. It then adds each remaining non-stop character as a child node and marks the last node
 * reached as a word end. findWords starts a walk at every text position whose first code is in
 * `root` and keeps the longest match. The stop set is static and shared by all instances, and is
 * filled only by initStopChars, so it must run before loadWords and findWords for stop characters
 * to be skipped.
 */
package com.quavenia.im.chat.common.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 敏感词过滤类。
 */
public final class SensitiveWordFilter implements Serializable {
    /**
     * Holds codes already passed through toLowerChar, so lookups must lower-case their code the
     * same way.
     */
    private static final Set<Integer> stopChars = new HashSet<Integer>();
    /**
     * Makes initStopChars fill the set once; it is read and written only inside that synchronized
     * method.
     */
    private static boolean initialized;
    /**
     * 敏感词首字符集合。
     */
    private IntSet root = new IntSet();
    /**
     * Each key here is also added to `root`, so a code found in `root` has a node unless the two
     * were changed separately.
     */
    private final Map<Integer, TrieNode> nodes = new HashMap<Integer, TrieNode>(1024, 1.0f);
    /**
     * Set true when the last loadWords call got an empty set, letting findWords return an empty
     * list at once.
     */
    private boolean empty = false;
    private long version = -1;
    private String text = "";

    /**
     * Idempotent and synchronized, so concurrent first calls cannot both fill the shared set.
     */
    public static synchronized void initStopChars() {
        if (initialized) {
            return;
        }
        addStopChars("!");
        addStopChars(".");
        addStopChars(",");
        addStopChars("#");
        addStopChars("$");
        addStopChars("%");
        addStopChars("&");
        addStopChars("*");
        addStopChars("(");
        addStopChars(")");
        addStopChars("|");
        addStopChars("?");
        addStopChars("/");
        addStopChars("@");
        addStopChars("\"");
        addStopChars("'");
        addStopChars(";");
        addStopChars("[");
        addStopChars("]");
        addStopChars("{");
        addStopChars("}");
        addStopChars("+");
        addStopChars("~");
        addStopChars("-");
        addStopChars("_");
        addStopChars("=");
        addStopChars("^");
        addStopChars("<");
        addStopChars(">");
        addStopChars("！");
        addStopChars("。");
        addStopChars("，");
        addStopChars("￥");
        addStopChars("（");
        addStopChars("）");
        addStopChars("？");
        addStopChars("、");
        addStopChars("“");
        addStopChars("‘");
        addStopChars("；");
        addStopChars("【");
        addStopChars("】");
        // Each two-character string adds its one repeated character; the set keeps it only once.
        addStopChars("——");
        addStopChars("……");
        addStopChars("《");
        addStopChars("》");
        initialized = true;
    }


    private static void addStopChars(String chars) {
        for (char c : chars.toCharArray()) {
            stopChars.add(toLowerChar(c));
        }
    }

    /**
     * 加载敏感词。
     *
     * @param words 敏感词列表。
     */
    public final void loadWords(Set<String> words) {
        // Replaces every previously loaded word rather than adding to them.
        nodes.clear();
        root = new IntSet();
        if (!words.isEmpty()) {
            empty = false;
            for (String word : words) {
                char[] chars = word.toCharArray();
                TrieNode node;
                // An empty string in `words` throws ArrayIndexOutOfBoundsException here. The first
                // character is never checked against stop characters, matching findWords, which
                // also does not check the start character.
                int firstCode = toLowerChar(chars[0]);
                if (!root.contains(firstCode)) {
                    root.add(firstCode);
                    node = new TrieNode(firstCode, chars.length == 1);
                    nodes.put(firstCode, node);
                } else {
                    node = nodes.get(firstCode);
                    // A one-character word loaded after a longer word with the same first
                    // character marks the existing root node as an end.
                    if (!node.isWordEnd() && chars.length == 1) {
                        node.markWordEnd();
                    }
                }
                int len = chars.length, last = len - 1;
                for (int j = 1; j < len; j++) {
                    // findWords skips stop characters in the text, so they take no place in the
                    // word's path either; the last node reached ends the word.
                    int code = toLowerChar(chars[j]);
                    if (stopChars.contains(code)) {
                        continue;
                    }
                    node = node.getOrAddChild(code, j == last);
                }
                // Covers words whose last characters are stop characters: for "ab!" the path is
                // a→b, and b is marked here because the loop skipped '!'.
                node.markWordEnd();
            }
        } else {
            empty = true;
        }
    }

    private static int toLowerChar(char c) {
        int code = CharCodes.toCode(c);
        // Only 'A'–'Z' (65–90) shift by 32 to 'a'–'z'; every other code from CharCodes.toCode,
        // including full-width letters, is returned unchanged.
        if (code >= 65 && code <= 90) {
            code += 32;
        }
        return code;
    }

    /**
     * 查找文本中出现的敏感词，忽略大小写，并跳过停用符号。
     */
    public final List<String> findWords(String text) {

        List<String> results = new ArrayList<String>();
        if (this.empty) {
            return results;
        }
        char[] buf = text.toCharArray();
        int len = buf.length, i;
        for (i = 0; i < len; i++) {
            int start = toLowerChar(buf[i]);
            if (this.root.contains(start)) {
                // `end` is the offset from `i` of the last character of the longest match so far;
                // 0 means a one-character word.
                boolean match = false;
                int end = -1;
                TrieNode node = nodes.get(start);
                if (node != null) {
                    if (node.isWordEnd()) {
                        match = true;
                        end = 0;
                    }
                    int j = i;
                    // The walk continues after a match to prefer longer words: with "ab" and "abc"
                    // loaded, text "a!bc" at i=0 skips '!', sets end=2 at 'b', then end=3 at 'c'.
                    while (++j < len) {
                        int code = toLowerChar(buf[j]);
                        if (stopChars.contains(code)) {
                            continue;
                        }
                        node = node.getChild(code);
                        if (node == null) {
                            break;
                        }
                        if (node.isWordEnd()) {
                            match = true;
                            end = j - i;
                        }
                    }
                }

                if (match) {
                    StringBuilder builder = new StringBuilder();
                    // Copies the original characters, so the result keeps their case and any
                    // skipped stop characters, e.g. "a!bc".
                    for (int m = 0; m <= end; m++) {
                        builder.append(buf[i + m]);
                    }
                    results.add(builder.toString());
                    // Together with the loop's i++, scanning resumes just after the match, so
                    // matches never overlap.
                    i += end;
                }
            }
        }
        return results;
    }

}
