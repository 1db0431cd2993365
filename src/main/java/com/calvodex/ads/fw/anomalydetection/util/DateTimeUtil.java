/*
 * Turns a slot index into a readable clock range, and truncates epoch-millisecond times to the
 * local hour or day. The priority level picks one of four slot widths. Four static maps are filled
 * by the static initializer and then read by getActivityTimeString. Each map splits the 24-hour
 * day into equal consecutive slots numbered from 0 at midnight. The rounding and hour helpers do
 * not use the maps and work in the JVM's default time zone through Calendar. The private
 * constructor leaves only static use from outside the class.
 */
package com.calvodex.ads.fw.anomalydetection.util;

import com.zoho.za.ano.ml.model.Model;

import java.util.Calendar;
import java.util.HashMap;

public class DateTimeUtil
{
    /**
     * 86,400,000 ms; the product is computed in int arithmetic, which stays below the int limit,
     * and is then widened to long.
     */
    public static final long ONE_DAY_IN_MILLI_SECONDS = 24 * 60 * 60 * 1000;
    /**
     * 3,600,000 ms; like the day constant it is computed as an int and widened to long.
     */
    public static final long HOUR_IN_MILLI_SECONDS =  60 * 60 * 1000;

    /**
     * Maps slot index to label for 2-hour slots: 12 entries keyed 0 to 11. Keys are autoboxed
     * Integers, so a lookup with a Long key would find nothing; callers must pass int or Integer.
     */
    private static HashMap veryLowActivityTimeMap = new HashMap();
    /**
     * Maps 1-hour slots: 24 entries keyed 0 to 23. The key equals the 24-hour clock hour, so key
     * 14 is the 2 to 3 PM slot.
     */
    private static HashMap lowActivityTimeMap = new HashMap();
    /**
     * Maps 30-minute slots: 48 entries, where key = hour * 2, plus 1 for the second half-hour. For
     * 13:45 that is 26 + 1 = 27, labelled "(1:30 to 2:00) PM".
     */
    private static HashMap mediumActivityTimeMap = new HashMap();
    /**
     * Maps 15-minute slots: 96 entries, where key = hour * 4 + minute / 15. For 18:40 that is 72 +
     * 2 = 74, labelled "(6:30 to 6:45) PM".
     */
    private static HashMap highActivityTimeMap = new HashMap();

    /**
     * Private so the class only serves its static members.
     */
    private DateTimeUtil()
    {

    }
    /**
     * Runs once when the class is initialized, so every map is already filled before the first
     * lookup.
     */
    static
    {
        setVeryLowActivityTimeMap();
        setLowActivityTimeMap();
        setMediumActivityTimeMap();
        setHighActivityTimeMap();
    }
    /**
     * Public and callable again; re-putting the same keys overwrites them with identical labels,
     * so the map stays at 12 entries.
     */
    public static void setVeryLowActivityTimeMap()
    {
        try
        {
            veryLowActivityTimeMap.put(0,"(12:00 to 2:00) AM");
            veryLowActivityTimeMap.put(1,"(2:00 to 4:00) AM");
            veryLowActivityTimeMap.put(2,"(4:00 to 6:00) AM");
            veryLowActivityTimeMap.put(3,"(6:00 to 8:00) AM");
            veryLowActivityTimeMap.put(4,"(8:00 to 10:00) AM");
            veryLowActivityTimeMap.put(5,"(10:00 AM to 12:00 PM)");

            // Key 6 starts the afternoon half; keys 0 to 5 cover the morning.
            veryLowActivityTimeMap.put(6,"(12:00 to 2:00) PM");
            veryLowActivityTimeMap.put(7,"(2:00 to 4:00) PM");
            veryLowActivityTimeMap.put(8,"(4:00 to 6:00) PM");
            veryLowActivityTimeMap.put(9,"(6:00 to 8:00) PM");
            veryLowActivityTimeMap.put(10,"(8:00 to 10:00) PM");
            veryLowActivityTimeMap.put(11,"(10:00 PM to 12:00 AM)");
        }catch (Exception e)
        {
            // The exception is logged and not rethrown, so class initialization still completes
            // and any entries put before the failure stay in the map.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in populating VeryLowActivityTimeMap, StackTrace : " + LogWriter.getStackTrace(e));
        }

    }
    /**
     * Fills 24 hourly slots in the same pattern as the 2-hour map.
     */
    public static void setLowActivityTimeMap()
    {
        try
        {
            lowActivityTimeMap.put(0,"(12:00 to 1:00) AM");
            lowActivityTimeMap.put(1,"(1:00 to 2:00) AM");
            lowActivityTimeMap.put(2,"(2:00 to 3:00) AM");
            lowActivityTimeMap.put(3,"(3:00 to 4:00) AM");
            lowActivityTimeMap.put(4,"(4:00 to 5:00) AM");
            lowActivityTimeMap.put(5,"(5:00 to 6:00) AM");
            lowActivityTimeMap.put(6,"(6:00 to 7:00) AM");
            lowActivityTimeMap.put(7,"(7:00 to 8:00) AM");
            lowActivityTimeMap.put(8,"(8:00 to 9:00) AM");
            lowActivityTimeMap.put(9,"(9:00 to 10:00) AM");
            lowActivityTimeMap.put(10,"(10:00 to 11:00) AM");
            lowActivityTimeMap.put(11,"(11:00 AM to 12:00 PM)");

            // Key 12 is noon; from here on the key keeps following the 24-hour clock.
            lowActivityTimeMap.put(12,"(12:00 to 1:00) PM");
            lowActivityTimeMap.put(13,"(1:00 to 2:00) PM");
            lowActivityTimeMap.put(14,"(2:00 to 3:00) PM");
            lowActivityTimeMap.put(15,"(3:00 to 4:00) PM");
            lowActivityTimeMap.put(16,"(4:00 to 5:00) PM");
            lowActivityTimeMap.put(17,"(5:00 to 6:00) PM");
            lowActivityTimeMap.put(18,"(6:00 to 7:00) PM");
            lowActivityTimeMap.put(19,"(7:00 to 8:00) PM");
            lowActivityTimeMap.put(20,"(8:00 to 9:00) PM");
            lowActivityTimeMap.put(21,"(9:00 to 10:00) PM");
            lowActivityTimeMap.put(22,"(10:00 to 11:00) PM");
            lowActivityTimeMap.put(23,"(11:00 PM to 12:00 AM)");
        }catch (Exception e)
        {
            // Swallowed after logging, like the other fill methods, so a failure leaves a partly
            // filled map rather than a failed class load.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in populating LowActivityTimeMap, StackTrace : " + LogWriter.getStackTrace(e));
        }

    }
    /**
     * Fills 48 half-hour slots.
     */
    public static void setMediumActivityTimeMap()
    {
        try
        {
            // The earliest labels omit ":00" on whole hours while later ones include it, so any
            // code that matches labels must take them from this map rather than rebuild the text.
            mediumActivityTimeMap.put(0,"(12 to 12:30) AM");
            mediumActivityTimeMap.put(1,"(12:30 to 1) AM");
            mediumActivityTimeMap.put(2,"(1 to 1:30) AM");
            mediumActivityTimeMap.put(3,"(1:30 to 2) AM");
            mediumActivityTimeMap.put(4,"(2 to 2:30) AM");
            mediumActivityTimeMap.put(5,"(2:30 to 3) AM");
            mediumActivityTimeMap.put(6,"(3 to 3:30) AM");
            mediumActivityTimeMap.put(7,"(3:30 to 4:00) AM");
            mediumActivityTimeMap.put(8,"(4:00 to 4:30) AM");
            mediumActivityTimeMap.put(9,"(4:30 to 5:00) AM");
            mediumActivityTimeMap.put(10,"(5:00 to 5:30) AM");
            mediumActivityTimeMap.put(11,"(5:30 to 6:00) AM");
            mediumActivityTimeMap.put(12,"(6:00 to 6:30) AM");
            mediumActivityTimeMap.put(13,"(6:30 to 7:00) AM");
            mediumActivityTimeMap.put(14,"(7:00 to 7:30) AM");
            mediumActivityTimeMap.put(15,"(7:30 to 8:00) AM");
            mediumActivityTimeMap.put(16,"(8:00 to 8:30) AM");
            mediumActivityTimeMap.put(17,"(8:30 to 9:00) AM");
            mediumActivityTimeMap.put(18,"(9:00 to 9:30) AM");
            mediumActivityTimeMap.put(19,"(9:30 to 10:00) AM");
            mediumActivityTimeMap.put(20,"(10:00 to 10:30) AM");
            mediumActivityTimeMap.put(21,"(10:30 to 11:00) AM");
            mediumActivityTimeMap.put(22,"(11:00 to 11:30) AM");
            mediumActivityTimeMap.put(23,"(11:30 AM to 12:00 PM)");

            // Key 24 is noon, the first slot of the second half of the day.
            mediumActivityTimeMap.put(24,"(12:00 to 12:30) PM");
            mediumActivityTimeMap.put(25,"(12:30 to 1:00) PM");
            mediumActivityTimeMap.put(26,"(1:00 to 1:30) PM");
            mediumActivityTimeMap.put(27,"(1:30 to 2:00) PM");
            mediumActivityTimeMap.put(28,"(2:00 to 2:30) PM");
            mediumActivityTimeMap.put(29,"(2:30 to 3:00) PM");
            mediumActivityTimeMap.put(30,"(3:00 to 3:30) PM");
            mediumActivityTimeMap.put(31,"(3:30 to 4:00) PM");
            mediumActivityTimeMap.put(32,"(4:00 to 4:30) PM");
            mediumActivityTimeMap.put(33,"(4:30 to 5:00) PM");
            mediumActivityTimeMap.put(34,"(5:00 to 5:30) PM");
            mediumActivityTimeMap.put(35,"(5:30 to 6:00) PM");
            mediumActivityTimeMap.put(36,"(6:00 to 6:30) PM");
            mediumActivityTimeMap.put(37,"(6:30 to 7:00) PM");
            mediumActivityTimeMap.put(38,"(7:00 to 7:30) PM");
            mediumActivityTimeMap.put(39,"(7:30 to 8:00) PM");
            mediumActivityTimeMap.put(40,"(8:00 to 8:30) PM");
            mediumActivityTimeMap.put(41,"(8:30 to 9:00) PM");
            mediumActivityTimeMap.put(42,"(9:00 to 9:30) PM");
            mediumActivityTimeMap.put(43,"(9:30 to 10:00) PM");
            mediumActivityTimeMap.put(44,"(10:00 to 10:30) PM");
            mediumActivityTimeMap.put(45,"(10:30 to 11:00) PM");
            mediumActivityTimeMap.put(46,"(11:00 to 11:30) PM");
            mediumActivityTimeMap.put(47,"(11:30 PM to 12:00 AM)");
        }catch (Exception e)
        {
            // Logged and swallowed, like the other fill methods.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in populating MediumActivityTimeMap, StackTrace : " + LogWriter.getStackTrace(e));
        }

    }
    /**
     * Fills 96 quarter-hour slots, four per hour.
     */
    public static void setHighActivityTimeMap()
    {
        try
        {
            highActivityTimeMap.put(0,"(12 to 12:15) AM");
            highActivityTimeMap.put(1,"(12:15 to 12:30) AM");
            highActivityTimeMap.put(2,"(12:30 to 12:45) AM");
            highActivityTimeMap.put(3,"(12:45 to 1:00) AM");
            highActivityTimeMap.put(4,"(1:00 to 1:15) AM");
            highActivityTimeMap.put(5,"(1:15 to 1:30) AM");
            highActivityTimeMap.put(6,"(1:30 to 1:45) AM");
            highActivityTimeMap.put(7,"(1:45 to 2:00) AM");
            highActivityTimeMap.put(8,"(2:00 to 2:15) AM");
            highActivityTimeMap.put(9,"(2:15 to 2:30) AM");
            highActivityTimeMap.put(10,"(2:30 to 2:45) AM");
            highActivityTimeMap.put(11,"(2:45 to 3:00) AM");
            highActivityTimeMap.put(12,"(3:00 to 3:15) AM");
            highActivityTimeMap.put(13,"(3:15 to 3:30) AM");
            highActivityTimeMap.put(14,"(3:30 to 3:45) AM");
            highActivityTimeMap.put(15,"(3:45 to 4:00) AM");
            highActivityTimeMap.put(16,"(4:00 to 4:15) AM");
            highActivityTimeMap.put(17,"(4:15 to 4:30) AM");
            highActivityTimeMap.put(18,"(4:30 to 4:45) AM");
            highActivityTimeMap.put(19,"(4:45 to 5:00) AM");
            highActivityTimeMap.put(20,"(5:00 to 5:15) AM");
            highActivityTimeMap.put(21,"(5:15 to 5:30) AM");
            highActivityTimeMap.put(22,"(5:30 to 5:45) AM");
            highActivityTimeMap.put(23,"(5:45 to 6:00) AM");
            highActivityTimeMap.put(24,"(6:00 to 6:15) AM");
            highActivityTimeMap.put(25,"(6:15 to 6:30) AM");
            highActivityTimeMap.put(26,"(6:30 to 6:45) AM");
            highActivityTimeMap.put(27,"(6:45 to 7:00) AM");
            highActivityTimeMap.put(28,"(7:00 to 7:15) AM");
            highActivityTimeMap.put(29,"(7:15 to 7:30) AM");
            highActivityTimeMap.put(30,"(7:30 to 7:45) AM");
            highActivityTimeMap.put(31,"(7:45 to 8:00) AM");
            highActivityTimeMap.put(32,"(8:00 to 8:15) AM");
            highActivityTimeMap.put(33,"(8:15 to 8:30) AM");
            highActivityTimeMap.put(34,"(8:30 to 8:45) AM");
            highActivityTimeMap.put(35,"(8:45 to 9:00) AM");
            highActivityTimeMap.put(36,"(9:00 to 9:15) AM");
            highActivityTimeMap.put(37,"(9:15 to 9:30) AM");
            highActivityTimeMap.put(38,"(9:30 to 9:45) AM");
            highActivityTimeMap.put(39,"(9:45 to 10:00) AM");
            highActivityTimeMap.put(40,"(10:00 to 10:15) AM");
            highActivityTimeMap.put(41,"(10:15 to 10:30) AM");
            highActivityTimeMap.put(42,"(10:30 to 10:45) AM");
            highActivityTimeMap.put(43,"(10:45 to 11:00) AM");
            highActivityTimeMap.put(44,"(11:00 to 11:15) AM");
            highActivityTimeMap.put(45,"(11:15 to 11:30) AM");
            highActivityTimeMap.put(46,"(11:30 to 11:45) AM");
            highActivityTimeMap.put(47,"(11:45 AM to 12:00 PM)");

            // Key 48 is noon; keys 48 to 95 repeat the morning pattern with PM labels.
            highActivityTimeMap.put(48,"(12 to 12:15) PM");
            highActivityTimeMap.put(49,"(12:15 to 12:30) PM");
            highActivityTimeMap.put(50,"(12:30 to 12:45) PM");
            highActivityTimeMap.put(51,"(12:45 to 1:00) PM");
            highActivityTimeMap.put(52,"(1:00 to 1:15) PM");
            highActivityTimeMap.put(53,"(1:15 to 1:30) PM");
            highActivityTimeMap.put(54,"(1:30 to 1:45) PM");
            highActivityTimeMap.put(55,"(1:45 to 2:00) PM");
            highActivityTimeMap.put(56,"(2:00 to 2:15) PM");
            highActivityTimeMap.put(57,"(2:15 to 2:30) PM");
            highActivityTimeMap.put(58,"(2:30 to 2:45) PM");
            highActivityTimeMap.put(59,"(2:45 to 3:00) PM");
            highActivityTimeMap.put(60,"(3:00 to 3:15) PM");
            highActivityTimeMap.put(61,"(3:15 to 3:30) PM");
            highActivityTimeMap.put(62,"(3:30 to 3:45) PM");
            highActivityTimeMap.put(63,"(3:45 to 4:00) PM");
            highActivityTimeMap.put(64,"(4:00 to 4:15) PM");
            highActivityTimeMap.put(65,"(4:15 to 4:30) PM");
            highActivityTimeMap.put(66,"(4:30 to 4:45) PM");
            highActivityTimeMap.put(67,"(4:45 to 5:00) PM");
            highActivityTimeMap.put(68,"(5:00 to 5:15) PM");
            highActivityTimeMap.put(69,"(5:15 to 5:30) PM");
            highActivityTimeMap.put(70,"(5:30 to 5:45) PM");
            highActivityTimeMap.put(71,"(5:45 to 6:00) PM");
            highActivityTimeMap.put(72,"(6:00 to 6:15) PM");
            highActivityTimeMap.put(73,"(6:15 to 6:30) PM");
            highActivityTimeMap.put(74,"(6:30 to 6:45) PM");
            highActivityTimeMap.put(75,"(6:45 to 7:00) PM");
            highActivityTimeMap.put(76,"(7:00 to 7:15) PM");
            highActivityTimeMap.put(77,"(7:15 to 7:30) PM");
            highActivityTimeMap.put(78,"(7:30 to 7:45) PM");
            highActivityTimeMap.put(79,"(7:45 to 8:00) PM");
            highActivityTimeMap.put(80,"(8:00 to 8:15) PM");
            highActivityTimeMap.put(81,"(8:15 to 8:30) PM");
            highActivityTimeMap.put(82,"(8:30 to 8:45) PM");
            highActivityTimeMap.put(83,"(8:45 to 9:00) PM");
            highActivityTimeMap.put(84,"(9:00 to 9:15) PM");
            highActivityTimeMap.put(85,"(9:15 to 9:30) PM");
            highActivityTimeMap.put(86,"(9:30 to 9:45) PM");
            highActivityTimeMap.put(87,"(9:45 to 10:00) PM");
            highActivityTimeMap.put(88,"(10:00 to 10:15) PM");
            highActivityTimeMap.put(89,"(10:15 to 10:30) PM");
            highActivityTimeMap.put(90,"(10:30 to 10:45) PM");
            highActivityTimeMap.put(91,"(10:45 to 11:00) PM");
            highActivityTimeMap.put(92,"(11:00 to 11:15) PM");
            highActivityTimeMap.put(93,"(11:15 to 11:30) PM");
            highActivityTimeMap.put(94,"(11:30 to 11:45) PM");
            highActivityTimeMap.put(95,"(11:45 PM to 12:00 AM)");
        }catch (Exception e)
        {
            // Logged and swallowed, like the other fill methods.
            LogWriter.ANOMALY_DETECTION_LOGGER.severe("Exception in populating HighActivityTimeMap, StackTrace : " + LogWriter.getStackTrace(e));
        }
    }
    /**
     * Picks the map that matches the priority, looks up the autoboxed value and returns its label.
     * For example, (5, VERY_LOW) gives "(10:00 AM to 12:00 PM)" while (5, LOW) gives "(5:00 to
     * 6:00) AM". The value must lie within the range for that priority: 0 to 11, 0 to 23, 0 to 47
     * or 0 to 95. Otherwise get returns null and the toString call throws NullPointerException. A
     * null priority makes the switch itself throw NullPointerException.
     */
    public static String getActivityTimeString(int value, Model.Priority priority)
    {
        switch (priority)
        {

            case VERY_LOW:  return veryLowActivityTimeMap.get(value).toString();
            case LOW:
                return lowActivityTimeMap.get(value).toString();
            case MEDIUM:
                return mediumActivityTimeMap.get(value).toString();
            case HIGH:
                return highActivityTimeMap.get(value).toString();
        }
        // Reached only for a priority constant that has no case above.
        return null;
    }
    /**
     * Keeps the date and hour in the default time zone and zeroes minutes, seconds and
     * milliseconds. For example, local 10:47:12.345 becomes 10:00:00.000 on the same day. A null
     * argument throws NullPointerException when it is unboxed for setTimeInMillis.
     */
    public static Long floorRoundOfHour(Long time)
    {
        Calendar cal = Calendar.getInstance();
        // The calendar must take the input instant before the fields are cleared; otherwise the
        // current time would be truncated instead.
        cal.setTimeInMillis(time);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
    /**
     * Returns local midnight at the start of the day that contains time, so local 23:30 becomes
     * 00:00 of that same date. This differs from time - time % ONE_DAY_IN_MILLI_SECONDS whenever
     * the zone offset is not zero. On a daylight-saving change day the local day is not exactly
     * ONE_DAY_IN_MILLI_SECONDS long.
     */
    public static Long floorRoundOfDay(Long time)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // HOUR_OF_DAY (0 to 23) is used rather than HOUR so that afternoon times are also cleared
        // to midnight, not to noon.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
    /**
     * Returns 0 to 23 in the default time zone; that value can be used directly as a key into the
     * 1-hour map.
     */
    public static int hourOfDay(long time)
    {
        Calendar calender =  Calendar.getInstance();
        calender.setTimeInMillis(time);
        return calender.get(Calendar.HOUR_OF_DAY);
    }
}
