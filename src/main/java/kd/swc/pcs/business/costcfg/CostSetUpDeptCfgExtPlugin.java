/*
 * The default extension of the calculation chain's department search: it passes every department.
 */
package kd.swc.pcs.business.costcfg;

import kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin;

/**
 * 计算链组织成本设置默认扩展
 */
public class CostSetUpDeptCfgExtPlugin implements ICostSetUpDeptCfgExtPlugin {
}
