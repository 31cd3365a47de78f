/*
 * This list plugin handles payroll-calculation organization level cost mappings. It retitles the
 * form when it is opened as a version history list. It narrows the salary item and cost item
 * filter pickers through CostItemMapService. It also limits rows to the hsbs_salaryitem mapping
 * object, the same id the edit form assigns to new records.
 */
package kd.swc.pcs.formplugin.web.costmap;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

public final class CostPayRollCalMapList extends SWCDataBaseList {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String hisPage = (String)formShowParameter.getCustomParam("hisPage");

        // Only the hisPage value versionListPage changes the caption; any other value, or none,
        // keeps the default.
        if ("versionListPage".equals(hisPage)) {
            formShowParameter.setCaption(ResManager.loadKDString("算发薪管理组织层映射历史版本", "CostPayRollCalMapList_1", "swc-pcs-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // 过滤条件
        List<QFilter> filters = args.getQfilters();
        CostItemMapService service = new CostItemMapService();
        // 薪酬项目
        if ("salaryitem.id".equals(fieldName) || "salaryitem.name".equals(fieldName)) {
            service.addSalaryItemFilter(filters, "pcs_costpayrollcalmap", this.getView());
        } else if ("costitem.id".equals(fieldName) || "costitem.name".equals(fieldName)) {
            service.addCostItemFilter(filters, "pcs_costpayrollcalmap", this.getView());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        CostItemMapService costItemMapService = new CostItemMapService();
        // The map object id is looked up again on every filter build and added after the base
        // filters.
        long costMapObjId = costItemMapService.getCostMapObjId("hsbs_salaryitem");
        filters.add(new QFilter("mapobj.id", "=", costMapObjId));
    }

}
