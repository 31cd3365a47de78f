/*
 * Stand-in for the platform's form view: what a plug-in asks of its open form. The host's
 * kd.bos.mvc.form.FormView implements it and records every request.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    /** The control of a field or control key named in the form metadata, or null. */
    <T extends Control> T getControl(String key);

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    /** The form this one was opened from, or null. */
    IFormView getParentView();

    void setEnable(Boolean enabled, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showTipNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void showMessage(String message);

    /** Shows an operation's outcome with its errors. */
    void showOperationResult(OperationResult result);

    /** Changes a control's metadata (such as its text) on the client. */
    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Sends a field's value to the client. */
    void updateView(String key);

    /** Sends the whole form to the client again. */
    void updateView();

    /** Runs an operation with the plug-ins' before and after events; null when a plug-in cancels it. */
    OperationResult invokeOperation(String operateKey);

    /** Runs an operation with the given option's variables. */
    OperationResult invokeOperation(String operateKey, OperateOption option);

    /** Sends another open form's pending changes to the client. */
    void sendFormAction(IFormView view);

    void showSuccessNotification(String message);

    /** Shows another form; its close reaches the plug-in its close callback names. */
    void showForm(FormShowParameter parameter);

    /** Keeps changes made to the show parameter after the form opened. */
    void cacheFormShowParameter();

    Object getReturnData();

    void setReturnData(Object returnData);

    /** Sets the data the parent's close callback receives. */
    void returnDataToParent(Object returnData);

    void close();

    /** A service of the view, such as its client proxy, or null. */
    <T> T getService(Class<T> serviceClass);
}
