/*
 * Converts Joda DateTime values to and from UTC epoch milliseconds and builds display formatters.
 */
package lct.vdispatch.appBase.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeHelper {
    public static long toMillisUtc(DateTime date) {
        // The UTC conversion keeps the same instant, so getMillis returns the same number either
        // way.
        return date.toDateTime(DateTimeZone.UTC).getMillis();
    }

    public static DateTime fromMillisUtc(long millisUtc) {
        return new DateTime(millisUtc, DateTimeZone.UTC);
    }

    public static long millisUtcNow() {
        return toMillisUtc(DateTime.now(DateTimeZone.UTC));
    }

    public static DateTimeFormatter getDateFormatterForDisplay() {
        return DateTimeFormat.forPattern("MM/dd/yyyy");
    }

    public static DateTimeFormatter getTimeFormatterForDisplay() {
        // hh is the 12-hour clock and a is the AM/PM marker, so 14:05 prints as 02:05 PM.
        return DateTimeFormat.forPattern("hh:mm a");
    }
}
