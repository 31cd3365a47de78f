/*
 * Serves the cost mapping forms: the map object of a mapping level, the salary items already mapped
 * under an org (and payroll group), the permission filters of the list's filter panel (also for
 * the cost lists' adaptions, structures and salary items), the parent list's refresh after an
 * operation, and the change of a key field that other fields depend on.
 */
package kd.swc.pcs.business.costmap.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

/**
 * 成本项目映射服务
 */
public class CostItemMapService {

    /**
     * App id passed to every data rule and permission lookup in this service.
     */
    private static final String APP_ID = "1ANC8T4UC434";

    /**
     * Permission item passed alongside APP_ID to the data rule and org permission lookups.
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * 映射对象id：映射对象（pcs_costmapobj）中编码为来源实体编码的记录，没有时为0
     */
    public long getCostMapObjId(String mapObjEntityNumber) {
        DynamicObject mapObj = new SWCDataServiceHelper("pcs_costmapobj").queryOne("id",
                new QFilter[] {new QFilter("number", "=", mapObjEntityNumber)});
        // 0 when no map object has this number; callers then filter on mapobj.id = 0.
        return mapObj == null ? 0L : mapObj.getLong("id");
    }

    /**
     * 算发薪管理组织下已映射的薪酬项目，不含当前编辑的记录及其版本
     */
    public Set<Long> getCalDBExistSalaryItemIdList(long hrOrgId, long currentId, String mapObjNumber) {
        return getExistSalaryItemIds("pcs_costpayrollcalmap", new QFilter("hrorg.id", "=", hrOrgId), currentId, mapObjNumber);
    }

    /**
     * 薪资核算组下已映射的薪酬项目，不含当前编辑的记录及其版本
     */
    public Set<Long> getGroupDBExistSalaryItemIdList(long hrOrgId, long payrollGroupId, long currentId, String mapObjNumber) {
        // Narrower than the calculation map: also requires the payroll group, held in source.
        QFilter filter = new QFilter("hrorg.id", "=", hrOrgId).and(new QFilter("source.id", "=", payrollGroupId));
        return getExistSalaryItemIds("pcs_costpayrollgroupmap", filter, currentId, mapObjNumber);
    }

    private Set<Long> getExistSalaryItemIds(String entityNumber, QFilter filter, long currentId, String mapObjNumber) {
        // Restricts to mappings of the map object resolved from its number.
        filter.and(new QFilter("mapobj.id", "=", getCostMapObjId(mapObjNumber)));
        // A currentId of 0 means a new record and nothing is excluded; otherwise both the record
        // itself and rows whose boid is it are left out.
        if (currentId != 0L) {
            filter.and(new QFilter("id", "!=", currentId)).and(new QFilter("boid", "!=", currentId));
        }
        // A set, so a salary item mapped in several records is counted once.
        Set<Long> salaryItemIds = new HashSet<>();
        for (DynamicObject map : new SWCDataServiceHelper(entityNumber).query("salaryitem.id", new QFilter[] {filter})) {
            salaryItemIds.add(map.getLong("salaryitem.id"));
        }
        return salaryItemIds;
    }

    /**
     * 过滤面板的薪酬项目：当前用户在该实体薪酬项目（没有salaryitem的实体为来源对象source）上的数据规则
     */
    public void addSalaryItemFilter(List<QFilter> filters, String entityNumber, IFormView view) {
        // Entities without a salaryitem property take the rule on source instead.
        addDataRule(filters, entityNumber, EntityMetadataCache.getDataEntityType(entityNumber).getProperty("salaryitem") == null ? "source" : "salaryitem");
    }

    /**
     * 过滤面板的成本项目：当前用户在该实体成本项目上的数据规则
     */
    public void addCostItemFilter(List<QFilter> filters, String entityNumber, IFormView view) {
        addDataRule(filters, entityNumber, "costitem");
    }

    /**
     * 过滤面板的人力成本维度方案：当前用户在该实体上的数据规则，部分组织有权限时限于这些组织可用的方案
     */
    public void addCostAdapterFilter(List<QFilter> filters, String entityNumber, IFormView view) {
        // The data rule comes first, then the org restriction on adaptions; both go into the same
        // filter list.
        addDataRule(filters, entityNumber, "costadapter");
        addPermOrgBuFilter(filters, entityNumber, view, "lcs_costadaption");
    }

    /**
     * 过滤面板的人力成本结构：当前用户在该实体上的数据规则，部分组织有权限时限于这些组织可用的结构
     */
    public void addCostStruFilter(List<QFilter> filters, String entityNumber, IFormView view) {
        addDataRule(filters, entityNumber, "coststru");
        addPermOrgBuFilter(filters, entityNumber, view, "lcs_coststru");
    }

    /**
     * 过滤面板的薪酬项目（来源对象）：当前用户在该实体上的数据规则，限于参与计算的数值型项目
     */
    public void addSalaryItemCalFilter(List<QFilter> filters, String entityNumber, IFormView view) {
        addDataRule(filters, entityNumber, "source");
        // Also adds a fixed condition that datatype.id equals 1020.
        filters.add(new QFilter("datatype.id", "=", 1020L));
    }

    private void addPermOrgBuFilter(List<QFilter> filters, String entityNumber, IFormView view, String baseDataNumber) {
        // The app checked for rights is taken from the view, with APP_ID given as the default.
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, APP_ID);
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, entityNumber, PERM_ITEM_VIEW);
        // A null result or permission on all orgs adds nothing; only partial permission restricts
        // the base data to the permitted orgs.
        if (permOrgResult != null && !permOrgResult.hasAllOrgPerm()) {
            filters.add(SWCPermissionServiceHelper.getBaseDataFilter(baseDataNumber, permOrgResult.getHasPermOrgs(), true));
        }
    }

    private void addDataRule(List<QFilter> filters, String entityNumber, String propKey) {
        // Rule of the current user for this property; null means there is none and nothing is
        // added.
        QFilter dataRule = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                APP_ID, entityNumber, propKey, PERM_ITEM_VIEW);
        if (dataRule != null) {
            filters.add(dataRule);
        }
    }

    /**
     * 操作成功后刷新父列表
     */
    public void updateParentView(AfterDoOperationEventArgs args, IFormView view) {
        OperationResult result = args.getOperationResult();
        IFormView parentView = view.getParentView();
        // Only a successful result refreshes, and only when the parent is a list view.
        if (result != null && result.isSuccess() && parentView instanceof IListView) {
            parentView.invokeOperation("refresh");
            // Sends the parent's pending refresh action to the client, since the operation ran in
            // this child view.
            view.sendFormAction(parentView);
        }
    }

    /**
     * F7选择后回调：字段（回调标识）改变且已填写其后的字段时，先缓存新值并确认，否则直接赋值
     */
    public void costMapCloseCallBack(ClosedCallBackEvent evt, IFormView view, String pluginClassName) {
        Object returnData = evt.getReturnData();
        // Cancelled or empty selection leaves the form unchanged.
        if (!(returnData instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) returnData).isEmpty()) {
            return;
        }
        // The action id is the field key the F7 was opened for.
        String fieldKey = evt.getActionId();
        // Only the first selected row is used; its primary key is parsed to Long from its text.
        Long newValue = Long.valueOf(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue().toString());
        DynamicObject dataEntity = view.getModel().getDataEntity();
        // The Long is unboxed and compared by value; picking the current value again changes
        // nothing.
        if (newValue == dataEntity.getLong(fieldKey + ".id")) {
            return;
        }
        // The order of the chain matters: every field after fieldKey depends on it.
        List<String> keyChain = Arrays.asList("source", "salaryitem", "costitem");
        // e.g. for salaryitem only costitem is checked; a key outside the chain gives indexOf -1,
        // so all three are checked.
        boolean dependentFilled = keyChain.subList(keyChain.indexOf(fieldKey) + 1, keyChain.size()).stream()
                .anyMatch(dependentKey -> dataEntity.getLong(dependentKey + ".id") != 0L);
        if (!dependentFilled) {
            view.getModel().setValue(fieldKey, newValue);
            return;
        }
        // The new value waits in the page cache under newValue; the confirm callback, whose id is
        // fieldKey, can read it from there.
        new SWCPageCache(view).put("newValue", newValue);
        view.showConfirm(ResManager.loadKDString("修改后将清空其后已填写的字段，是否继续？", "CostItemMapService_0",
                "swc-pcs-business"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(fieldKey, pluginClassName));
    }

    /**
     * 薪资核算组改变时清空依赖字段
     */
    public void orgChange(PropertyChangedArgs e, String dependentFieldKey, IFormView view) {
        // Only the first change in the set is compared.
        ChangeData changeData = e.getChangeSet()[0];
        // Compared by id, where null counts as 0, so refilling the same record clears nothing.
        if (id(changeData.getOldValue()) != id(changeData.getNewValue())) {
            view.getModel().setValue(dependentFieldKey, null);
        }
    }

    private static long id(Object value) {
        // Anything that is not a DynamicObject, null included, gives 0.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : 0L;
    }
}
