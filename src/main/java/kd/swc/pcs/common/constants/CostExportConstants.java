/*
 * Constants of the cost-setting export and of the combination-value update: the progress values
 * written to the list's page cache and the batch size.
 */
package kd.swc.pcs.common.constants;

/**
 * 成本导出常量
 */
public class CostExportConstants {

    public static final Double DOUBLE_ZERO = 0.0D;

    public static final Double DOUBLE_HUNDRED = 100.0D;

    /**
     * 分批处理的每批条数
     */
    public static final int PAGE_SIZE = 500;
}
