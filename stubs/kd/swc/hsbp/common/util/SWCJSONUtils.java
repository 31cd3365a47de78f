/*
 * Stand-in for the salary shared module's JSON utilities.
 */
package kd.swc.hsbp.common.util;

public class SWCJSONUtils {

    /** The value as a Long, or null when it is not a whole number. */
    public static Long getLongValOfCustomParam(Object value) {
        try {
            return value == null ? null : Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
