package com.teldeto.lagusundaniningmeida;

import java.util.Locale;

/** Formats a time in milliseconds as m:ss (0 is "0:00", 61000 is "1:01"). */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
