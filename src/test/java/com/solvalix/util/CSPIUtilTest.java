/*
 * Unit tests for CSPIUtil's string and time helpers: padding to a byte length, MS949 byte
 * substrings, literal replacement, Korean charset round trips, and conversions between
 * milliseconds and date-time text.
 */
package com.solvalix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CSPIUtilTest {

    @Test
    public void paddingFillsUpToTheByteLength() {
        assertEquals("00042", CSPIUtil.lpadKO("42", 5, "0"));
        assertEquals("000", CSPIUtil.lpadKO(null, 3, "0"));
        assertEquals("ab  ", CSPIUtil.padKO("ab", 4, " "));
        // Input already longer than the requested length comes back unchanged, not truncated.
        assertEquals("toolong", CSPIUtil.lpadKO("toolong", 3, "0"));
        assertEquals("toolong", CSPIUtil.padKO("toolong", 3, "0"));
    }

    @Test
    public void substringKOCountsMS949Bytes() {
        // Each of these syllables takes two MS949 bytes, so bytes 2 to 4 select exactly '나'; an
        // end past the length clamps, and a start at the end gives empty.
        assertEquals("나", CSPIUtil.substringKO("가나다", 2, 4));
        assertEquals("나다", CSPIUtil.substringKO("가나다", 2, 99));
        assertEquals("", CSPIUtil.substringKO("가나다", 6, 8));
    }

    /**
     * The timeout makes an endless loop on the empty search string fail instead of hanging.
     */
    @Test(timeout = 5000)
    public void replaceEveryOccurrence() {
        assertEquals("a--b--c", CSPIUtil.replace("a.b.c", ".", "--"));
        assertEquals("abc", CSPIUtil.replace("abc", "x", "y"));
        assertEquals("abc", CSPIUtil.replace("abc", "", "y"));
        assertEquals("a/b/c", CSPIUtil.replace("a.b.c", '.', '/'));
    }

    @Test
    public void encodingRoundTripsKorean() {
        assertEquals("한글", CSPIUtil.encodingKO(CSPIUtil.encodingEn("한글")));
        assertEquals("", CSPIUtil.encodingKO(null));
        // An unknown charset name must leave the text as given.
        assertEquals("한글", CSPIUtil.encoding("한글", "UTF-8", "no-such-charset"));
    }

    @Test
    public void timeConversionsRoundTrip() {
        String time = "2026-12-11 09:30:15.123";
        long millis = Long.parseLong(CSPIUtil.getTimeInMillis(time));
        assertEquals(time, CSPIUtil.changeMillisToDateTimeFormat(millis, "yyyy-MM-dd HH:mm:ss.SSS"));
        assertEquals("2026-12-11 09:30:15", CSPIUtil.changeMillisToDateTime(millis));
        // 23 is the length of a yyyy-MM-dd HH:mm:ss.SSS string, like the literal above.
        assertEquals(23, CSPIUtil.getCurrentTime().length());
    }
}
