/*
 * Configures the list of payroll-group cost mappings. The list is limited to records of the
 * payroll-group mapping object, and the caption is renamed when the list is opened as a version
 * history. The salary-item and cost-item filter lookups are narrowed through the shared cost-map
 * service.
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

/**
 * 成本算薪资组列表页面
 */
public final class CostPayRollGroupMapList extends SWCDataBaseList {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String hisPage = (String) formShowParameter.getCustomParam("hisPage");
        // Only a form opened with the custom parameter hisPage set to versionListPage gets the
        // history caption; other openings keep the default.
        if ("versionListPage".equals(hisPage)) {
            formShowParameter.setCaption(ResManager.loadKDString("薪资核算组层映射历史版本","CostPayRollGroupMapList_1","swc-pcs-formplugin"));
        }
    }
    
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        CostItemMapService service = new CostItemMapService();
        // The filter panel may bind either the id or the name column of a reference, so both keys
        // get the same service filter added to the lookup's filter list.
        if("salaryitem.id".equals(fieldName)
                || "salaryitem.name".equals(fieldName)){
            service.addSalaryItemFilter(filters, "pcs_costpayrollgroupmap", this.getView());
        } else if("costitem.id".equals(fieldName)
                || "costitem.name".equals(fieldName)){
            service.addCostItemFilter(filters, "pcs_costpayrollgroupmap", this.getView());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        CostItemMapService service = new CostItemMapService();
        long costMapObjId = service.getCostMapObjId("hsas_payrollgrp");
        // Uses the same map-object id the edit page stamps into mapobj on creation, so mappings of
        // other map objects stay out of this list.
        filters.add(new QFilter("mapobj.id", "=", costMapObjId));
    }
}
