/*
 * Stand-in for the platform's server-side operation service: runs an operation on stored records
 * without a form (no plug-in events), as the host runner applies it.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.host.FormMeta;
import kd.bos.host.HostRunner;

public class OperationServiceHelper {

    /** Runs the operation on the records with these ids; the result lists those it went through for. */
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pkIds, OperateOption option) {
        FormMeta meta = FormMeta.find(entityNumber);
        String type = meta == null ? operateKey : meta.getOperationType(operateKey);
        OperationResult result = new OperationResult();
        for (Object pkId : pkIds) {
            DynamicObject record = DataStore.load(entityNumber, pkId);
            if (record != null && HostRunner.apply(record, type)) {
                result.getSuccessPkIds().add(pkId);
            } else {
                result.setSuccess(false);
            }
        }
        return result;
    }
}
