/*
 * Checks and generates the cost allotment details of payroll calculation tasks. A task qualifies
 * when its payroll group has a cost adaption, its cost set-up results are generated and not being
 * generated, no detail generation of it is running and its calculation rules share salary items
 * among costs; a cost setting of the adaption changed after the set-up results were generated is
 * reported (code "1") so the user may regenerate them first. The calculation records that qualify
 * are the audited ones whose allotment is not generated yet.
 *
 * Generation takes, for each record, every cost-sharing salary item of its calculation results and
 * splits the amount by the record's set-up result for that item: each result row's dimension values
 * give a detail (pcs_allotdetail) of the record, whose entry has a row per cost item with the
 * amount times the row's percentage, in the record's currency and its precision, and the same
 * amount in the adaption's currency: converted, where the currencies differ, at the exchange rate
 * (the platform's table bd_exrate: fromcurrency, tocurrency, date, rate; the latest rate on or
 * before the task's pay date, the detail's exchange-rate date). A detail shows its dimension values
 * as text, in the structure's order joined by "." (an empty one as " "). A record's earlier
 * details that are not billed yet are replaced, and the record is marked as generated. Each task
 * gets its allotment task (pcs_allottask) and a generation record (pcs_costrecord, recordtype 1);
 * the progress is kept in the app cache per task, read by the progress dialog and the float-ball
 * task, while the details are generated in the background.
 */
package kd.swc.pcs.business.costallot.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

/**
 * 成本分摊明细生成帮助类
 */
public class AllotDetailHelper {

    /**
     * 成本分摊明细生成进度的缓存键
     */
    public static final String PROGRESS_KEY = "cache_costallotdetail_key_%s";

    /**
     * Resource project under which every message of this class is loaded.
     */
    private static final String PROJECT = "swc-pcs-business";

    /**
     * 核算记录已审核
     */
    private static final String CAL_STATUS_AUDITED = "4";

    /**
     * 分摊状态已生成
     */
    private static final String ALLOT_STATUS_GENERATED = "1";

    /**
     * Divisor that turns a stored percentage into a fraction; a percentage of 30 means 30/100 of
     * the amount.
     */
    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * 逐个核算任务校验能否生成成本分摊明细，成本分摊结构生成后成本设置有变更的任务结果码为"1"
     */
    public void validateCostAllotDetails(CostAllotValidateBatchResult batchResult) {
        // Loaded once for all tasks. A task whose payroll group has no adaption has no entry,
        // which the first check below reads as null.
        Map<Long, Long> costAdapterIds = CostCommonHelper.queryCostAdapterIdByCalTaskIds(batchResult.getTaskMap().keySet());
        for (Long calTaskId : batchResult.getTaskMap().keySet()) {
            CostAllotValidateResult result = batchResult.resultOf(calTaskId);
            DynamicObject costAllocation = CostAllocationHelper.queryCostAllocationByCalTaskId(calTaskId);
            // Progress of an earlier generation of this task, read from the shared "pcs" app
            // cache. dealCostAllotDeatail and generate write status 1 while running and 2 when
            // done.
            CostAllocationProgressInfo progress = AppCache.get("pcs").get(String.format(Locale.ROOT, PROGRESS_KEY, calTaskId), CostAllocationProgressInfo.class);
            String message = null;
            // Checks run in this order and the first one that fails sets the message, so a task
            // gets at most one reason. Later checks rely on earlier ones; for example,
            // costAllocation is non-null from the third check on.
            if (costAdapterIds.get(calTaskId) == null) {
                message = ResManager.loadKDString("无法生成分摊明细，因为所属薪资核算组没有对应的人力成本维度方案。", "AllotDetailHelper_0", PROJECT);
            } else if (costAllocation == null) {
                message = ResManager.loadKDString("未生成分摊结构，不能生成分摊明细。", "AllotDetailHelper_1", PROJECT);
            } else if ("2".equals(costAllocation.getString("costtaskstatus"))) {
                message = ResManager.loadKDString("正在生成分摊结构，不能生成分摊明细。", "AllotDetailHelper_2", PROJECT);
            } else if (progress != null && progress.getStatus() == 1) {
                message = ResManager.loadKDString("正在生成分摊明细，请稍后再试。", "AllotDetailHelper_3", PROJECT);
            } else if (CostAllotHelper.getSalaryItemIdListByCalTaskId(calTaskId).isEmpty()) {
                message = ResManager.loadKDString("无法生成分摊明细，因为计算规则中无参与成本分摊的薪酬项目。", "AllotDetailHelper_4", PROJECT);
            }
            // flag true marks the task as failed; a passing task has flag false and a null
            // message.
            result.setFlag(message != null);
            result.setMessage(message);
            // Reached only when every check passed, so costAllocation is non-null here. Code "1"
            // is a warning that leaves flag false.
            if (message == null && isCostCfgChanged(costAdapterIds.get(calTaskId), costAllocation.getDate("modifytime"))) {
                result.setCode("1");
            }
        }
    }

    /**
     * 方案的成本设置在该时间后有修改
     */
    private static boolean isCostCfgChanged(Long costAdapterId, Date since) {
        // Set-up results without a modify time count as unchanged.
        if (since == null) {
            return false;
        }
        // The strict ">" means a setting saved at the same instant as the set-up results does not
        // count as a change.
        QFilter[] filters = {new QFilter("costadapter.id", "=", costAdapterId), new QFilter("modifytime", ">", since)};
        // Stops at the first form that has such a row; an empty COST_CFG_FORMS gives false.
        return CostSetUpHelper.COST_CFG_FORMS.stream().anyMatch(form -> new SWCDataServiceHelper(form).queryOne("id", filters) != null);
    }

    /**
     * 核算任务下有未审核的核算记录时不能生成成本分摊明细（批量和单个任务校验相同）
     */
    public static void validateCalPersonStatus(Long calTaskId, CostAllotValidateResult result, boolean batch) {
        // One record of the task whose calstatus is not "4" is enough to fail. The batch flag does
        // not change the outcome.
        DynamicObject unaudited = new SWCDataServiceHelper("hsas_calperson").queryOne("id",
                new QFilter[] {new QFilter("caltask.id", "=", calTaskId), new QFilter("calstatus", "!=", CAL_STATUS_AUDITED)});
        // When every record is audited, the result is left as it was, so a message set on it
        // earlier stays.
        if (unaudited != null) {
            result.setFlag(true);
            result.setMessage(ResManager.loadKDString("存在未审核的核算记录，不能生成分摊明细。", "AllotDetailHelper_5", PROJECT));
        }
    }

    /**
     * 核算任务下已审核且分摊状态不为已生成的核算记录（id、salaryfile.id、caltask.id），有薪资档案时限于这些档案；
     * 跳过已有明细的档案（策略3）由调用方处理
     */
    public static DynamicObjectCollection queryCalPersonIdsByCalTaskId(Collection<Long> calTaskIds, List<Long> salaryFileIds, String strategy) {
        // Leaving out allotstatus "1" drops records that generateDetails has already marked, so a
        // record is generated only once unless its status is reset.
        QFilter filter = new QFilter("caltask.id", "in", calTaskIds).and("calstatus", "=", CAL_STATUS_AUDITED)
                .and("allotstatus", "!=", ALLOT_STATUS_GENERATED);
        // A null list means every salary file of the tasks.
        if (salaryFileIds != null) {
            filter.and("salaryfile.id", "in", salaryFileIds);
        }
        return new SWCDataServiceHelper("hsas_calperson").queryOriginalCollection("id,salaryfile.id,caltask.id", new QFilter[] {filter});
    }

    /**
     * 核算任务下已有成本分摊明细的薪资档案id
     */
    public static Collection<Long> getExistSalaryFileNumber(Long calTaskId) {
        // Files with at least one detail row under this task; strategy "3" skips their records.
        return CostCommonHelper.querySalaryFileIdsByCalTaskId("pcs_allotdetail", calTaskId);
    }

    /**
     * 为页面缓存中的核算任务（caltaskids）生成成本分摊明细：策略1全部、2只为所选薪资档案（salaryFile，如"[1, 2]"）、
     * 3跳过已有明细的薪资档案；打开进度弹窗，后台生成
     */
    public void dealCostAllotDeatail(IFormView view, String callbackPluginClassName, String strategy, String salaryFile) {
        // The caller stores the task ids in the page cache as a JSON array. The LinkedHashSet
        // drops duplicates and keeps their order, which fixes the order of generation and of
        // recordIds.
        Set<Long> calTaskIds = new LinkedHashSet<>(JSON.parseArray(view.getPageCache().get("caltaskids"), Long.class));
        // salaryFile is parsed only for strategy "2". Other strategies pass null, which takes
        // every file.
        List<Long> salaryFileIds = "2".equals(strategy) ? JSON.parseArray(salaryFile, Long.class) : null;
        Map<Long, DynamicObject> calTasks = CostCommonHelper.getCalPayrollTask(calTaskIds);
        Map<Long, Long> costAdapterIds = CostCommonHelper.queryCostAdapterIdByCalTaskIds(calTaskIds);
        Map<Long, List<Long>> calPersonIds = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> costRecords = new LinkedHashMap<>(16);
        List<Long> allotTaskIds = new ArrayList<>(calTaskIds.size());
        for (Long calTaskId : calTaskIds) {
            // Only strategy "3" looks up files that already have details. For the others the empty
            // list lets the filter keep every record.
            Collection<Long> existFileIds = "3".equals(strategy) ? getExistSalaryFileNumber(calTaskId) : List.of();
            List<Long> ids = queryCalPersonIdsByCalTaskId(List.of(calTaskId), salaryFileIds, strategy).stream()
                    .filter(calPerson -> !existFileIds.contains(calPerson.getLong("salaryfile.id"))).map(calPerson -> calPerson.getLong("id")).collect(Collectors.toList());
            calPersonIds.put(calTaskId, ids);
            // Loads id, currency and coststru, the adaption fields that the allot task, the cost
            // record and later generation read.
            DynamicObject costAdapter = new SWCDataServiceHelper("lcs_costadaption").queryOne("id,currency,coststru",
                    new QFilter[] {new QFilter("id", "=", costAdapterIds.get(calTaskId))});
            // The allot tasks are saved before the background run starts, so their ids can go to
            // the float-ball task opened below.
            allotTaskIds.add(saveAllotTask(calTasks.get(calTaskId), costAdapter).getLong("id"));
            costRecords.put(calTaskId, CostCommonHelper.saveCostRecord("1", calTasks.get(calTaskId), costAdapter, ids.size()));
            // Progress is seeded as total records, 0 done, status 1 before the dialog opens. The
            // dialog and a validation made meanwhile then see a running generation.
            AppCache.get("pcs").put(String.format(Locale.ROOT, PROGRESS_KEY, calTaskId), new CostAllocationProgressInfo(ids.size(), 0, 1));
        }
        List<Long> recordIds = costRecords.values().stream().map(costRecord -> costRecord.getLong("id")).collect(Collectors.toList());
        // The first record id goes to views that show one record, and the full list to those that
        // show all of them.
        Map<String, Object> viewRecord = Map.of("costallotdetailrecordid", recordIds.get(0), "costallotdetailrecordids", recordIds);
        CostProgressCommonHelper.openGenerateProgress(view, callbackPluginClassName, "pcs_costallotdetailprog", PROGRESS_KEY, calTaskIds, viewRecord,
                Map.of("costAllotDetailId", allotTaskIds), "kd.swc.pcs.formplugin.web.costallot.CostAllotDetailFloatBallTask");
        // One background job generates every task in turn, in calTaskIds order, and each task
        // reports under its own progress key.
        ThreadPools.executeOnce("COST_ALLOT_DETAIL_GENERATE_POOL", () -> calPersonIds.forEach((calTaskId, ids) ->
                generate(calTasks.get(calTaskId), ids, costRecords.get(calTaskId))));
    }

    /**
     * 核算任务的成本分摊任务，没有时新建；记下方案和修改时间
     */
    private static DynamicObject saveAllotTask(DynamicObject calTask, DynamicObject costAdapter) {
        // Looking up by calculation task keeps one allot task per calculation task. A rerun reuses
        // it, and only a new one gets caltask, hrorg and createtime.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allottask");
        DynamicObject allotTask = helper.queryOne("id", new QFilter[] {new QFilter("caltask.id", "=", calTask.getLong("id"))});
        if (allotTask == null) {
            allotTask = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_allottask"));
            allotTask.set("caltask", calTask);
            allotTask.set("hrorg", calTask.get("org"));
            allotTask.set("createtime", new Date());
        }
        // The adaption and modify time are overwritten on every generation, so they show the
        // latest run.
        allotTask.set("costadapter", costAdapter);
        allotTask.set("modifytime", new Date());
        helper.save(new DynamicObject[] {allotTask});
        return allotTask;
    }

    /**
     * 逐个核算记录生成，每条后更新进度；完成后生成记录记下完成数
     */
    private static void generate(DynamicObject calTask, List<Long> calPersonIds, DynamicObject costRecord) {
        // Built from the same format as the key validation reads, so a running generation blocks a
        // second one for this task.
        String progressKey = String.format(Locale.ROOT, PROGRESS_KEY, calTask.getLong("id"));
        // Loaded once per task and shared by every record, so a mapping changed during the run is
        // not seen.
        Map<Long, DynamicObject> costItems = CostAllotHelper.getSalaryItemIdListByCalTaskId(calTask.getLong("id"));
        int finish = 0;
        for (Long calPersonId : calPersonIds) {
            // The adaption comes from the cost record built in dealCostAllotDeatail.
            generateDetails(calTask, costRecord.getDynamicObject("costadapter"), calPersonId, costItems);
            // Published after each record; for example, 3 records show 1/3, 2/3 and 3/3, all with
            // status 1.
            AppCache.get("pcs").put(progressKey, new CostAllocationProgressInfo(calPersonIds.size(), ++finish, 1));
        }
        // success counts the records processed, which equals the list size once the loop
        // completes.
        costRecord.set("success", finish);
        new SWCDataServiceHelper("pcs_costrecord").save(new DynamicObject[] {costRecord});
        // Status 2 tells the dialog and validation that this task's generation is over.
        AppCache.get("pcs").put(progressKey, new CostAllocationProgressInfo(calPersonIds.size(), finish, 2));
    }

    /**
     * 一条核算记录的成本分摊明细：按成本分摊结构各行的维度值分明细，成本项目金额为薪酬项目金额乘比例
     */
    private static void generateDetails(DynamicObject calTask, DynamicObject costAdapter, Long calPersonId, Map<Long, DynamicObject> costItems) {
        DynamicObject calPerson = new SWCDataServiceHelper("hsas_calperson").queryOne("id,salaryfile,currency,caltableentry,allotstatus",
                new QFilter[] {new QFilter("id", "=", calPersonId)});
        // Scopes queries to this task and the record's salary file; used both to delete old
        // details and to find set-up results.
        QFilter taskFileFilter = new QFilter("caltask.id", "=", calTask.getLong("id")).and("salaryfile.id", "=", calPerson.getLong("salaryfile.id"));
        SWCDataServiceHelper detailHelper = new SWCDataServiceHelper("pcs_allotdetail");
        // Only details without a bill (allotbill id 0) are deleted, so billed details of the file
        // stay and are never regenerated.
        detailHelper.deleteByFilter(new QFilter[] {taskFileFilter, new QFilter("allotbill.id", "=", 0L)});
        DynamicObject currency = calPerson.getDynamicObject("currency");
        // A record without a currency falls back to 2 decimals; the adaption's currency below does
        // the same.
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        DynamicObject assuCurrency = costAdapter.getDynamicObject("currency");
        int assuPrecision = assuCurrency == null ? 2 : assuCurrency.getInt("amtprecision");
        // Rate from the record's currency to the adaption's, at the task's pay date. It is 1 when
        // the currencies match and null when no rate exists.
        BigDecimal rate = getExchangeRate(calPerson.getLong("currency.id"), costAdapter.getLong("currency.id"), calTask.getDate("paydate"));
        List<DynamicObject> dimensions = CostCommonHelper.getCostStruDimById(costAdapter.getLong("coststru.id"));
        // Keyed by the joined dimension values, so set-up rows with the same values across
        // different salary items share one detail. Insertion order decides the save order.
        Map<String, DynamicObject> details = new LinkedHashMap<>(16);
        for (DynamicObject item : calPerson.getDynamicObjectCollection("caltableentry")) {
            DynamicObject costItem = costItems.get(item.getLong("salaryitem.id"));
            DynamicObject costSetUp = new SWCDataServiceHelper("pcs_costsetuprst").queryOne("entryentity",
                    new QFilter[] {taskFileFilter, new QFilter("salaryitem.id", "=", item.getLong("salaryitem.id"))});
            // A salary item with no cost item, or with no set-up result for this file, adds
            // nothing.
            if (costItem == null || costSetUp == null) {
                continue;
            }
            for (DynamicObject part : costSetUp.getDynamicObjectCollection("entryentity")) {
                DynamicObject setUpConst = part.getDynamicObject("aotucostsetupconst");
                // The key takes, for each dimension in structure order, the set-up value's segment
                // field named by the dimension's storage set number, joined with "|".
                String segments = dimensions.stream().map(dimension -> setUpConst.getString("segment" + dimension.getString("storageset.number")))
                        .collect(Collectors.joining("|"));
                // The detail header is built only the first time a key appears.
                DynamicObject detail = details.computeIfAbsent(segments, key -> newDetail(calTask, costAdapter, calPerson, setUpConst, dimensions));
                // One row per cost item, so two salary items mapped to the same cost item add into
                // one row.
                DynamicObject row = detail.getDynamicObjectCollection("pcs_allotdetailentry").stream()
                        .filter(entry -> entry.getLong("costitem.id") == costItem.getLong("id")).findFirst().orElse(null);
                if (row == null) {
                    row = detail.getDynamicObjectCollection("pcs_allotdetailentry").addNew();
                    row.set("costitem", costItem);
                    row.set("calamount", BigDecimal.ZERO);
                    row.set("calcurrency", currency);
                    row.set("assucurrency", assuCurrency);
                }
                // Each part is rounded to the record's precision before it is summed. For example,
                // 1000 at 30 percent with precision 2 gives 300.00.
                BigDecimal amount = item.getBigDecimal("calamount").multiply(part.getBigDecimal("percentage")).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                row.set("calamount", row.getBigDecimal("calamount").add(amount));
                // Recomputed from the row's running total each time, so the last part leaves the
                // converted total. For example, 300.00 at rate 0.5 with 2 decimals gives 150.00,
                // and no rate leaves it null.
                row.set("assuamount", rate == null ? null : row.getBigDecimal("calamount").multiply(rate).setScale(assuPrecision, RoundingMode.HALF_UP));
            }
        }
        // Details are saved before the record is marked, so a record is flagged generated only
        // after its details are stored.
        detailHelper.save(details.values().toArray(new DynamicObject[0]));
        calPerson.set("allotstatus", ALLOT_STATUS_GENERATED);
        new SWCDataServiceHelper("hsas_calperson").save(new DynamicObject[] {calPerson});
    }

    /**
     * 币别间某日的汇率（汇率表中该日及之前最近的一条）：币别相同时为1，没有汇率时为null
     */
    private static BigDecimal getExchangeRate(long fromCurrencyId, long toCurrencyId, Date date) {
        // Matching currencies return 1 without reading the rate table.
        if (fromCurrencyId == toCurrencyId) {
            return BigDecimal.ONE;
        }
        // Keeps rates dated on or before the pay date, and the latest of them wins. With rates on
        // days 1 and 15 and a pay date of day 20, day 15's rate is used.
        QFilter filter = new QFilter("fromcurrency.id", "=", fromCurrencyId).and("tocurrency.id", "=", toCurrencyId).and("date", "<=", date);
        return Arrays.stream(new SWCDataServiceHelper("bd_exrate").query("date,rate", new QFilter[] {filter}))
                .max(Comparator.comparing(exRate -> exRate.getDate("date"))).map(exRate -> exRate.getBigDecimal("rate")).orElse(null);
    }

    /**
     * Builds an unsaved detail header from the task, file, adaption and set-up value; the caller
     * adds its entry rows.
     */
    private static DynamicObject newDetail(DynamicObject calTask, DynamicObject costAdapter, DynamicObject calPerson, DynamicObject setUpConst,
            List<DynamicObject> dimensions) {
        DynamicObject detail = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_allotdetail"));
        detail.set("caltask", calTask);
        detail.set("salaryfile", calPerson.get("salaryfile"));
        detail.set("org", calTask.get("org"));
        detail.set("costadapter", costAdapter);
        detail.set("coststru", costAdapter.get("coststru"));
        detail.set("costsetupconst", setUpConst);
        detail.set("costsetupconstval", CostSetUpHelper.getCostSetUpConstDisplayVal(setUpConst, dimensions));
        // The exchange-rate date is the pay date, the same date getExchangeRate was given.
        detail.set("exratedate", calTask.get("paydate"));
        // The salary period and pay date are copied from the task; bill building filters on these
        // fields and groups by them.
        for (String date : List.of("startdate", "enddate", "paydate")) {
            detail.set(date, calTask.get(date));
        }
        detail.set("isadjustment", Boolean.TRUE);
        return detail;
    }
}
