/*
 * Stand-in for the HR shared module's string utilities.
 */
package kd.hr.hbp.common.util;

import java.util.Objects;

public class HRStringUtils {

    public static boolean equals(String text, String other) {
        return Objects.equals(text, other);
    }
}
