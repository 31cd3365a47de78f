/*
 * Stand-in for the salary shared module's form helper: whether a record still exists.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.host.DataStore;

public class SWCShowFormServiceHelper {

    public static boolean isExists(long id, String entityNumber) {
        return DataStore.load(entityNumber, id) != null;
    }
}
