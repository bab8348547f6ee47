/*
 * Unit tests of SensitiveWordFilter: it finds loaded words ignoring ASCII case, matches the
 * longest word first without overlap, skips stop characters inside a match, survives
 * serialization, and replaces its words on reload. initStopChars is static and runs before every
 * test.
 */
package com.quavenia.im.chat.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.Before;
import org.junit.Test;

public class SensitiveWordFilterTest {

    private final SensitiveWordFilter filter = new SensitiveWordFilter();

    @Before
    public void setUp() {
        SensitiveWordFilter.initStopChars();
    }

    private void load(String... words) {
        // LinkedHashSet keeps the given order, so the order in which words are loaded is fixed;
        // the one-letter test depends on that.
        filter.loadWords(new LinkedHashSet<>(Arrays.asList(words)));
    }

    @Test
    public void findsWordsIgnoringAsciiCaseLongestFirstWithoutOverlap() {
        load("bad", "badly", "ok");
        // Each match is returned as written in the input and in input order. At "BADLY" the longer
        // word wins over "bad", and "badbad" gives two separate matches.
        assertEquals(Arrays.asList("BADLY", "ok", "bad"), filter.findWords("BADLY ok, bad!"));
        assertEquals(Arrays.asList("bad", "bad"), filter.findWords("badbad"));
    }

    @Test
    public void oneLetterWordLoadedAfterLongerWordStillMatches() {
        load("ab", "a");
        // The word "a" is found in "xa" even though "ab" was loaded before it.
        assertEquals(Collections.singletonList("a"), filter.findWords("xa"));
    }

    @Test
    public void stopCharactersInsideAMatchAreSkippedAndKept() {
        load("bad", "hi-fi");
        // The dots in "b.a.d" are skipped while matching but kept in the returned text, and
        // "hi-fi", which contains '-' itself, still matches.
        assertEquals(Arrays.asList("b.a.d", "hi-fi"), filter.findWords("so b.a.d hi-fi"));
    }

    @Test
    public void aLoadedFilterSerializesAndStillFindsItsWords() throws Exception {
        load("bad");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(filter);
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The deserialized copy still finds "bad", so the loaded words travel with the object.
        assertEquals(Collections.singletonList("bad"), ((SensitiveWordFilter) copy).findWords("so bad"));
    }

    @Test
    public void reloadReplacesWordsAndAnEmptySetFindsNothing() {
        load("bad");
        filter.loadWords(Collections.<String>emptySet());
        // Loading an empty set drops the earlier words rather than adding to them.
        assertTrue(filter.findWords("bad").isEmpty());
    }
}
