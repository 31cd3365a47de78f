/*
 * Stand-in for the salary shared module's cost constants: the ids of the cost types (the cost
 * business objects, lcs_costbizobj) that cost settings are made for.
 */
package kd.swc.hsbp.common.constants;

public class SWCCostConstants {
    public static final Long COST_TYPE_DEPT = 1010L;
    public static final Long COST_TYPE_POST = 1020L;
    public static final Long COST_TYPE_EMP = 1030L;
    public static final Long COST_TYPE_ITEM = 1040L;
    public static final Long COST_TYPE_SALARYFILE = 1050L;
    public static final Long COST_TYPE_SALARYFILEITEM = 1060L;
}
