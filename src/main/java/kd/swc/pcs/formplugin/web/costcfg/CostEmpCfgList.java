/*
 * Lists employee-type cost settings. setFilter limits rows to the employee sourcetype, and the
 * person pickers on the filter panel's source fields get the current user's permission rules. The
 * new button delegates to CostCfgHelper.clickCostCfgAdd, and closing the pcs_costempcfg popup
 * opens the setting form for the chosen data.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 员工薪酬成本设置列表插件类
 */
public final class CostEmpCfgList extends SWCDataBaseList {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Only the three source fields get the person filter; any other field falls through to
        // default and keeps just what super added.
        switch(fieldName){
            case "source.id":
            case "source.name":
            case "source.empnumber":
                addPersonF7Filter(filters);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("donothing_new".equals(operateKey)) {
            CostCfgHelper.clickCostCfgAdd(this.getView(), CostEmpCfgList.class.getName());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Appended after the base filters, so only employee-type rows are listed.
        filters.add(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_EMP));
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
        // 员工薪酬成本设置弹窗
        if ("pcs_costempcfg".equals(actId)) {
            Object returnData = e.getReturnData();
            String caption = ResManager.loadKDString("员工薪酬成本设置", "CostEmpCfgList_1", "swc-pcs-formplugin", new Object[0]);
            // The localized title and the field key "employee" go to the helper with the popup's
            // return data; any other action id is ignored here.
            CostCfgHelper.openCostCfgByType(returnData , "pcs_costempcfg", caption, this.getView(), "employee");
        }
    }

    private void addPersonF7Filter(List<QFilter> filters){
        // The rules are resolved for the user of the current request each time a picker on a
        // source field opens.
        long currUserId = RequestContext.get().getCurrUserId();
        // 第二个参数 应用id
        // 第三个参数 实体标识
        // 第四个参数 属性标识
        QFilter empBaseDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costempcfg", "employee", "47150e89000000ac");
        // Either rule may come back null and is then skipped. The two rules are added
        // independently, so one, both or neither may narrow the picker.
        if (empBaseDataFilter != null) {
            filters.add(empBaseDataFilter);
        }
        QFilter sourceBaseDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_costempcfg", "source", "47150e89000000ac");
        if (sourceBaseDataFilter != null) {
            filters.add(sourceBaseDataFilter);
        }
    }
}
