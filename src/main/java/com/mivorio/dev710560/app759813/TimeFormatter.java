package com.mivorio.dev710560.app759813;

import java.util.Locale;

/** Formats play times for the player bar. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** ms as "m:ss" (minutes are not wrapped into hours); a negative time shows as 0:00. */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
