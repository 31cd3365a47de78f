/*
 * Stand-in for the SDK's extension point of the department search of the cost calculation chain:
 * an extension is told the candidate department settings and may reject a parent department.
 */
package kd.sdk.swc.hscs.business.extpoint;

import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptEventArgs;

public interface ICostSetUpDeptCfgExtPlugin {

    default void onSetCostTypeDeptInfo(CostCfgTypeDeptEventArgs args) {
    }

    default void beforeCheckCostTypeDept(CostCfgTypeDeptEventArgs args) {
    }
}
