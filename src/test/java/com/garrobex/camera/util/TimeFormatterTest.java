/*
 * Pins TimeFormatter's mm:ss.SSS output for zero, padded, long and negative durations.
 */
package com.garrobex.camera.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsDurationAsPaddedMinutesSecondsMillis() {
        assertEquals("00:00.000", TimeFormatter.formatDuration(0));
        assertEquals("00:01.007", TimeFormatter.formatDuration(1007));
        // 3725045 ms is 62 minutes, 5 s and 45 ms: minutes are not folded into hours.
        assertEquals("62:05.045", TimeFormatter.formatDuration(3725045));
        // A negative duration is not formatted; its number comes back as plain text.
        assertEquals("-5", TimeFormatter.formatDuration(-5));
    }
}
