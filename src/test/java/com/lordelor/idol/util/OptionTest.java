/*
 * Checks that an empty Option reports empty, returns the fallback from get(default) and throws
 * NullPointerException from plain get, while a filled Option returns its value from both getters.
 */
package com.lordelor.idol.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionTest {
    @Test
    public void emptyFallsBackAndValueIsKept() {
        Option<String> none = new Option<>();
        assertTrue(none.isEmpty());
        assertEquals("default", none.get("default"));
        assertThrows(NullPointerException.class, none::get);

        Option<String> some = new Option<>("value");
        assertFalse(some.isEmpty());
        assertEquals("value", some.get());
        assertEquals("value", some.get("default"));
    }
}
