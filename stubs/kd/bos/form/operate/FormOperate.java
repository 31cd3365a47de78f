/*
 * Stand-in for the platform's form operation: the operation key and its type from the form metadata.
 */
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;
    private final String type;

    public FormOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }
}
