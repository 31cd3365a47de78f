/*
 * The default extension of the cost-setting import: it keeps the import's columns.
 */
package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.pcs.business.extpoint.ICostCfgImportExtPlugin;

/**
 * 成本设置导入默认扩展
 */
public class CostCfgImportExtPlugin implements ICostCfgImportExtPlugin {
}
