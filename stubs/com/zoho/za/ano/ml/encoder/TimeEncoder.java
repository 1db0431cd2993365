// Stand-in for the ML engine's time encoder: turns an epoch-millis time into its slot of the day.
package com.zoho.za.ano.ml.encoder;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

public class TimeEncoder {

    private TimeEncoder() {
    }

    /**
     * Slot of the time in the zone (minutes since midnight / minutes); on a weekend day the slot is
     * shifted by 1440 / minutes. The two unnamed arguments are not used.
     */
    public static double encodeTimestamp(String time, String format, ZoneId zone, int minutes, List<DayOfWeek> weekends, Object extra) {
        ZonedDateTime at = Instant.ofEpochMilli(Long.parseLong(time.trim())).atZone(zone == null ? ZoneId.systemDefault() : zone);
        int slot = (at.getHour() * 60 + at.getMinute()) / minutes;
        if (weekends != null && weekends.contains(at.getDayOfWeek())) {
            slot += 1440 / minutes;
        }
        return slot;
    }

    /** The slot of an encoded value, or -1 when it was encoded on a weekend day. */
    public static double decodeWeekends(double value, int minutes) {
        return value < 1440 / minutes ? value : -1;
    }
}
