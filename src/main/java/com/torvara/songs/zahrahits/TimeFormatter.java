/*
 * Formats player positions for display, using Locale.US so the digits are ASCII under every
 * default locale.
 */
package com.torvara.songs.zahrahits;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. Negative times show as 0:00.
     */
    static String format(int millis) {
        // Truncates to whole seconds. For example, 3,725,999 ms gives 3725 s, which shows as
        // 1:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
