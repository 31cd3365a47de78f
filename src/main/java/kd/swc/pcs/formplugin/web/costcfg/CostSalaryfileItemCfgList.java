/*
 * This list plugin handles salary-file-item cost settings. It limits the rows to the
 * salary-file-item source type and narrows the source filter pickers through CostItemMapService.
 * The custom new operation is sent to CostCfgHelper.clickCostCfgAdd. When a child page closes with
 * action id pcs_costsalaryitemcfg, its return data is passed to CostCfgHelper.openCostCfgByType
 * together with a localized caption, and that call opens the cost setting form.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

public final class CostSalaryfileItemCfgList extends SWCDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // The filter is appended after super.setFilter, so the base filters stay in place and the
        // list only shows rows whose sourcetype is the salary-file-item cost type.
        filters.add(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_SALARYFILEITEM));
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 过滤条件
        List<QFilter> filters = args.getQfilters();
        IListView listView = (IListView) this.getView();
        String billFormId = listView.getBillFormId();
        CostItemMapService service = new CostItemMapService();
        // All three source.* filter fields get the same salary item restriction, keyed by the
        // list's bill form id; any other field keeps only the filters added by the base class.
        switch (fieldName) {
            case "source.id":
            case "source.name":
            case "source.number":
                service.addSalaryItemFilter(filters, billFormId, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the donothing_new operation starts the add flow, and this class name is passed to
        // CostCfgHelper along with the view.
        if ("donothing_new".equals(operateKey)){
            CostCfgHelper.clickCostCfgAdd(this.getView(),CostSalaryfileItemCfgList.class.getName());
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actId = e.getActionId();
        // Closed child pages with any other action id are ignored here. The returned data is
        // forwarded as it is, together with the pcs_costsalaryitemcfg form id and the salaryitem
        // key.
        if ("pcs_costsalaryitemcfg".equals(actId)) {
            Object returnData = e.getReturnData();
            String caption = ResManager.loadKDString("档案项目成本设置", "CostSalaryfileItemCfgList_1", "swc-pcs-formplugin", new Object[0]);
            CostCfgHelper.openCostCfgByType(returnData, "pcs_costsalaryitemcfg", caption, this.getView(),"salaryitem");
        }
    }
}
