package com.garbevia.tools.model;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CCDataTest {

    // A 340-char HID report: status and length bytes, then 110 data bytes per track from byte 7
    private static String report(int[] status, String... tracks) {
        char[] r = new char[340];
        for (int i = 0; i < 3; i++) {
            r[i] = (char) status[i];
            r[3 + i] = (char) tracks[i].length();
            tracks[i].getChars(0, tracks[i].length(), r, 7 + i * 110);
        }
        return new String(r);
    }

    @Test
    public void reportSplitsIntoTracksAndFlagsReadErrors() {
        String t1 = "%B4111111111111111^DOE/JOHN^2512101000000000?";
        String t2 = ";4111111111111111=25121010000000000?";
        assertArrayEquals(new String[]{t1, t2, ""},
                new CCData(report(new int[]{0, 0, 0}, t1, t2, "")).getTracks());
        // read errors give the error form of each track, whatever the length bytes say
        assertArrayEquals(new String[]{"%E?", t2, "+E?"},
                new CCData(report(new int[]{1, 0, 1}, t1, t2, "")).getTracks());
    }
}
