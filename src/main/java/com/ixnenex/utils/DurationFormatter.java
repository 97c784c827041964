/*
 * Formats a millisecond duration as two zero-padded fields: hours:minutes from one hour upward,
 * minutes:seconds below that.
 */
package com.ixnenex.utils;

import java.util.concurrent.TimeUnit;

public class DurationFormatter {

    /**
     * Only the first two format arguments are printed. For example, 3,725,000 ms (1h 2m 5s) gives
     * "01:02", while 125,000 ms gives "02:05", where minutes are the total minutes because the
     * hours are 0.
     */
    public static String formatDuration (long duration){
        return TimeUnit.MILLISECONDS.toHours(duration) != 0 ? String.format("%1$02d:%2$02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        ) : (TimeUnit.MILLISECONDS.toHours(duration) == 0) ? String.format("%1$02d:%2$02d",
                (TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(duration))),
                (TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)))) : "";
    }
}
