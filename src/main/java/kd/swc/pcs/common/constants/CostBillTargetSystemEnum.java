/*
 * The finance systems a cost allotment bill may be sent to (system parameter
 * SWC_PCS_COSTBILLTARGETSYSTEM).
 */
package kd.swc.pcs.common.constants;

/**
 * 分配单推送的目标系统
 */
public enum CostBillTargetSystemEnum {

    KINGDEE_GALAXY("1");

    private final String code;

    CostBillTargetSystemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
