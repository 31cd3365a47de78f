/*
 * Serves the cost-setting lists, their add dialog and edit pages: the add flow from a type list
 * through the add dialog to the type's new edit page, the sources already configured, the lookup
 * filters of cost adaptions by org, the cost dimensions of a structure for the dimension dialog, and
 * the cost segments that hold an entry row's dimension values.
 */
package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本设置帮助类
 */
public class CostCfgHelper {

    /**
     * App id from which the permission app id is resolved for the org and data rule checks.
     */
    private static final String APP_ID = "1ANC8T4UC434";

    /**
     * Permission item used to find the orgs whose settings the user may view, which decides the
     * add dialog's org.
     */
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    /**
     * Permission item used for the data rule on adaption lookups.
     */
    private static final String PERM_ITEM_ADD = "47156aff000000ac";

    /**
     * 成本设置新增弹窗
     */
    private static final String PAGE_COSTCFGADD = "pcs_costcfgadd";

    /**
     * 打开成本设置新增弹窗：预置组织（部分组织有权限时为第一个有权限的组织，否则为当前组织），
     * 关闭时回调列表插件，回调标识为列表的单据标识
     */
    public static void clickCostCfgAdd(IFormView listView, String pluginClassName) {
        // The list's bill form id identifies the cost type's form; it serves both as the
        // permission entity and as the callback's action id.
        String billFormId = ((IListView) listView).getBillFormId();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PAGE_COSTCFGADD);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 0 means no org could be chosen, and then no org parameter is sent.
        long orgId = getAddOrgId(listView, billFormId);
        if (orgId != 0L) {
            // Passed as a string under addorgidstr.
            parameter.setCustomParam("addorgidstr", String.valueOf(orgId));
        }
        // The callback's action id is the bill form id, so the list plugin can tell which type's
        // dialog closed and pass that id on to openCostCfgByType.
        parameter.setCloseCallBack(new CloseCallBack(pluginClassName, billFormId));
        listView.showForm(parameter);
    }

    private static long getAddOrgId(IFormView view, String billFormId) {
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, APP_ID);
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, billFormId, PERM_ITEM_VIEW);
        // A null result or all-org rights gives the request's current org.
        if (permOrgResult == null || permOrgResult.hasAllOrgPerm()) {
            return RequestContext.get().getOrgId();
        }
        List<Long> permOrgs = permOrgResult.getHasPermOrgs();
        // With partial rights the first permitted org is taken, so orgs [101, 205] give 101; no
        // permitted org gives 0.
        return permOrgs.isEmpty() ? 0L : permOrgs.get(0);
    }

    /**
     * 新增弹窗确定后，打开该类型成本设置的新增页面：弹窗返回的数据为页面参数，来源对象（返回数据中sourceFieldKey的值）为sourceid；
     * 弹窗未确定关闭时不处理
     */
    public static void openCostCfgByType(Object returnData, String billFormId, String caption, IFormView listView, String sourceFieldKey) {
        // Return data that is not a map, including null, opens nothing.
        if (!(returnData instanceof Map)) {
            return;
        }
        Map<?, ?> data = (Map<?, ?>) returnData;
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(billFormId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Every returned key becomes a custom parameter under its string form, so setCostCfgInfo
        // can read costadaption, coststruid and orgid on the new page.
        data.forEach((key, value) -> parameter.setCustomParam(String.valueOf(key), value));
        // sourceid is set after the copy, so it holds the value of sourceFieldKey even when the
        // data also had a sourceid key.
        parameter.setCustomParam("sourceid", data.get(sourceFieldKey));
        listView.showForm(parameter);
    }

    /**
     * 新增成本设置：由页面参数设置成本类型、来源对象、人力成本维度方案、人力成本结构和创建组织
     */
    public static void setCostCfgInfo(IFormView view, Long costTypeId) {
        // Reads the parameters set by openCostCfgByType; a missing one is passed as null.
        FormShowParameter parameter = view.getFormShowParameter();
        IDataModel model = view.getModel();
        model.setValue("sourcetype", costTypeId);
        model.setValue("source", parameter.getCustomParam("sourceid"));
        model.setValue("costadapter", parameter.getCustomParam("costadaption"));
        model.setValue("coststru", parameter.getCustomParam("coststruid"));
        model.setValue("createorg", parameter.getCustomParam("orgid"));
    }

    /**
     * 员工的主任职经历（hrpi_empposorgrel）id，没有时为0
     */
    public static long getEmpPosOrgRelId(Long employeeId) {
        // Only the employee's primary record is looked up.
        DynamicObject empPosOrgRel = new SWCDataServiceHelper("hrpi_empposorgrel").queryOne("id",
                new QFilter[] {new QFilter("employee.id", "=", employeeId), new QFilter("isprimary", "=", true)});
        // 0 stands for no primary record.
        return empPosOrgRel == null ? 0L : empPosOrgRel.getLong("id");
    }

    /**
     * 该组织在该人力成本维度方案下已设置的来源对象id
     */
    public static List<Long> getCostCfgTypeIdsNewAddOrgFilter(String billFormId, long costAdaptionId, long orgId) {
        // Limited to the settings created by that org.
        return getConfiguredSourceIds(billFormId, costAdaptionId, new QFilter("createorg.id", "=", orgId));
    }

    /**
     * 该人力成本维度方案下各组织已设置的来源对象id
     */
    public static List<Long> getCostCfgTypeIds(String billFormId, long costAdaptionId) {
        // No org filter, so the settings of every org under the adaption count.
        return getConfiguredSourceIds(billFormId, costAdaptionId, null);
    }

    /**
     * 档案项目成本设置的薪酬项目按薪资档案设置，由新增弹窗按所选档案排除，这里不排除
     */
    private static List<Long> getConfiguredSourceIds(String billFormId, long costAdaptionId, QFilter orgFilter) {
        List<Long> sourceIds = new ArrayList<>(10);
        // A form id with no known cost type, or the salary file item type, yields an empty list
        // without any query.
        Long costTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        if (costTypeId == null || SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(costTypeId)) {
            return sourceIds;
        }
        // Settings must match both the cost type and the adaption; the org filter, when given, is
        // added to the same filter.
        QFilter filter = new QFilter("sourcetype.id", "=", costTypeId).and(new QFilter("costadapter.id", "=", costAdaptionId));
        if (orgFilter != null) {
            filter.and(orgFilter);
        }
        // Queried from the form's own entity; a source set up by several orgs appears once per
        // setting.
        for (DynamicObject costCfg : new SWCDataServiceHelper(billFormId).query("source", new QFilter[] {filter})) {
            sourceIds.add(costCfg.getLong("source.id"));
        }
        return sourceIds;
    }

    /**
     * 人力成本维度方案限于其人力成本结构可被这些组织使用的方案
     */
    public static void addCostStruFilter(BeforeF7SelectEvent event, IFormView view, List<Long> orgIds) {
        QFilter buFilter = SWCPermissionServiceHelper.getBaseDataFilter("lcs_coststru", orgIds, true);
        List<Long> costStruIds = new ArrayList<>(10);
        // The ids are collected first because the adaption lookup filters on coststru.id.
        for (DynamicObject costStru : new SWCDataServiceHelper("lcs_coststru").query("id", new QFilter[] {buFilter})) {
            costStruIds.add(costStru.getLong("id"));
        }
        event.addCustomQFilter(new QFilter("coststru.id", "in", costStruIds));
    }

    /**
     * 人力成本维度方案：当前用户在该实体属性上的数据规则，以及该组织可用的方案
     */
    public static void addCostAdaptionBaseDataBuFilter(BeforeF7SelectEvent event, String entityNumber, String propKey, long orgId) {
        // Data rule for the current user on this entity's property, under the add permission item.
        QFilter baseDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                APP_ID, entityNumber, propKey, PERM_ITEM_ADD);
        // Limited to the adaptions usable by that single org.
        QFilter buFilter = SWCPermissionServiceHelper.getBaseDataFilter("lcs_costadaption", Arrays.asList(orgId), true);
        addBaseDataAndBuFilter(event, baseDataRuleFilter, buFilter);
    }

    /**
     * 加入数据规则和业务单元范围，为空的不加
     */
    public static void addBaseDataAndBuFilter(BeforeF7SelectEvent event, QFilter baseDataRuleFilter, QFilter buFilter) {
        // Either filter may be null, and each null filter is skipped.
        if (baseDataRuleFilter != null) {
            event.addCustomQFilter(baseDataRuleFilter);
        }
        if (buFilter != null) {
            event.addCustomQFilter(buFilter);
        }
    }

    /**
     * 人力成本结构的维度（lcs_costdimension），按顺序号排列；有成本业务对象时只取该对象的维度
     */
    public static List<DynamicObject> getSortedDimensionList(Long costStruId, Long costBizObjId, String costType) {
        List<DynamicObject> dimensions = new ArrayList<>(10);
        // A null structure gives an empty list without any query.
        if (costStruId == null) {
            return dimensions;
        }
        DynamicObjectCollection dimensionEntries = CostCommonHelper.getCostStruDimById(costStruId);
        // A null business object keeps every dimension entry of the structure.
        if (costBizObjId != null) {
            dimensionEntries = getNeedShowDimensionColl(costBizObjId, costType, dimensionEntries);
        }
        // Each entry yields its costdimension object, in the entries' order.
        dimensionEntries.forEach(entry -> dimensions.add(entry.getDynamicObject("costdimension")));
        return dimensions;
    }

    /**
     * 维度分录中适用于该成本业务对象（分录的成本业务对象子分录含该对象）的分录
     */
    public static DynamicObjectCollection getNeedShowDimensionColl(Long costBizObjId, String costType, DynamicObjectCollection dimensionEntries) {
        DynamicObjectCollection needShowEntries = new DynamicObjectCollection();
        for (DynamicObject entry : dimensionEntries) {
            // Entries without sub entries are skipped, so a dimension with no business objects is
            // shown for none of them.
            DynamicObjectCollection costBizObjs = entry.getDynamicObjectCollection("subentryentity");
            // getLong returns a primitive, so costBizObjId is unboxed for the comparison; a null
            // costBizObjId would throw here, which getSortedDimensionList avoids by checking for
            // null first.
            if (costBizObjs != null && costBizObjs.stream().anyMatch(row -> row.getLong("costbizobj.id") == costBizObjId)) {
                needShowEntries.add(entry);
            }
        }
        return needShowEntries;
    }

    /**
     * 人力成本维度，不存在时为null
     */
    public static DynamicObject queryDimensionById(String dimensionId) {
        // Long.valueOf throws on an id that is not a number; a missing dimension gives null.
        return new SWCDataServiceHelper("lcs_costdimension").queryOne("id,name,valuetype,valuesource,displayproperty,assistant",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(dimensionId))});
    }

    /**
     * 维度值的实体：辅助资料维度为辅助资料，其他为维度的值来源
     */
    public static String getFormNumber(DynamicObject dimension) {
        // Value type 2 reads from the assistant data entity; every other type uses the dimension's
        // value source number.
        return "2".equals(dimension.getString("valuetype")) ? "bos_assistantdata_detail" : dimension.getString("valuesource.number");
    }

    /**
     * 维度字段（basedata+维度id）的取值范围：辅助资料维度限于其辅助资料类别，其他维度不限
     */
    public static QFilter setAssistantQFilter(String fieldKey) {
        // Strips basedata to get the dimension id, so basedata123 gives 123.
        DynamicObject dimension = queryDimensionById(fieldKey.replace("basedata", ""));
        // A missing dimension or a value type other than 2 falls through to the unrestricted 1 = 1
        // filter.
        if (dimension != null && "2".equals(dimension.getString("valuetype"))) {
            // Assistant values are limited to the dimension's assistant group.
            return new QFilter("group.id", "=", dimension.getLong("assistant.id"));
        }
        return new QFilter("1", "=", 1);
    }

    /**
     * 维度id -> 该成本业务对象的默认值规则（维度分录的默认值子分录中第一个有规则的）
     */
    public static Map<Long, JSONArray> getDimensionEntIdIdRefDefRuleMap(Long costStruId, Long costBizObjId) {
        Map<Long, JSONArray> defaultRuleMap = new HashMap<>(16);
        // A null structure gives an empty map.
        if (costStruId == null) {
            return defaultRuleMap;
        }
        for (DynamicObject entry : CostCommonHelper.getCostStruDimById(costStruId)) {
            DynamicObjectCollection defaultRules = entry.getDynamicObjectCollection("defsubentryentity");
            // A null sub entry collection is treated as empty.
            for (DynamicObject defaultRule : defaultRules == null ? new DynamicObjectCollection() : defaultRules) {
                String rule = defaultRule.getString("defaultrule");
                // With a null business object no rule matches and nothing is added; a blank rule
                // is skipped, so a later row for the same object can supply it.
                if (costBizObjId != null && defaultRule.getLong("defcostbizobj.id") == costBizObjId && rule != null && !rule.isEmpty()) {
                    // The rule text is parsed as a JSON array, and the break keeps only one rule
                    // per dimension.
                    defaultRuleMap.put(entry.getLong("costdimension.id"), JSONArray.parseArray(rule));
                    break;
                }
            }
        }
        return defaultRuleMap;
    }

    /**
     * 人力成本维度值录入界面（pcs_showdimension）的打开参数，paramData为维度值参数
     */
    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramData) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_showdimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caller builds paramData, and the dimension form receives it under the key paramData.
        parameter.setCustomParam("paramData", paramData);
        return parameter;
    }

    /**
     * 新的成本段（pcs_costsegstore），属于该人力成本结构；段值（segment+存储序号）由调用方填写
     */
    public static DynamicObject newSegStore(Long costStruId) {
        DynamicObject segStore = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costsegstore"));
        // A null structure id is queried as 0; if no structure has the id, coststru is set to
        // null.
        segStore.set("coststru", new SWCDataServiceHelper("lcs_coststru").queryOne("id",
                new QFilter[] {new QFilter("id", "=", Objects.requireNonNullElse(costStruId, 0L))}));
        return segStore;
    }

    /**
     * 成本段（或成本构造）在结构各维度上的值（维度id -> 段值），即人力成本维度值录入界面的returnData；
     * 空值不取，没有成本段时为空
     */
    public static JSONObject getSegStoreDimensionValues(DynamicObject segStore, List<DynamicObject> dimensions) {
        JSONObject dimensionValues = new JSONObject();
        // A null segment store gives an empty object.
        if (segStore == null) {
            return dimensionValues;
        }
        for (DynamicObject dimension : dimensions) {
            // Each dimension's value is read from segment plus its storage number, so storage
            // number 3 reads segment3.
            String value = segStore.getString("segment" + dimension.getString("storageset.number"));
            if (value != null && !value.isEmpty()) {
                // Keyed by the dimension id as a string.
                dimensionValues.put(dimension.getString("costdimension.id"), value);
            }
        }
        return dimensionValues;
    }

    /**
     * 人力成本维度值录入界面返回的维度值（维度id -> 段值）存为该结构的新成本段
     */
    public static DynamicObject saveSegStore(Long costStruId, Map<?, ?> dimensionValues) {
        // Built the same way as newSegStore, so a null structure id is looked up as 0.
        DynamicObject segStore = newSegStore(costStruId);
        for (DynamicObject dimension : CostCommonHelper.getCostStruDimById(costStruId)) {
            // A dimension with no value in the map has its segment set to null.
            segStore.set("segment" + dimension.getString("storageset.number"), dimensionValues.get(dimension.getString("costdimension.id")));
        }
        // Saved right away, and the saved store is returned.
        new SWCDataServiceHelper("pcs_costsegstore").save(new DynamicObject[] {segStore});
        return segStore;
    }

    /**
     * 维度值的成本段存值：文本维度为文本，基础资料维度为“id||显示值”（按显示属性匹配：1编码，2名称，3编码或名称）；找不到时为null
     */
    public static String getSegmentValue(DynamicObject costDimension, String value) {
        String valueType = costDimension.getString("valuetype");
        // Types other than 1 and 2 store the raw text unchanged.
        if (!"1".equals(valueType) && !"2".equals(valueType)) {
            return value;
        }
        String entityNumber = getFormNumber(costDimension);
        // Employee records hold their number in empnumber; other entities use number.
        String numberKey = "hsbs_employee".equals(entityNumber) ? "empnumber" : "number";
        String displayProperty = costDimension.getString("displayproperty");
        // Display property 2 matches by name; 1, 3 and any other value match by number, and 3 also
        // accepts a name match through or.
        QFilter filter = "2".equals(displayProperty) ? new QFilter("name", "=", value) : new QFilter(numberKey, "=", value);
        if ("3".equals(displayProperty)) {
            filter.or(new QFilter("name", "=", value));
        }
        // Limited to the dimension's assistant group when its type is 2; otherwise the filter is 1
        // = 1.
        QFilter groupFilter = setAssistantQFilter("basedata" + costDimension.getString("id"));
        DynamicObject record = new SWCDataServiceHelper(entityNumber).queryOne("id", new QFilter[] {filter, groupFilter});
        if (record == null) {
            return null;
        }
        // For example, id 100 with number E01 and display property 1 gives 100||E01; display
        // properties 2 and 3 use the name instead.
        return record.getString("id") + "||" + record.getString("1".equals(displayProperty) ? numberKey : "name");
    }

    /**
     * 是否启用财务集成（系统参数SWC_PCS_ISOPENFINANCE）
     */
    public static boolean isOpenFinance() {
        // Boolean.parseBoolean gives false for null or for any text other than true, ignoring
        // case.
        return Boolean.parseBoolean(CostCommonHelper.getCustomParameter("SWC_PCS_ISOPENFINANCE"));
    }
}
