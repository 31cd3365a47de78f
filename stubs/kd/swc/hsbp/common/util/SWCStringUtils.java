/*
 * Stand-in for the salary shared module's string utilities.
 */
package kd.swc.hsbp.common.util;

import java.util.Objects;

/**
 * Null-tolerant string checks: null and "" both count as empty, a blank string such as " " does
 * not, and two nulls are equal.
 */
public class SWCStringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String text, String other) {
        return Objects.equals(text, other);
    }
}
