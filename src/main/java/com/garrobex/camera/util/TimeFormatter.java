/*
 * Turns millisecond counts into minutes:seconds.millis text and epoch timestamps into locale
 * date-time text.
 */
package com.garrobex.camera.util;

import java.text.DateFormat;
import java.util.Date;

public final class TimeFormatter {
    public static String formatDuration(long ms) {
        // A negative duration comes back as the plain number, e.g. -5 gives "-5".
        if (ms < 0) {
            return Long.toString(ms);
        }
        if (ms == 0) {
            return "00:00.000";
        }
        // Minutes are not folded into hours, so 3723456 ms gives 62:03.456. Minutes and seconds
        // are padded to 2 digits and millis to 3.
        final int millis = (int) (ms % 1000L);
        final long totalSeconds = ms / 1000L;
        final int seconds = (int) (totalSeconds % 60L);
        final int minutes = (int) (totalSeconds / 60L);
        final StringBuilder durationBuilder = new StringBuilder();
        if (minutes < 10) {
            durationBuilder.append('0');
        }
        durationBuilder.append(minutes);
        durationBuilder.append(':');
        if (seconds < 10) {
            durationBuilder.append('0');
        }
        durationBuilder.append(seconds);
        durationBuilder.append('.');
        if (millis < 100) {
            durationBuilder.append('0');
            if (millis < 10) {
                durationBuilder.append('0');
            }
        }
        durationBuilder.append(millis);

        return durationBuilder.toString();
    }

    public static String formatDateTime(final long timestamp) {
        // Uses the default locale's date-time style and the default time zone.
        return DateFormat.getDateTimeInstance().format(new Date(timestamp));
    }
}
