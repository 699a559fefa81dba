/*
 * Turns a count of milliseconds into a minutes-and-seconds string.
 */
package com.mivorio.dev546104.app988353;

import java.util.Locale;

/**
 * Formats a playback position or duration for the audio controls.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", whole minutes without an hour part: 75000 gives "1:15", 3725000
     * gives "62:05".
     */
    static String format(long milliseconds) {
        // Integer division drops the leftover milliseconds, so 1999 gives "0:01". Locale.US keeps
        // the digits ASCII.
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
