/*
 * Reads for cost allocation and allotment: the salary items of a calculation task that take part
 * in cost sharing, that is those mapped to a cost item for the task's payroll group or its org
 * (the group's mapping first).
 */
package kd.swc.pcs.business.costallot.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 成本分摊帮助类
 */
public class CostAllotHelper {

    /**
     * 参与成本分摊的薪酬项目id -> 映射的成本项目：薪资核算组层映射优先，其次算发薪管理组织层映射；没有时为空
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(long calTaskId) {
        Map<Long, DynamicObject> salaryItemCostItemMap = new LinkedHashMap<>(16);
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("org,payrollgroup",
                new QFilter[] {new QFilter("id", "=", calTaskId)});
        if (calTask == null) {
            return salaryItemCostItemMap;
        }
        QFilter groupFilter = new QFilter("hrorg.id", "=", calTask.getLong("org.id")).and(new QFilter("source.id", "=", calTask.getLong("payrollgroup.id")));
        QFilter orgFilter = new QFilter("hrorg.id", "=", calTask.getLong("org.id"));
        for (Object[] mapping : new Object[][] {{"pcs_costpayrollgroupmap", groupFilter}, {"pcs_costpayrollcalmap", orgFilter}}) {
            BaseDataHisHelper.addHisCurrFilter((QFilter) mapping[1]);
            for (DynamicObject costItemMap : new SWCDataServiceHelper((String) mapping[0]).query("salaryitem,costitem", new QFilter[] {(QFilter) mapping[1]})) {
                salaryItemCostItemMap.putIfAbsent(costItemMap.getLong("salaryitem.id"), costItemMap.getDynamicObject("costitem"));
            }
        }
        return salaryItemCostItemMap;
    }
}
