/*
 * Stand-in for the platform's permission utilities. Filter-grid conditions are the platform's own
 * format and are not evaluated here: no job reaches them (the dimension dialog's default-value
 * rules are switched off), so a call is refused.
 */
package kd.bos.permission.cache.util;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String filterGridJson) {
        throw new UnsupportedOperationException("Filter-grid conditions are not evaluated by the stand-in platform");
    }
}
