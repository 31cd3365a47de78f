/*
 * Lookups shared by the cost forms: the cost type of a cost-setting bill, the dimensions of a cost
 * structure in their order, whether a property is stored, the payroll calculation tasks and the
 * cost adaption of each (through its payroll group), the generate-scheme dialogs, the generation
 * records and the module's custom system parameters.
 */
package kd.swc.pcs.business.costcommon;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * 成本公共帮助类
 */
public class CostCommonHelper {

    /**
     * Maps the four cost-setting bill form ids to their cost type ids; the map is immutable.
     */
    private static final Map<String, Long> COST_CFG_TYPE_MAP = Map.of(
            "pcs_costdeptcfg", SWCCostConstants.COST_TYPE_DEPT,
            "pcs_costempcfg", SWCCostConstants.COST_TYPE_EMP,
            "pcs_costitemcfg", SWCCostConstants.COST_TYPE_ITEM,
            "pcs_costsalaryitemcfg", SWCCostConstants.COST_TYPE_SALARYFILEITEM);

    /**
     * 成本设置单据对应的成本类型（成本业务对象）id，未知单据为null
     */
    public static Long getCostCfgTypeIdByFormId(String billFormId) {
        // Any other form id gives null, while a null form id throws NullPointerException, since
        // Map.of maps reject null lookups.
        return COST_CFG_TYPE_MAP.get(billFormId);
    }

    /**
     * 人力成本结构的维度分录（lcs_coststru.dimensionentry），按顺序号排列；结构不存在时为空
     */
    public static DynamicObjectCollection getCostStruDimById(Long costStruId) {
        // Only the dimension entry is loaded; when no structure has this id, costStru is null.
        DynamicObject costStru = new SWCDataServiceHelper("lcs_coststru").queryOne("dimensionentry",
                new QFilter[] {new QFilter("id", "=", costStruId)});
        // A fresh collection is returned in every case, so callers never get null, only an empty
        // collection when the structure or its entry is missing.
        DynamicObjectCollection dimensions = new DynamicObjectCollection();
        if (costStru != null && costStru.getDynamicObjectCollection("dimensionentry") != null) {
            dimensions.addAll(costStru.getDynamicObjectCollection("dimensionentry"));
            // Sorted by seq ascending, e.g. seq 3, 1, 2 become 1, 2, 3; the exports and the
            // combination values rely on this order for their columns and segments.
            dimensions.sort(Comparator.comparingInt(dimension -> dimension.getInt("seq")));
        }
        return dimensions;
    }

    /**
     * 该属性是否为实体的存库字段（可用于过滤条件）：这里实体声明的属性都存库
     */
    public static boolean isExistDbFlag(DataEntityPropertyCollection properties, String propName) {
        // Only checks whether the name is a declared property key of the collection; no further
        // storage check is made.
        return properties.containsKey(propName);
    }

    /**
     * 核算任务的人力成本维度方案id（任务所属薪资核算组的方案），没有时为null
     */
    public static Long queryCostAdapterIdByCalTaskId(long calTaskId) {
        // Wraps the single id in a set and reads it back; a task not found or without an adaption
        // gives null.
        return queryCostAdapterIdByCalTaskIds(Set.of(calTaskId)).get(calTaskId);
    }

    /**
     * 核算任务id -> 人力成本维度方案id（任务所属薪资核算组的方案）；没有方案的任务不在其中
     */
    public static Map<Long, Long> queryCostAdapterIdByCalTaskIds(Set<Long> calTaskIds) {
        Map<Long, Long> costAdapterIds = new HashMap<>(16);
        for (DynamicObject calTask : getCalPayrollTask(calTaskIds).values()) {
            // The adaption id is reached through the task's payroll group; 0 means none is set,
            // and such tasks are left out of the map.
            long costAdapterId = calTask.getLong("payrollgroup.costadaption.id");
            if (costAdapterId != 0L) {
                costAdapterIds.put(calTask.getLong("id"), costAdapterId);
            }
        }
        return costAdapterIds;
    }

    /**
     * 人力成本维度方案id -> 方案（含人力成本结构）
     */
    public static Map<Long, DynamicObject> getCostAdapterByAdapterIds(List<Long> costAdapterIds) {
        Map<Long, DynamicObject> costAdapters = new HashMap<>(16);
        // One query with an "in" filter loads id, name and structure for all given ids; ids not
        // found are simply absent from the map.
        for (DynamicObject costAdapter : new SWCDataServiceHelper("lcs_costadaption").query("id,name,coststru",
                new QFilter[] {new QFilter("id", "in", costAdapterIds)})) {
            costAdapters.put(costAdapter.getLong("id"), costAdapter);
        }
        return costAdapters;
    }

    /**
     * 核算任务id -> 核算任务（hsas_calpayrolltask）
     */
    public static Map<Long, DynamicObject> getCalPayrollTask(Set<Long> calTaskIds) {
        // A LinkedHashMap keeps the rows in the order the query returns them, so values() iterates
        // the tasks in that order.
        Map<Long, DynamicObject> calTasks = new LinkedHashMap<>(16);
        for (DynamicObject calTask : new SWCDataServiceHelper("hsas_calpayrolltask").query("id,name,number,org,payrollgroup,startdate,enddate,paydate",
                new QFilter[] {new QFilter("id", "in", calTaskIds)})) {
            calTasks.put(calTask.getLong("id"), calTask);
        }
        return calTasks;
    }

    /**
     * 核算任务下该实体的记录所属的薪资档案id（不重复，按记录顺序）
     */
    public static List<Long> querySalaryFileIdsByCalTaskId(String entityNumber, long calTaskId) {
        List<Long> fileIds = new ArrayList<>(10);
        // Only records whose calculation task matches are read, loading just the salary file.
        for (DynamicObject record : new SWCDataServiceHelper(entityNumber).query("salaryfile", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)})) {
            // The list check keeps each file id once, even when a salary file has several records,
            // while keeping the first-seen order.
            if (!fileIds.contains(record.getLong("salaryfile.id"))) {
                fileIds.add(record.getLong("salaryfile.id"));
            }
        }
        return fileIds;
    }

    /**
     * 打开生成方案弹窗，带上父页面的核算任务；关闭回调标识为弹窗标识
     */
    public static void openGenerateScheme(IFormView parentView, String callbackPluginClassName, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the parent form's calTaskId custom parameter through unchanged, so the dialog
        // works on the same task.
        parameter.setCustomParam("calTaskId", parentView.getFormShowParameter().getCustomParam("calTaskId"));
        // The callback's action id is the form id, so the callback plugin can tell which dialog
        // was closed.
        parameter.setCloseCallBack(new CloseCallBack(callbackPluginClassName, formId));
        parentView.showForm(parameter);
    }

    /**
     * 保存核算任务的生成记录（pcs_costrecord）：记录类型（0分摊结构，1分摊明细）和待处理数
     */
    public static DynamicObject saveCostRecord(String recordType, DynamicObject calTask, DynamicObject costAdapter, int total) {
        // Builds a new record from the pcs_costrecord metadata; its creation time is the current
        // time.
        DynamicObject costRecord = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costrecord"));
        costRecord.set("recordtype", recordType);
        costRecord.set("caltask", calTask);
        costRecord.set("costadapter", costAdapter);
        costRecord.set("createtime", new Date());
        costRecord.set("total", total);
        // Saved at once; the same object is returned for the caller to use.
        new SWCDataServiceHelper("pcs_costrecord").save(new DynamicObject[] {costRecord});
        return costRecord;
    }

    /**
     * 自定义系统参数的值，未设置时为null
     */
    public static String getCustomParameter(String key) {
        CustomParam customParam = new CustomParam();
        // Only this one key is requested from the parameter cache.
        customParam.getSearchKeySet().add(key);
        return SystemParamServiceHelper.loadCustomParameterFromCache(customParam).get(key);
    }
}
