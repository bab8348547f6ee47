/*
 * Exercises JxSpUtils' typed accessors over the JXUI_SP preferences file, including removal,
 * clearing, and how empty and null strings are handled.
 */
package com.quavenia.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JxSpUtilsTest {

    private final JxSpUtils sp = JxSpUtils.getInstance();

    @Before
    public void setUp() {
        // initSp runs before each test on the shared instance, binding it to the app's
        // preferences.
        sp.initSp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void typedValuesAreStoredRemovedAndCleaned() {
        sp.putInt("i", 7);
        sp.putLong("l", 8L);
        sp.putBoolean("b", true);
        sp.putString("s", "v");
        assertEquals(7, sp.getInt("i", 0));
        assertEquals(8L, sp.getLong("l", 0L));
        assertTrue(sp.getBoolean("b", false));
        // Read straight from the JXUI_SP file to show where putString writes.
        assertEquals("v", RuntimeEnvironment.getApplication()
                .getSharedPreferences("JXUI_SP", 0).getString("s", null));
        sp.remove("i");
        assertEquals(-1, sp.getInt("i", -1));
        // After clean even the boolean is gone, so getBoolean falls back to its default false.
        sp.clean();
        assertFalse(sp.getBoolean("b", false));
    }

    @Test
    public void anEmptyStringIsNotStoredOverAnEarlierValue() {
        sp.putString("name", "first");
        // Neither an empty string nor null replaces the earlier value "first".
        sp.putString("name", "");
        sp.putString("name", null);
        assertEquals("first", sp.getString("name", null));
    }
}
