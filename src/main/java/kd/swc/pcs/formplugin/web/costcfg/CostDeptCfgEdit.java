/*
 * When a new department cost-setting record is created on a view that BaseDataHisHelper.isCurrPage
 * accepts, CostCfgHelper fills in its cost-setting info with the department cost type.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 部门成本设置编辑页
 */
public final class CostDeptCfgEdit extends SWCDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_DEPT);
        }
    }
}
