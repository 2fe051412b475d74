/*
 * Static date and time helpers built on one shared GMT Calendar. The formatting methods add
 * offsetMillis (set through setTimezoneHours) to the instant before reading fields, so they show a
 * fixed-offset local time. compactTimestamp and isoUtcTimestamp read plain GMT fields, and the two
 * parsers write fields straight into the same calendar. "Now" is always currentMillis, the system
 * clock plus clockOffset. Because every method mutates one calendar, results from calendarAt are
 * overwritten by the next call, and concurrent use from several threads can mix up fields.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import multime.MultiME;

public final class TimeUtil {

    static {
        MultiME.classLoaded("dh");
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        offsetMillis = 0L;
        clockOffset = 0L;
        timezoneHours = 0;
        // Calendar.YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND, in the order
        // parseCompactDate reads them.
        calendarFields = new int[]{
                1, 2, 5, 11, 12, 13
        };
        // Start indices in the form yyyyMMddTHH:mm:ss that compactTimestamp writes.
        parseOffsets = new int[]{
                0, 4, 6, 9, 12, 15
        };
        // Start indices in the form yyyy-MM-ddTHH:mm:ssZ that isoUtcTimestamp writes.
        parseOffsetsZ = new int[]{
                0, 5, 8, 11, 14, 17
        };
    }

    private TimeUtil() {
    }

    public static void setTimezoneHours(int hours) {
        // Whole hours only; 2 gives 7,200,000 ms and -3 gives -10,800,000 ms.
        offsetMillis = hours * 60L * 60L * 1000L;
        timezoneHours = hours;
    }

    private static String twoDigits(int value) {
        // Pads 0 to 9 to two digits, so 7 becomes "07" and 12 stays "12".
        if (value < 10) {
            return "0" + value;
        } else {
            return String.valueOf(value);
        }
    }

    public static String formatHourMinute(long value) {
        Calendar cal = calendarAt(value);
        // Fields 11 and 12 are HOUR_OF_DAY and MINUTE, giving HH:mm with the offset applied.
        return new StringBuffer().append(twoDigits(cal.get(11))).append(':').append(twoDigits(cal.get(12))).toString();
    }

    public static String formatHms(long value) {
        Calendar cal = calendarAt(value);
        // Same as formatHourMinute with SECOND (field 13) appended as HH:mm:ss.
        return new StringBuffer().append(twoDigits(cal.get(11))).append(':').append(twoDigits(cal.get(12))).append(':').append(twoDigits(cal.get(13))).toString();
    }

    /**
     * Returns the shared instance itself. Shifting the instant by offsetMillis and reading it in
     * GMT yields the time at that fixed offset.
     */
    private static Calendar calendarAt(long time) {
        calendar.setTime(new Date(time + offsetMillis));
        return calendar;
    }

    private static String weekdayName(long time) {
        Calendar cal = calendarAt(time);
        // Field 7 is DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. An unmatched value leaves
        // the name empty.
        int weekday = cal.get(7);
        String name = "";
        switch (weekday) {
            case 1:
                name = Strings.sunday;
                break;

            case 2:
                name = Strings.monday;
                break;

            case 3:
                name = Strings.tuesday;
                break;

            case 4:
                name = Strings.wednesday;
                break;

            case 5:
                name = Strings.thursday;
                break;

            case 6:
                name = Strings.friday;
                break;

            case 7:
                name = Strings.saturday;
                break;
        }
        return name;
    }

    public static String formatDate(long time) {
        Calendar cal = calendarAt(time);
        // Gives dd.MM.yy with a trailing space. One is added because Calendar months start at 0,
        // and the year is reduced to its last two digits.
        return new StringBuffer().append(twoDigits(cal.get(5))).append('.').append(twoDigits(cal.get(2) + 1)).append('.').append(twoDigits(cal.get(1) % 100)).append(" ").toString();
    }

    public static long currentMillis() {
        // Every "now" in this class goes through here, so clockOffset shifts all of them.
        return System.currentTimeMillis() + clockOffset;
    }

    public static String compactTimestamp() {
        long now = currentMillis();
        // offsetMillis is not applied here, so the fields are GMT.
        calendar.setTime(new Date(now));
        StringBuffer stringbuffer;
        stringbuffer = new StringBuffer();
        stringbuffer.append(String.valueOf(calendar.get(1)));
        stringbuffer.append(twoDigits(calendar.get(2) + 1));
        stringbuffer.append(twoDigits(calendar.get(5)));
        stringbuffer.append('T');
        stringbuffer.append(twoDigits(calendar.get(11)));
        stringbuffer.append(':');
        stringbuffer.append(twoDigits(calendar.get(12)));
        stringbuffer.append(':');
        stringbuffer.append(twoDigits(calendar.get(13)));
        // The result is readable by parseCompactDate using parseOffsets.
        return stringbuffer.toString();
    }

    public static String isoUtcTimestamp() {
        long now = currentMillis();
        // GMT fields without offsetMillis, matching the trailing Z.
        calendar.setTime(new Date(now));
        StringBuffer stringbuffer;
        stringbuffer = new StringBuffer();
        stringbuffer.append(String.valueOf(calendar.get(1)));
        stringbuffer.append('-');
        stringbuffer.append(twoDigits(calendar.get(2) + 1));
        stringbuffer.append('-');
        stringbuffer.append(twoDigits(calendar.get(5)));
        stringbuffer.append('T');
        stringbuffer.append(twoDigits(calendar.get(11)));
        stringbuffer.append(':');
        stringbuffer.append(twoDigits(calendar.get(12)));
        stringbuffer.append(':');
        stringbuffer.append(twoDigits(calendar.get(13)));
        stringbuffer.append('Z');
        // The result ends in Z, so parseCompactDate reads it with parseOffsetsZ.
        return stringbuffer.toString();
    }

    public static String timezoneOffsetString() {
        StringBuffer stringbuffer;
        int absHours;
        stringbuffer = new StringBuffer();
        // -3 gives "-03:00" and 5 gives "+05:00"; minutes are always 00.
        char c = timezoneHours >= 0 ? '+' : '-';
        absHours = timezoneHours >= 0 ? timezoneHours : -timezoneHours;
        stringbuffer.append(c).append(twoDigits(absHours)).append(":00");
        return stringbuffer.toString();
    }

    public static String dateTimeString() {
        long now = currentMillis();
        // The trailing space from formatDate separates date and time, producing dd.MM.yy HH:mm,
        // the layout parseUtcDate reads.
        return new StringBuffer().append(formatDate(now)).append(formatHourMinute(now)).toString();
    }

    private static String currentWeekday() {
        long now = currentMillis();
        return weekdayName(now);
    }

    public static String currentTime() {
        long now = currentMillis();
        return formatHourMinute(now);
    }

    public static int currentHour() {
        Calendar cal = calendarAt(currentMillis());
        return cal.get(11);
    }

    public static int currentMinute() {
        Calendar cal = calendarAt(currentMillis());
        return cal.get(12);
    }

    public static long parseCompactDate(String str) {
        int offsets[];
        offsets = parseOffsets;
        // A trailing Z selects the hyphenated layout.
        if (str.endsWith("Z"))
            offsets = parseOffsetsZ;
        try {
            // The year takes four digits and every later field two.
            int digitCount = 4;
            for (int fieldIndex = 0; fieldIndex < calendarFields.length; fieldIndex++) {
                int start = offsets[fieldIndex];
                String digits = str.substring(start, start + digitCount);
                int fieldValue = Integer.parseInt(digits);
                // Index 1 is the month, made 0-based for Calendar.
                if (fieldIndex == 1)
                    fieldValue--;
                digitCount = 2;
                calendar.set(calendarFields[fieldIndex], fieldValue);
            }

        } catch (Exception badField) {
        }
        // The parsed fields are read as GMT with no offsetMillis adjustment.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    public static long parseUtcDate(String text) {
        try {
            // Expects dd.MM.yy HH:mm: day at 0, month at 3, year at 6, hour at 9 and minute at 12.
            int day = Integer.parseInt(text.substring(0, 2));
            calendar.set(calendarFields[2], day);
            int month = Integer.parseInt(text.substring(3, 5)) - 1;
            calendar.set(calendarFields[1], month);
            // Two-digit years are placed in the 2000s, so 07 becomes 2007.
            int year = Integer.parseInt(text.substring(6, 8)) + 2000;
            calendar.set(calendarFields[0], year);
            // The hour is shifted by the offset setting; e.g. 14 with offset 2 becomes 16, and the lenient
            // Calendar rolls 25 into the next day.
            int hour = Integer.parseInt(text.substring(9, 11)) + Settings2.getInstance().offset;
            calendar.set(calendarFields[3], hour);
            int minute = Integer.parseInt(text.substring(12, 14));
            calendar.set(calendarFields[4], minute);
            // Seconds are always zeroed, since the layout carries none.
            calendar.set(calendarFields[5], 0);
        } catch (Exception badField) {
        }
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and joins the non-zero parts with ", ".
     * The thresholds are strict, so exactly 86400 becomes "24" hours, 3600 becomes "60" minutes,
     * and 60 becomes "60" seconds. For example, 90061 becomes 1 day, 1 hour, 1 minute, 1 second.
     */
    public static String formatDuration(int totalSeconds) {
        String result = "";
        int days = 0;
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        
        if (totalSeconds > 86400) {
            days = totalSeconds / 86400;
            totalSeconds -= days * 86400;
        }
        if (totalSeconds > 3600) {
            hours = totalSeconds / 3600;
            totalSeconds -= hours * 3600;
        }
        if (totalSeconds > 60) {
            minutes = totalSeconds / 60;
            totalSeconds -= minutes * 60;
        }
        seconds = totalSeconds;
        
        if (days > 0) result += days + " " + pluralize(days, 3);
        if (hours > 0) {
            if (days > 0) result += ", ";
            result += hours + " " + pluralize(hours, 2);
        }
        if (minutes > 0) {
            if (days > 0 || hours > 0) result += ", ";
            result += minutes + " " + pluralize(minutes, 1);
        }
        if (seconds > 0) {
            if (days > 0 || hours > 0 || minutes > 0) result += ", ";
            result += seconds + " " + pluralize(seconds, 0);
        }
        // Zero yields "0" with the many form of seconds. A negative input leaves seconds non-zero
        // and returns an empty string.
        if (result == "" && seconds == 0) {
            result = seconds + " " + pluralize(seconds, 0);
        }
        return result;
    }

    /**
     * unit selects seconds (0), minutes (1), hours (2) or days (3).
     */
    public static String pluralize(int quantity, int unit) {
        String units[][] = {
                {
                        Strings.secondOne, Strings.secondFew, Strings.secondMany
                }, {
                        Strings.minuteOne, Strings.minuteFew, Strings.minuteMany
                },
                {
                        Strings.hourOne, Strings.hourFew, Strings.hourMany
                },
                {
                        Strings.dayOne, Strings.dayFew, Strings.dayMany
                }
        };
        int key = 0;
        // 11 to 19, endings 0 and 5 to 9 pick the many form: 12, 20 and 25 give many. Endings 2 to
        // 4 give few, as for 3 or 22. Endings of 1 give one, as for 1 and 21.
        if (quantity % 100 > 10 && quantity % 100 < 20 ||
                quantity % 10 == 0 || quantity % 10 > 4) {
            key = 2;
        } else if (quantity % 10 > 1 && quantity % 10 < 5) {
            key = 1;
        }
        return units[unit][key];
    }

    public static String weekdayAndTime() {

        StringBuffer stringbuffer;
        // Weekday and time each read currentMillis separately, so the two reads can fall on either
        // side of midnight.
        stringbuffer = new StringBuffer(currentWeekday());
        return stringbuffer.append(" ").append(currentTime()).toString();
    }

    private static Calendar calendar;
    private static long offsetMillis;
    private static long clockOffset;
    private static int timezoneHours;
    private static int calendarFields[];
    private static int parseOffsets[];
    private static int parseOffsetsZ[];
    
    /**
     * Repeats the static initializer, restoring the calendar and zeroed offsets after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        
        MultiME.classLoaded("dh");
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        offsetMillis = 0L;
        clockOffset = 0L;
        timezoneHours = 0;
        calendarFields = new int[]{
                1, 2, 5, 11, 12, 13
        };
        parseOffsets = new int[]{
                0, 4, 6, 9, 12, 15
        };
        parseOffsetsZ = new int[]{
                0, 5, 8, 11, 14, 17
        };
        
    }

    /**
     * Sets calendar to null, so every calendar-based method fails until staticClinitSuperClone
     * runs again. The field arrays are left as they are.
     */
    public static void staticSuperCleaningRoutine() {
        calendar = null;
        offsetMillis = 0;
        clockOffset = 0;
        timezoneHours = 0;
    }
    
}
