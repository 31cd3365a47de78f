/*
 * Reads for cost allocation and allotment: the salary items of a calculation task that take part
 * in cost sharing, that is those mapped to a cost item for the task's payroll group or its org
 * (the group's mapping first); the tasks the user may generate allotment details for (in a
 * permitted org, with records that qualify); the calculation tasks of allotment tasks; and the set-up
 * results of salary files.
 */
package kd.swc.pcs.business.costallot.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本分摊帮助类
 */
public class CostAllotHelper {

    /**
     * 参与成本分摊的薪酬项目id -> 映射的成本项目：薪资核算组层映射优先，其次算发薪管理组织层映射；没有时为空
     */
    public static Map<Long, DynamicObject> getSalaryItemIdListByCalTaskId(long calTaskId) {
        // Insertion order follows the group mappings first, then the org mappings.
        Map<Long, DynamicObject> salaryItemCostItemMap = new LinkedHashMap<>(16);
        DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOne("org,payrollgroup",
                new QFilter[] {new QFilter("id", "=", calTaskId)});
        // An unknown task gives an empty map, which validation reads as no cost-sharing salary
        // items.
        if (calTask == null) {
            return salaryItemCostItemMap;
        }
        // The group filter is the org filter narrowed to mappings whose source is the task's
        // payroll group.
        QFilter groupFilter = new QFilter("hrorg.id", "=", calTask.getLong("org.id")).and(new QFilter("source.id", "=", calTask.getLong("payrollgroup.id")));
        QFilter orgFilter = new QFilter("hrorg.id", "=", calTask.getLong("org.id"));
        // The group table is read first, and putIfAbsent lets org mappings fill only the items
        // still missing. For example, group {5: A} and org {5: B, 6: C} give {5: A, 6: C}.
        for (Object[] mapping : new Object[][] {{"pcs_costpayrollgroupmap", groupFilter}, {"pcs_costpayrollcalmap", orgFilter}}) {
            // Adds the current-version filter to each filter in place before its query.
            BaseDataHisHelper.addHisCurrFilter((QFilter) mapping[1]);
            for (DynamicObject costItemMap : new SWCDataServiceHelper((String) mapping[0]).query("salaryitem,costitem", new QFilter[] {(QFilter) mapping[1]})) {
                salaryItemCostItemMap.putIfAbsent(costItemMap.getLong("salaryitem.id"), costItemMap.getDynamicObject("costitem"));
            }
        }
        return salaryItemCostItemMap;
    }

    /**
     * 该核算任务下有用户权限内可生成成本分摊明细的核算记录
     */
    public static boolean checkGenerateAllotPerm(Long calTaskId, IFormView view) {
        // True when the task survives the filtering of the list form.
        return !checkGenerateAllotPerm(List.of(calTaskId), view).isEmpty();
    }

    /**
     * 有用户权限内可生成成本分摊明细的核算记录的核算任务（核算任务id -> 核算任务）：任务在有权限的组织，且有已审核、分摊未生成的核算记录
     */
    public static Map<Long, DynamicObject> checkGenerateAllotPerm(List<Long> calTaskIds, IFormView view) {
        // Permitted orgs of the current user for pcs_allotdetail, under the app id taken from the
        // view.
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, "1ANC8T4UC434");
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, "pcs_allotdetail", "47150e89000000ac");
        // Ids of tasks that have at least one audited record whose allotment is not generated.
        Set<Long> calTaskIdsWithRecords = AllotDetailHelper.queryCalPersonIdsByCalTaskId(calTaskIds, null, "1").stream()
                .map(calPerson -> calPerson.getLong("caltask.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> calTasks = CostCommonHelper.getCalPayrollTask(new HashSet<>(calTaskIds));
        // Drops tasks without such records. When permOrgs is non-null and not all-org, it also
        // drops tasks whose org is outside the permitted set; a null permOrgs applies no org
        // limit.
        calTasks.entrySet().removeIf(entry -> !calTaskIdsWithRecords.contains(entry.getKey())
                || permOrgs != null && !permOrgs.hasAllOrgPerm() && !permOrgs.getHasPermOrgs().contains(entry.getValue().getLong("org.id")));
        return calTasks;
    }

    /**
     * 成本分摊任务（含核算任务），不存在时为null
     */
    public static DynamicObject getCostAllotCalTaskId(Long allotTaskId) {
        // Loads only caltask.
        return new SWCDataServiceHelper("pcs_allottask").queryOne("caltask", new QFilter[] {new QFilter("id", "=", allotTaskId)});
    }

    /**
     * 成本分摊任务（含核算任务）；id可为任意数字类型
     */
    public static DynamicObject[] getCostAllotCalTaskIds(Collection<?> allotTaskIds) {
        List<Long> ids = new ArrayList<>(allotTaskIds.size());
        // Each id is converted to Long by ObjectConverter, so the "in" filter gets Long values
        // whatever the caller's type.
        allotTaskIds.forEach(id -> ids.add(ObjectConverter.convert(id, Long.class, false)));
        return new SWCDataServiceHelper("pcs_allottask").query("caltask", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 核算任务下这些薪资档案的成本分摊结构
     */
    public static DynamicObject[] queryCostSetUpArr(Long calTaskId, List<Long> salaryFileIds) {
        // Loads only ids of the set-up results matching both the task and any of the given files.
        return new SWCDataServiceHelper("pcs_costsetuprst").query("id",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "in", salaryFileIds)});
    }
}
