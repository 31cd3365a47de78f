/*
 * Generates the cost set-up results of a payroll calculation task: for each salary file and each
 * cost-sharing salary item, the cost dimension values and percentages it is allotted by.
 *
 * The cost settings of the adaption apply by cost type in this order: salary-file item, salary
 * file, employee, position, department (the person's, else the nearest parent's that has one) and
 * salary item. A salary-item setting with a salary-data dimension applies only to files whose
 * field has its group value, and comes before the plain one. The cost-type rows of a salary-item
 * setting come first (优先), then the cost rows of each type in order, then the cost-type rows of
 * the other types (兜底), then the structure's default values. Each setting fills the dimensions
 * still empty: a row that a setting gives new values is split by that setting's proportions. The
 * result's constants keep a base data value by its id.
 */
package kd.swc.pcs.business.costcfg.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costcfg.CalculateChainDefaultValueHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本分摊结构生成服务
 */
public class CostSetUpGenerateService {

    /**
     * Percentages run on a 0 to 100 scale, so HUNDRED is a full share and the divisor when two
     * shares are multiplied.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 成本设置类型的优先顺序：成本设置单据、成本类型、来源对象实体
     */
    private static final Object[][] COST_CFG_TYPES = {
        {"pcs_costsalaryitemcfg", SWCCostConstants.COST_TYPE_SALARYFILEITEM, "hsbs_salaryitem"},
        {"pcs_costsalaryfilecfg", SWCCostConstants.COST_TYPE_SALARYFILE, "hsas_salaryfile"},
        {"pcs_costempcfg", SWCCostConstants.COST_TYPE_EMP, "hsbs_employee"},
        {"pcs_costpostcfg", SWCCostConstants.COST_TYPE_POST, "hbpm_positionhr"},
        {"pcs_costdeptcfg", SWCCostConstants.COST_TYPE_DEPT, "haos_adminorghr"},
        {"pcs_costitemcfg", SWCCostConstants.COST_TYPE_ITEM, "hsbs_salaryitem"}};

    /**
     * The payroll task supplies its id for queries and deletes, its org for org control and the
     * result, and is stored on every result.
     */
    private final DynamicObject calTask;

    /**
     * The adaption is loaded with its cost structure, whose dimensions and default rules drive
     * every result.
     */
    private final DynamicObject costAdapter;

    /**
     * 人力成本结构的维度分录，按顺序
     */
    private final List<DynamicObject> dimensions;

    /** A cost row: segment key (segment + storage number) -> stored value, and its percentage. */
    private record Part(Map<String, String> segments, BigDecimal percentage) {
    }

    /**
     * Task, adaption and dimensions are loaded once here and reused for every salary file passed
     * to generate.
     */
    public CostSetUpGenerateService(long calTaskId, long costAdapterId) {
        this.calTask = CostCommonHelper.getCalPayrollTask(Set.of(calTaskId)).get(calTaskId);
        this.costAdapter = new SWCDataServiceHelper("lcs_costadaption").queryOne("coststru", idFilter(costAdapterId));
        this.dimensions = CostCommonHelper.getCostStruDimById(costAdapter.getLong("coststru.id"));
    }

    /**
     * 生成一个薪资档案的成本分摊结构：替换该档案在任务下已有的结构，每个参与成本分摊的薪酬项目一条
     */
    public void generate(long salaryFileId) {
        long calTaskId = calTask.getLong("id");
        SWCDataServiceHelper resultHelper = new SWCDataServiceHelper("pcs_costsetuprst");
        // Existing results of this task and file are deleted first, so running generate again
        // replaces them instead of adding duplicates.
        resultHelper.deleteByFilter(new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "=", salaryFileId)});
        DynamicObject salaryFile = new SWCDataServiceHelper("hsas_salaryfile").queryOne("employee", idFilter(salaryFileId));
        // The calculation person of the task gives the position and admin org; without one both
        // ids stay 0 and the position and department types find no setting.
        DynamicObject calPerson = new SWCDataServiceHelper("hsas_calperson").queryOne("empposorgrelsndet",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("salaryfile.id", "=", salaryFileId)});
        // Slots line up with COST_CFG_TYPES; slots 0 and 5 hold the salary item and are filled per
        // item below.
        long[] sourceIds = {0L, salaryFileId, salaryFile.getLong("employee.id"),
            calPerson == null ? 0L : calPerson.getLong("empposorgrelsndet.position.id"), calPerson == null ? 0L : calPerson.getLong("empposorgrelsndet.adminorg.id"), 0L};
        // One result per cost-sharing salary item of the task; the map value is the cost item
        // stored on the result.
        for (Map.Entry<Long, DynamicObject> salaryItem : CostAllotHelper.getSalaryItemIdListByCalTaskId(calTaskId).entrySet()) {
            sourceIds[0] = salaryItem.getKey();
            sourceIds[5] = salaryItem.getKey();
            DynamicObject result = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costsetuprst"));
            result.set("caltask", calTask);
            result.set("salaryfile", new SWCDataServiceHelper("hsas_salaryfile").queryOne("id", idFilter(salaryFileId)));
            result.set("salaryitem", new SWCDataServiceHelper("hsbs_salaryitem").queryOne("id", idFilter(salaryItem.getKey())));
            result.set("costitem", salaryItem.getValue());
            result.set("costadapter", costAdapter);
            result.set("hrorg", calTask.get("org"));
            result.set("createtime", new Date());
            // Each part becomes its own constant record, saved before the result row refers to it.
            for (Part part : getParts(salaryFile, sourceIds)) {
                DynamicObject setUpConst = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costsetupconst"));
                setUpConst.set("coststru", costAdapter.get("coststru"));
                part.segments().forEach((key, value) -> setUpConst.set(key, CostSetUpHelper.getIdVal(value)));
                new SWCDataServiceHelper("pcs_costsetupconst").save(new DynamicObject[] {setUpConst});
                DynamicObject row = result.getDynamicObjectCollection("entryentity").addNew();
                // A part of 33.335 is stored as 33.34 under HALF_UP, so the rounded rows of one
                // result need not sum to exactly 100.
                row.set("percentage", part.percentage().setScale(2, RoundingMode.HALF_UP));
                row.set("aotucostsetupconst", setUpConst);
            }
            resultHelper.save(new DynamicObject[] {result});
        }
    }

    private List<Part> getParts(DynamicObject salaryFile, long[] sourceIds) {
        // One slot per type in COST_CFG_TYPES order, null where the type has no matching setting.
        List<DynamicObject> costCfgs = new ArrayList<>(COST_CFG_TYPES.length);
        for (int i = 0; i < COST_CFG_TYPES.length; i++) {
            costCfgs.add(queryCostCfg(i, sourceIds[i], salaryFile));
        }
        // Start from one part with no dimension filled and the full share of 100.
        List<Part> parts = new ArrayList<>(List.of(new Part(new LinkedHashMap<>(), HUNDRED)));
        // The salary-item setting's cost-type rows go first (优先), so their values beat those of
        // every cost row.
        parts = apply(parts, costCfgs.get(COST_CFG_TYPES.length - 1), false);
        // Then the cost rows of each type in order; an earlier type fills a dimension first and
        // later types only fill what is still empty.
        for (DynamicObject costCfg : costCfgs) {
            parts = apply(parts, costCfg, true);
        }
        // Last come the cost-type rows of all types except the salary item (兜底), whose cost-type
        // rows were already applied first.
        for (DynamicObject costCfg : costCfgs.subList(0, COST_CFG_TYPES.length - 1)) {
            parts = apply(parts, costCfg, false);
        }
        Map<String, String> defaults = getDefaultValues(sourceIds);
        // Defaults go only into dimensions still empty, the same values for every part, and split
        // nothing.
        parts.forEach(part -> defaults.forEach(part.segments()::putIfAbsent));
        return parts;
    }

    /**
     * 该类型对该来源对象的成本设置（当前版本）；组织要求控制时限于任务的组织；组织按上级组织逐级查找
     */
    private DynamicObject queryCostCfg(int typeIndex, long sourceId, DynamicObject salaryFile) {
        Long costTypeId = (Long) COST_CFG_TYPES[typeIndex][1];
        // Settings are limited to this type and adaption; the current-version filter is added to
        // the same filter.
        QFilter filter = new QFilter("sourcetype.id", "=", costTypeId).and(new QFilter("costadapter.id", "=", costAdapter.getLong("id")));
        BaseDataHisHelper.addHisCurrFilter(filter);
        // With org control on and enabled for this type, only settings created by the task's org
        // count.
        if (CostHelper.isEnableCostOrgControl() && CostHelper.getCostCfgBuCtrlByCostType(costTypeId)) {
            filter.and(new QFilter("createorg.id", "=", calTask.getLong("org.id")));
        }
        // The salary-file item setting keys its source on the salary item, so the creator object
        // narrows it to this file.
        if (SWCCostConstants.COST_TYPE_SALARYFILEITEM.equals(costTypeId)) {
            filter.and(new QFilter("creatorobj.id", "=", salaryFile.getLong("id")));
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper((String) COST_CFG_TYPES[typeIndex][0]);
        // A source id of 0 means no source object, so the type contributes no setting.
        DynamicObject source = sourceId == 0L ? null : new SWCDataServiceHelper((String) COST_CFG_TYPES[typeIndex][2]).queryOne("id", idFilter(sourceId));
        while (source != null) {
            DynamicObject plain = null;
            for (DynamicObject costCfg : helper.query("", new QFilter[] {filter, new QFilter("source.id", "=", source.getLong("id"))})) {
                String qualityField = costCfg.getString("qualitydim.salaryfilefield");
                // A setting without a quality number or salary-file field is plain; if several are
                // plain, the last one read is kept.
                if (costCfg.getString("qualitynumber") == null || qualityField == null) {
                    plain = costCfg;
                } else if (costCfg.getString("groupvalue") != null && costCfg.getString("groupvalue").equals(salaryFile.getString(qualityField))) {
                    return costCfg;
                }
            }
            // Only the department type climbs: with no plain setting here, even when its quality
            // settings did not match, the search repeats on parentorg; other types return plain,
            // possibly null, after one round.
            if (plain != null || !SWCCostConstants.COST_TYPE_DEPT.equals(costTypeId)) {
                return plain;
            }
            // A department without a parent ends the loop and the method returns null.
            source = source.getDynamicObject("parentorg");
        }
        return null;
    }

    /**
     * 以成本设置的成本设置分录（或成本类型分录）填入各行还空的维度：给出新维度值的行按该设置的比例拆分
     */
    private List<Part> apply(List<Part> parts, DynamicObject costCfg, boolean costEntry) {
        // A missing setting leaves the parts unchanged.
        if (costCfg == null) {
            return parts;
        }
        List<Part> entries = new ArrayList<>(4);
        for (DynamicObject row : costCfg.getDynamicObjectCollection(costEntry ? "costcfgentryentity" : "costcfgtypeentryentity")) {
            DynamicObject segStore = row.getDynamicObject(costEntry ? "costsegstore" : "costtypesegstore");
            Map<String, String> segments = new HashMap<>(16);
            for (DynamicObject dimension : dimensions) {
                // Only the structure's dimensions are read, keyed segment plus storage number, and
                // empty or missing values are skipped so they count as not given.
                String key = "segment" + dimension.getString("storageset.number");
                String value = segStore == null ? null : segStore.getString(key);
                if (value != null && !value.isEmpty()) {
                    segments.put(key, value);
                }
            }
            Object proportion = row.get(costEntry ? "calcostproportion" : "costcfgtypeproportion");
            // An empty proportion counts as the full share of 100.
            entries.add(new Part(segments, proportion == null ? HUNDRED : row.getBigDecimal(costEntry ? "calcostproportion" : "costcfgtypeproportion")));
        }
        List<Part> split = new ArrayList<>(parts.size());
        for (Part part : parts) {
            // A part that already has every dimension some entry would give is kept as is; this
            // also holds when the setting has no rows, since allMatch is true on an empty list.
            if (entries.stream().allMatch(entry -> part.segments().keySet().containsAll(entry.segments().keySet()))) {
                split.add(part);
                continue;
            }
            // Otherwise the part is replaced by one copy per entry: existing values win, the entry
            // fills the rest, and the share is part × entry / 100, so a part of 60 split by
            // entries of 50 and 50 becomes two parts of 30.
            for (Part entry : entries) {
                Map<String, String> segments = new LinkedHashMap<>(part.segments());
                entry.segments().forEach(segments::putIfAbsent);
                split.add(new Part(segments, part.percentage().multiply(entry.percentage()).divide(HUNDRED)));
            }
        }
        return split;
    }

    /**
     * 结构的默认值：每个维度取各成本类型（按优先顺序）默认值规则中第一个有值的
     */
    private Map<String, String> getDefaultValues(long[] sourceIds) {
        // The first value found for a dimension wins, since later types skip a key once it is
        // present.
        Map<String, String> defaults = new HashMap<>(16);
        long costStruId = costAdapter.getLong("coststru.id");
        for (int i = 0; i < COST_CFG_TYPES.length; i++) {
            // Default-value rules of the structure for this cost type, handed to the calculation
            // helper below.
            Map<Long, JSONArray> rules = CostCfgHelper.getDimensionEntIdIdRefDefRuleMap(costStruId, (Long) COST_CFG_TYPES[i][1]);
            // The salary-file item's defaults are read from the salary file.
            int source = i == 0 ? 1 : i;
            for (DynamicObject dimension : dimensions) {
                String key = "segment" + dimension.getString("storageset.number");
                // A dimension already filled gets an empty display so no lookup is made; otherwise
                // the default is calculated from this type's source object.
                String display = defaults.containsKey(key) ? "" : CalculateChainDefaultValueHelper.getCalculateChainDefaultValue(sourceIds[source],
                        (String) COST_CFG_TYPES[source][2], dimension.getDynamicObject("costdimension"), rules);
                // The display value is turned into a stored segment value; one that does not
                // resolve is dropped, and a later type may still fill the dimension.
                String value = display.isEmpty() ? null : CostCfgHelper.getSegmentValue(dimension.getDynamicObject("costdimension"), display);
                if (value != null) {
                    defaults.put(key, value);
                }
            }
        }
        return defaults;
    }

    private static QFilter[] idFilter(long id) {
        return new QFilter[] {new QFilter("id", "=", id)};
    }
}
