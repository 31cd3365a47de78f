/*
 * Stand-in for the salary shared module's calculation task states (the taskstatus codes).
 */
package kd.swc.hsbp.common.enums;

public enum CalPayrollTaskStateEnum {
    CREATE("1"), UNCAL("2"), CALPROCESSING("3"), DISUSED("9");

    private final String code;

    CalPayrollTaskStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
