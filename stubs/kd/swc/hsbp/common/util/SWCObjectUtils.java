/*
 * Stand-in for the salary shared module's object utilities.
 */
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public class SWCObjectUtils {

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
