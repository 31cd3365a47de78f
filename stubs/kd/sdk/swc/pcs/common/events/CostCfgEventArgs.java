/*
 * Stand-in for the SDK's cost-setting import event: the bill form and the import's columns
 * (column key to column name, in order), which an extension may change.
 */
package kd.sdk.swc.pcs.common.events;

import java.util.LinkedHashMap;

public class CostCfgEventArgs {
    private final String billFormId;
    private final LinkedHashMap<String, String> costCfgHeaders;

    public CostCfgEventArgs(String billFormId, LinkedHashMap<String, String> costCfgHeaders) {
        this.billFormId = billFormId;
        this.costCfgHeaders = costCfgHeaders;
    }

    public LinkedHashMap<String, String> getCostCfgHeaders() {
        return costCfgHeaders;
    }
}
