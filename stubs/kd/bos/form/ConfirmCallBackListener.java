/*
 * Stand-in for the platform's confirm callback: the callback id the answer comes back with, and
 * the plug-in class it goes to (every plug-in of the form when none is named).
 */
package kd.bos.form;

import java.io.Serializable;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final String className;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, (String) null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this(callBackId, plugin.getClass().getName());
    }

    public ConfirmCallBackListener(String callBackId, String className) {
        this.callBackId = callBackId;
        this.className = className;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
