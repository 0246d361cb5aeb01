package com.bradavik.straykids.bayam;

import java.util.Locale;

/**
 * Formats a playback time for the player bar: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // Unknown (-1) or negative positions show as the start of the track
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
