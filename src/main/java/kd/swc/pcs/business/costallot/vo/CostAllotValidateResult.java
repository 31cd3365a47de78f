/*
 * The result of checking one calculation task before its cost allotment details are generated.
 */
package kd.swc.pcs.business.costallot.vo;

/**
 * 生成成本分摊明细的校验结果
 */
public class CostAllotValidateResult {

    /**
     * 未通过校验
     */
    private boolean flag;

    private String message;

    /**
     * 通过时为"1"：成本分摊结构生成后成本设置有变更
     */
    private String code;

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
