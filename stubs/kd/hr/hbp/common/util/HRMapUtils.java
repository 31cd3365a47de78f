/*
 * Stand-in for the HR shared module's map utilities.
 */
package kd.hr.hbp.common.util;

import java.math.BigDecimal;
import java.util.Map;

public class HRMapUtils {

    /** The value under the key as a number; the default when it is missing or not a number. */
    public static Number getNumber(Map<String, ?> map, String key, Number defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            return value == null ? defaultValue : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
