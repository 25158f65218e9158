package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

/**
 * The string and number rules of Helpers that callers depend on.
 */
public class HelpersTest
{
    // Substrings

    @Test
    public void substrPastTheEndIsEmpty()
    {
        assertEquals("", Helpers.substr("name=", 5));
        assertEquals("value", Helpers.substr("name=value", 5));
    }

    @Test
    public void substrendCutsBeforeTheEndIndex()
    {
        assertEquals("name", Helpers.substrend("name=value", 0, 4));
        assertEquals("value", Helpers.substrend("name=value", 5, 99));
    }

    @Test
    public void substrlenKeepsAShortTextWhole()
    {
        assertEquals("abcdefgh", Helpers.substrlen("abcdefghij", 0, 8));
        assertEquals("abc", Helpers.substrlen("abc", 0, 6));
        assertNull(Helpers.substrlen(null, 0, 6));
    }

    // Splitting

    @Test
    public void splitKeepsEmptyPiecesAndTakesTheSeparatorLiterally()
    {
        assertEquals(Arrays.asList("a", "", "b", ""), Helpers.split("a,,b,", ","));
        assertEquals(Arrays.asList("x", "y.z"), Helpers.split("x..y.z", ".."));
        assertEquals(1, Helpers.split("user", ",").length());
    }

    @Test
    public void splitOfEmptyTextGivesNoPieces()
    {
        assertEquals(0, Helpers.split("", "&").length());
        assertEquals(0, Helpers.split(null, "&").length());
    }

    @Test
    public void strSplitSplitsAtTheCharacter()
    {
        assertEquals(Arrays.asList("401", "Unauthorized"), Helpers.strSplit("401 Unauthorized", ' '));
    }

    // Numbers

    @Test
    public void toLongAndParseIntGiveZeroForNonNumbers()
    {
        assertEquals(15L, Helpers.toLong(" 15 "));
        assertEquals(0L, Helpers.toLong("15.5"));
        assertEquals(0L, Helpers.toLong(null));
        assertEquals(0, Helpers.parseInt("abc"));
    }

    @Test
    public void toDoubleGivesNaNForNonNumbers()
    {
        assertEquals(-122.3, Helpers.toDouble(" -122.3"), 0.0);
        assertTrue(Double.isNaN(Helpers.toDouble("1.x")));
        assertTrue(Double.isNaN(Helpers.toDouble(null)));
    }

    @Test
    public void toStringWritesFixedDecimalsWithADot()
    {
        assertEquals("47.60000", Helpers.toString(47.6, 5));
        assertEquals("123", Helpers.toString(122.5001, 0));
    }

    // Encoding

    @Test
    public void urlEncodeRoundTripsUtf8AndReservedCharacters()
    {
        String text = "a b&c=d/\u00e9?\u20ac";
        String encoded = Helpers.urlEncode(text);
        assertTrue(encoded.matches("[A-Za-z0-9%+._*-]*"));
        assertEquals(text, Helpers.urlDecode(encoded));
    }

    @Test
    public void urlDecodeLeavesABrokenEscapeAlone()
    {
        assertEquals("100%zz", Helpers.urlDecode("100%zz"));
    }

    @Test
    public void filenameEncodeReplacesUnsafeCharacters()
    {
        assertEquals("api.example.com_v2_", Helpers.filenameEncode("api.example.com/v2/"));
        assertEquals("1.0-beta_3__", Helpers.filenameEncode("1.0-beta_3 :"));
    }

    @Test
    public void getDigitsStringKeepsDigitsAndALeadingPlus()
    {
        assertEquals("+15551234567", Helpers.getDigitsString("+1 (555) 123-4567"));
        assertEquals("5551234", Helpers.getDigitsString("555-12+34"));
    }

    // Null-safe helpers

    @Test
    public void safeHelpersTreatNullAsEmpty()
    {
        assertEquals("", Helpers.safeTrim(null));
        assertEquals("x", Helpers.safeTrim("  x "));
        assertTrue(Helpers.isEmpty(null));
        assertTrue(Helpers.safeEquals(null, null));
        assertTrue(!Helpers.safeEquals(null, ""));
    }

    // Durations (the context is not used for the text)

    @Test
    public void formatDurationWithSeconds()
    {
        assertEquals("1h 05m 30s", Helpers.formatDuration(null, 3930000L, true));
        assertEquals("5m 07s", Helpers.formatDuration(null, 307999L, true));
        assertEquals("42s", Helpers.formatDuration(null, 42000L, true));
    }

    @Test
    public void formatDurationWithoutSecondsRoundsUpToMinutes()
    {
        assertEquals("1m", Helpers.formatDuration(null, 1000L, false));
        assertEquals("2h 00m", Helpers.formatDuration(null, 7200000L, false));
    }
}
