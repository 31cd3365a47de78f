/*
 * Stand-in for the salary shared module's base utilities.
 */
package kd.swc.hsbp.common.util;

import java.util.Collection;

public class SWCBaseUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
