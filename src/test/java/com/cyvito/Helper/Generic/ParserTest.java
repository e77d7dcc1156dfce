/*
 * Pins the fallbacks of the lenient JSON readers. Each getter returns a value of its own type even
 * when the key is missing, holds JSON null, holds the text null or has another type. formatDate
 * turns a timestamp into a pattern's text, or into empty text. The cases mix numbers, numeric text
 * and booleans, so the conversions between them are fixed as well.
 */
package com.cyvito.Helper.Generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void validStringsAreNonEmptyAndNotTheWordNull() {
        assertTrue(Parser.isValidString("a"));
        // Blank but non-empty text still counts as valid. Only the word null is rejected, in any
        // letter case and with surrounding spaces.
        assertTrue(Parser.isValidString("  "));
        assertFalse(Parser.isValidString(null));
        assertFalse(Parser.isValidString(""));
        assertFalse(Parser.isValidString(" NuLL "));
    }

    @Test
    public void safeGettersFallBackOnMissingNullOrWrongTypedValues() throws Exception {
        JSONObject inner = new JSONObject().put("k", 1);
        JSONArray list = new JSONArray().put(1);
        JSONObject json = new JSONObject().put("nul", JSONObject.NULL).put("word", "null").put("text", "  hola ")
                .put("num", 7.5).put("numText", "3").put("flag", true).put("flagText", "true")
                .put("obj", inner).put("arr", list);

        // getString trims its result and turns a number into its decimal text. A missing key, JSON
        // null and the word null all give empty text.
        assertEquals("hola", Parser.getString(json, "text"));
        assertEquals("7.5", Parser.getString(json, "num"));
        for (String k : new String[]{"missing", "nul", "word"}) assertEquals("", Parser.getString(json, k));
        assertEquals("", Parser.getString(null, "text"));

        // 7.5 is truncated to 7, and numeric text is parsed, so "3" gives 3 as an int and 3.0 as a
        // double.
        assertEquals(7, Parser.getInt(json, "num"));
        assertEquals(3, Parser.getInt(json, "numText"));
        assertEquals(3.0, Parser.getDouble(json, "numText"), 0);
        assertTrue(Parser.getBoolean(json, "flag"));
        assertTrue(Parser.getBoolean(json, "flagText"));
        for (String k : new String[]{"text", "nul", "missing"}) {
            assertEquals(0, Parser.getInt(json, k));
            assertEquals(0.0, Parser.getDouble(json, k), 0);
            assertFalse(Parser.getBoolean(json, k));
        }
        // A number is not read as a boolean, so 7.5 gives false, while the text true gives true.
        assertFalse(Parser.getBoolean(json, "num"));

        assertSame(inner, Parser.getJSONObject(json, "obj"));
        assertSame(list, Parser.getJSONArray(json, "arr"));
        // The object and array getters return the stored instance itself. On a mismatch the object
        // getter gives null, but the array getter gives an empty array, so callers can loop
        // without a null check.
        for (String k : new String[]{"arr", "nul", "missing"}) assertNull(Parser.getJSONObject(json, k));
        assertNull(Parser.getJSONObject(null, "obj"));
        for (String k : new String[]{"obj", "nul", "missing"}) assertEquals(0, Parser.getJSONArray(json, k).length());
        assertEquals(0, Parser.getJSONArray(null, "arr").length());
    }

    @Test
    public void formatDateReadsTheTAndSpaceFormsAndGivesEmptyOtherwise() {
        assertEquals("08:05", Parser.formatDate("2024-03-10T08:05:30", Parser.format_hora));
        assertEquals("10/03/24", Parser.formatDate("2024-03-10 08:05:30", Parser.format_fecha));
        // Only a full date with a time is read. A bare date, other text, a null date or a null
        // pattern all give empty text.
        assertEquals("", Parser.formatDate("2024-03-10", Parser.format_hora));
        assertEquals("", Parser.formatDate("ayer", Parser.format_hora));
        assertEquals("", Parser.formatDate(null, Parser.format_hora));
        assertEquals("", Parser.formatDate("2024-03-10T08:05:30", null));
    }
}
