/*
 * Stand-in for the SDK's department search event: the candidate department settings, the one
 * being checked, and whether it passes.
 */
package kd.sdk.swc.hscs.common.events;

import java.util.List;

public class CostCfgTypeDeptEventArgs {
    private List<Long> costCfgIdList;
    private Long selectedId;
    private Boolean checkPass = Boolean.TRUE;

    public void setCostCfgIdList(List<Long> costCfgIdList) {
        this.costCfgIdList = costCfgIdList;
    }

    public void setSelectedId(Long selectedId) {
        this.selectedId = selectedId;
    }

    public Boolean getCheckPass() {
        return checkPass;
    }

    public void setCheckPass(Boolean checkPass) {
        this.checkPass = checkPass;
    }
}
