/*
 * Stand-in for the salary shared module's permission service, on the host's permission table
 * (kd.bos.host.Permissions).
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.host.Permissions;
import kd.bos.orm.query.QFilter;

public class SWCPermissionServiceHelper {

    /** The user's data rule on a base data property of an entity, or null when there is none. */
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNumber, String propKey, String permItemId) {
        return Permissions.getDataRule(userId, entityNumber, propKey);
    }
}
