/*
 * Stand-in for the salary shared module's date utilities.
 */
package kd.swc.hsbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class SWCDateTimeUtils {

    /** Whether the first date's calendar day comes before the second's. */
    public static boolean dayBefore(Date date, Date other) {
        return day(date).isBefore(day(other));
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
