/*
 * Stand-in for the platform's base data service: which base data records orgs may use.
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** Base data usable by the orgs: created by one of them, or shared (no creating org); the flag is not used here. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean flag) {
        return new QFilter("createorg.id", "in", orgIds).or(new QFilter("createorg.id", "=", 0L));
    }
}
