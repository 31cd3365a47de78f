/*
 * Lists salary-item cost settings and limits rows to the item sourcetype. The dimension update
 * button is hidden on history lists. Picker filters for the source fields come from
 * CostItemMapService using this list's bill form id. The new button goes to
 * CostCfgHelper.clickCostCfgAdd, and closing the pcs_costitemcfg popup opens the setting form.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 薪酬项目成本设置列表插件类
 */
public final class CostItemCfgList extends SWCDataBaseList {

    @Override
    public void beforeBindData(EventObject eventObject) {
        boolean isHisList = BaseDataHisHelper.isHisList(this.getView());
        // The check runs before each bind, so on the current list the button stays visible.
        if (isHisList) {
            //历史时，隐藏相关按钮
            this.getView().setVisible(Boolean.FALSE, new String[]{"updatedimvalue"});
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Appended after the base filters, so only salary-item rows appear.
        filters.add(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_ITEM));
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        IListView listView = (IListView) this.getView();
        // The cast holds only while this plugin is attached to a list view; the service receives
        // the bill form id when it builds the item filter.
        String billFormId = listView.getBillFormId();
        CostItemMapService service = new CostItemMapService();
        // This list matches source.number where the employee list matches source.empnumber; other
        // fields keep only the base filters.
        switch (fieldName) {
            case "source.id":
            case "source.name":
            case "source.number":
                service.addSalaryItemCalFilter(filters, billFormId, this.getView());
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("donothing_new".equals(operateKey)) {
            CostCfgHelper.clickCostCfgAdd(this.getView(), CostItemCfgList.class.getName());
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
        // 薪酬项目成本设置弹窗
        if ("pcs_costitemcfg".equals(actId)) {
            Object returnData = e.getReturnData();
            String caption = ResManager.loadKDString("薪酬项目成本设置", "CostItemCfgList_1", "swc-pcs-formplugin", new Object[0]);
            // The field key "salaryitem" goes to the helper with the popup's return data; any
            // other action id is ignored.
            CostCfgHelper.openCostCfgByType(returnData, "pcs_costitemcfg", caption, this.getView(), "salaryitem");
        }
    }
}
