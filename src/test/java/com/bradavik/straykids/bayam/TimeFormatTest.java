/*
 * Checks TimeFormat.format on milliseconds: -1 gives "0:00", 65999 drops its leftover 999 ms to
 * "1:05", and 3723000 gains hours, "1:02:03".
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {

    @Test
    public void minutesAndSecondsThenHoursFromOneHourOn() {
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65999));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
