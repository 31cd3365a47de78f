/*
 * Stand-in for the platform's operation error: its message and the record it is about.
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String message;
    private Object pkValue;

    public String getMessage() {
        return message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
