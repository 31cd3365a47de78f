/*
 * Stand-in for the salary shared module's proration helper: date arithmetic.
 */
package kd.swc.hsbp.business.proration;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class HandleProrationHelper {

    /** The same day at the given time (HH:mm:ss). */
    public static Date replaceDateTime(Date date, String time) {
        ZoneId zone = ZoneId.systemDefault();
        return Date.from(date.toInstant().atZone(zone).toLocalDate().atTime(LocalTime.parse(time)).atZone(zone).toInstant());
    }
}
