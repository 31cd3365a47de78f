/*
 * Constants of the cost-setting import and of the progress dialogs that read its progress.
 */
package kd.swc.pcs.common.constants;

/**
 * 成本设置导入常量
 */
public class CostCfgImportConstants {

    public static final Double DOUBLE_ZERO = 0.0D;

    public static final Double DOUBLE_HUNDRED = 100.0D;

    public static final Double DOUBLE_NINETY_NINE = 99.0D;
}
