/*
 * Stand-in for the salary shared module's form helper: whether a record still exists, and the
 * operation result form.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.DataStore;

public class SWCShowFormServiceHelper {

    public static boolean isExists(long id, String entityNumber) {
        return DataStore.load(entityNumber, id) != null;
    }

    /** The operation result form (swc_operationresult) listing the messages of an operation. */
    public static FormShowParameter getOperationResultParameter(String operationName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("swc_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operationname", operationName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
