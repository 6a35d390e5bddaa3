/*
 * Unit tests of EaiMessage's data and time setters; JUnit makes a new test instance per method, so
 * each test starts from its own new message.
 */
package com.solvalix.ems;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EaiMessageTest {
    private final EaiMessage msg = EaiFactory.getInstance().newMessage();

    @Test
    public void textDataIsReadBackAsMS949() {
        msg.setData("한글 data", "MS949");
        // 9 bytes: the two Hangul characters take two bytes each in MS949, plus one space and four
        // ASCII letters.
        assertEquals(9, msg.getData().length);
        assertEquals("한글 data", msg.getDataString());
    }

    @Test
    public void negativeTimesAreIgnored() {
        msg.setTimeoutSec(5);
        msg.setTimeoutSec(-1);
        assertEquals(5, msg.getTimeoutSec());
        msg.setTimeToLiveSec(-1);
        assertEquals(-999, msg.getTimeToLiveSec()); // 지정 안함: 서버 설정을 따른다
    }
}
