/*
 * Fills the salary-item cost-setting defaults on a new record, but only when the form is the
 * current page rather than a history one.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 薪酬项目成本设置编辑插件类
 */
public final class CostItemCfgEdit extends SWCDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //新增的时候是当前页面，配置历史数据
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            // This is the same helper the employee form uses, called here with the item type
            // constant.
            CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_ITEM);
        }
    }
}
