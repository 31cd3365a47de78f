/*
 * Lists only the organization-type cost settings and handles their creation. setFilter pins
 * sourcetype to the department constant, and the new button hands off to
 * CostCfgHelper.clickCostCfgAdd. When the popup with action id pcs_costdeptcfg closes, its return
 * data is passed on to open the setting form.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 组织薪酬成本设置列表插件类
 */
public final class CostDeptCfgList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Added after super.setFilter so the base filters stay in place, and rows of any other
        // source type are never listed.
        filters.add(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_DEPT));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_new".equals(operateKey)) {
            // This runs after the operation has finished; the view and this class name go to the
            // helper, and each sibling list passes its own class name.
            CostCfgHelper.clickCostCfgAdd(this.getView(), CostDeptCfgList.class.getName());
        }
    }

    /**
     * 弹窗回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        // 以下可设置多种弹窗的处理逻辑
        // 组织薪酬成本设置弹窗
        if ("pcs_costdeptcfg".equals(actId)) {
            Object returnData = e.getReturnData();
            String caption = ResManager.loadKDString("组织薪酬成本设置", "CostDeptCfgList_1", "swc-pcs-formplugin", new Object[0]);
            // The localized title and the field key "adminorg" go to the helper with the popup's
            // return data; any other action id is ignored here.
            CostCfgHelper.openCostCfgByType(returnData, "pcs_costdeptcfg", caption, this.getView(), "adminorg");
        }
    }
}
