/*
 * Stand-in for the platform's operation lock helper: the lock of a record for an operation, on the
 * host's lock table (kd.bos.host.Locks), held by the current user.
 */
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.host.Locks;

public class MutexHelper {

    public static String getMutexGroupId(String entityNumber, String operationKey) {
        return entityNumber + "/" + operationKey;
    }

    /** Takes the lock; false when another user holds it. */
    public static boolean require(String entityNumber, Object pk, String operationKey, StringBuilder message) {
        return Locks.require(getMutexGroupId(entityNumber, operationKey) + "/" + pk, String.valueOf(RequestContext.get().getCurrUserId()));
    }

    public static void release(String entityNumber, String operationKey, String pk) {
        Locks.release(getMutexGroupId(entityNumber, operationKey) + "/" + pk);
    }
}
