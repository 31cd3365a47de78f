/*
 * Stand-in for the SDK's extension point of the cost-setting import: an extension may change the
 * import's columns before the file is checked.
 */
package kd.sdk.swc.pcs.business.extpoint;

import kd.sdk.swc.pcs.common.events.CostCfgEventArgs;

public interface ICostCfgImportExtPlugin {

    default void beforeValidateSetCostCfgImportField(CostCfgEventArgs args) {
    }
}
