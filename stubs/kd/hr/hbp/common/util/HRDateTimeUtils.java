/*
 * Stand-in for the HR shared module's date utilities.
 */
package kd.hr.hbp.common.util;

public class HRDateTimeUtils {

    /** The system's latest date, as yyyy-MM-dd. */
    public static String getSysMaxDateStr() {
        return "2999-12-31";
    }
}
