/*
 * Serves the cost allocation structures (pcs_costallocation) and their generation: the tasks the
 * user may pick, the generate-scheme dialog, and the generation itself. Generation marks each
 * task's structure as computing, writes a generation record (pcs_costrecord, recordtype 0), opens
 * the progress dialog and the float-ball task, and generates the set-up results in the background,
 * file by file, keeping the progress of each task in the app cache.
 */
package kd.swc.pcs.business.costcfg;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.threads.ThreadPools;
import kd.swc.hsbp.business.costallocation.entity.CostAllocationProgressInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.pcs.business.costcfg.service.CostSetUpGenerateService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostProgressCommonHelper;

/**
 * 成本分摊结构帮助类
 */
public class CostAllocationHelper {

    /**
     * 成本分摊结构生成进度的缓存键
     */
    public static final String PROGRESS_KEY = "cache_costallocation_key_%s";

    /**
     * App id handed to getCheckRightAppId to resolve the app whose rights are checked.
     */
    private static final String APP_ID = "1ANC8T4UC434";

    /**
     * 可选的核算任务：部分组织有权限时限于这些组织的任务
     */
    public static QFilter getTaskFilter(IFormView view) {
        // Permissions are checked against the app id that the view resolves to, starting from
        // APP_ID.
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(view, APP_ID);
        HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, "pcs_costallocation", "47150e89000000ac");
        // Only a non-null result without all-org rights narrows the tasks to the permitted orgs; a
        // null result is treated like full rights.
        if (permOrgResult != null && !permOrgResult.hasAllOrgPerm()) {
            return new QFilter("org.id", "in", permOrgResult.getHasPermOrgs());
        }
        // The 1 = 1 filter matches every row, so the caller can always add the returned filter.
        return new QFilter("1", "=", 1);
    }

    /**
     * 成本分摊结构（含核算任务和组织）
     */
    public static DynamicObject getCalTaskId(Long costAllocationPkId) {
        // Loads only the task and HR org fields; the result is null when no structure has that id.
        return new SWCDataServiceHelper("pcs_costallocation").queryOne("caltask,hrorg", new QFilter[] {new QFilter("id", "=", costAllocationPkId)});
    }

    /**
     * 核算任务的成本分摊结构，没有时为null
     */
    public static DynamicObject queryCostAllocationByCalTaskId(long calTaskId) {
        // Looks the structure up by task id, the key preGenerateSetUp uses to find or create each
        // task's structure.
        return new SWCDataServiceHelper("pcs_costallocation").queryOne("id,costtaskstatus,modifytime", new QFilter[] {new QFilter("caltask.id", "=", calTaskId)});
    }

    /**
     * 人力成本结构（含维度分录），没有时为null
     */
    public static DynamicObject queryCostStruObjById(Long costStruId) {
        return new SWCDataServiceHelper("lcs_coststru").queryOne("id,dimensionentry", new QFilter[] {new QFilter("id", "=", costStruId)});
    }

    /**
     * 打开生成方案弹窗，带上父页面的核算任务
     */
    public static void openCostGenerateScheme(IFormView parentView, String callbackPluginClassName) {
        // The scheme form id is fixed here; CostCommonHelper opens the form and calls back to the
        // given plugin class.
        CostCommonHelper.openGenerateScheme(parentView, callbackPluginClassName, "pcs_costgeneratescheme");
    }

    /**
     * 生成方案返回的核算任务 -> 薪资档案放入页面缓存
     */
    public static void setCostInfoToCache(ClosedCallBackEvent event, IFormView view) {
        // The return data is expected to be a map holding calTaskFileRlsMap.
        Map<?, ?> returnData = (Map<?, ?>) event.getReturnData();
        // Stored as JSON so that preGenerateSetUp can parse it back as task id to file ids.
        view.getPageCache().put("calTaskFileRlsMap", JSON.toJSONString(returnData.get("calTaskFileRlsMap")));
    }

    /**
     * 按页面缓存的核算任务 -> 薪资档案、核算任务 -> 人力成本维度方案生成成本分摊结构
     */
    public static void preGenerateSetUp(IFormView view, String callbackPluginClassName) {
        // Both maps come from the page cache: the files from setCostInfoToCache and the adaptions
        // from calTaskCostAdapterIdRlsMap, and both must be there before this call, or the loop or
        // the background run hits null.
        Map<Long, List<Long>> calTaskFileMap = JSON.parseObject(view.getPageCache().get("calTaskFileRlsMap"), new TypeReference<Map<Long, List<Long>>>() {
        });
        Map<Long, Long> calTaskAdapterMap = JSON.parseObject(view.getPageCache().get("calTaskCostAdapterIdRlsMap"), new TypeReference<Map<Long, Long>>() {
        });
        // All the tasks are loaded in one batch.
        Map<Long, DynamicObject> calTasks = CostCommonHelper.getCalPayrollTask(calTaskFileMap.keySet());
        Map<Long, DynamicObject> costAllocations = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> costRecords = new LinkedHashMap<>(16);
        SWCDataServiceHelper allocationHelper = new SWCDataServiceHelper("pcs_costallocation");
        // Every task is prepared in turn, in the map's order, before anything runs in the
        // background.
        for (Map.Entry<Long, List<Long>> entry : calTaskFileMap.entrySet()) {
            DynamicObject calTask = calTasks.get(entry.getKey());
            DynamicObject costAdapter = new SWCDataServiceHelper("lcs_costadaption").queryOne("id",
                    new QFilter[] {new QFilter("id", "=", calTaskAdapterMap.get(entry.getKey()))});
            DynamicObject costAllocation = queryCostAllocationByCalTaskId(entry.getKey());
            // A task with no structure yet gets a new one with its task and creation time; an
            // existing structure is updated in place instead.
            if (costAllocation == null) {
                costAllocation = new DynamicObject(EntityMetadataCache.getDataEntityType("pcs_costallocation"));
                costAllocation.set("caltask", calTask);
                costAllocation.set("createtime", new Date());
            }
            costAllocation.set("costadapter", costAdapter);
            costAllocation.set("hrorg", calTask.get("org"));
            // Status 2 is saved now, before the background run; generate sets status 1 once all
            // the files are done.
            costAllocation.set("costtaskstatus", "2");
            costAllocation.set("modifytime", new Date());
            allocationHelper.save(new DynamicObject[] {costAllocation});
            costAllocations.put(entry.getKey(), costAllocation);
            // Writes one generation record per task, of type 0, with the task's file count passed
            // as its size.
            costRecords.put(entry.getKey(), CostCommonHelper.saveCostRecord("0", calTask, costAdapter, entry.getValue().size()));
            // Seeds the progress entry as 0 of N files in state 1, so the dialog can read it
            // before the first file finishes; for example, 40 files gives (40, 0, 1).
            AppCache.get("pcs").put(String.format(Locale.ROOT, PROGRESS_KEY, entry.getKey()), new CostAllocationProgressInfo(entry.getValue().size(), 0, 1));
        }
        // The record ids are joined with commas in task order, for example 11,12 for two tasks.
        List<String> recordIds = new ArrayList<>(costRecords.size());
        costRecords.values().forEach(costRecord -> recordIds.add(costRecord.getString("id")));
        String joinedRecordIds = String.join(",", recordIds);
        // The same joined ids go under both parameter names; only the first structure's id is
        // passed, even when there are several tasks.
        CostProgressCommonHelper.openGenerateProgress(view, callbackPluginClassName, "pcs_costallocationprog", PROGRESS_KEY, calTaskFileMap.keySet(),
                Map.of("costallocationrecordids", joinedRecordIds, "costallocationrecordid", joinedRecordIds),
                Map.of("costallocationid", costAllocations.values().iterator().next().getString("id")),
                "kd.swc.pcs.formplugin.web.costallocation.CostAllocationFloatBallTask");
        // One background job runs every task in turn, so this call returns while the files are
        // still being generated.
        ThreadPools.executeOnce("COST_SETUP_GENERATE_POOL", () -> calTaskFileMap.forEach((calTaskId, fileIds) ->
                generate(calTaskId, calTaskAdapterMap.get(calTaskId), fileIds, costAllocations.get(calTaskId), costRecords.get(calTaskId))));
    }

    /**
     * 逐个薪资档案生成，每个档案后更新进度；完成后成本分摊结构为已生成，生成记录记下完成数
     */
    private static void generate(Long calTaskId, Long costAdapterId, List<Long> fileIds, DynamicObject costAllocation, DynamicObject costRecord) {
        // One service per task, bound to its task and adaption and reused for all of its files.
        CostSetUpGenerateService service = new CostSetUpGenerateService(calTaskId, costAdapterId);
        String progressKey = String.format(Locale.ROOT, PROGRESS_KEY, calTaskId);
        int finish = 0;
        // Files run in the given order; an exception from service.generate ends this task and
        // every later task in the job, leaving status 2 and the progress as last written.
        for (Long fileId : fileIds) {
            service.generate(fileId);
            // Progress is rewritten after every file; for example, after the 3rd of 40 files it
            // holds (40, 3, 1).
            AppCache.get("pcs").put(progressKey, new CostAllocationProgressInfo(fileIds.size(), ++finish, 1));
        }
        // The structure object saved during preparation is updated and saved again with status 1
        // and a new modify time.
        costAllocation.set("costtaskstatus", "1");
        costAllocation.set("modifytime", new Date());
        new SWCDataServiceHelper("pcs_costallocation").save(new DynamicObject[] {costAllocation});
        // finish equals the file count here, because every file ran without throwing.
        costRecord.set("success", finish);
        new SWCDataServiceHelper("pcs_costrecord").save(new DynamicObject[] {costRecord});
        // State 2 is written only after both saves, so the dialog sees it only once the structure
        // and the record are stored.
        AppCache.get("pcs").put(progressKey, new CostAllocationProgressInfo(fileIds.size(), finish, 2));
    }
}
