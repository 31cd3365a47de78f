/*
 * Runs a dialog where the user picks payroll calculation tasks, optional salary files and a
 * generation strategy, checks them, and hands a task-to-file map back to the list that opened it.
 * registerListener hooks the OK button and both F7 pickers; beforeF7Select narrows those lookups,
 * and propertyChanged drops picked tasks that have no cost adapter. On OK, click checks the
 * required fields and rejects tasks whose cost allocation is in status "2". generateCostSetUp then
 * builds the map, stores it serialized in the page cache and asks for confirmation.
 * confirmCallBack reads the map back and closes the view, and beforeClosed passes the return data
 * to the parent view.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * Implements BeforeF7SelectListener so that this same instance receives the F7 events that
 * registerListener registers for both base-data fields.
 */
public final class CostGenerateSchemePlugin extends SWCDataBaseList implements BeforeF7SelectListener {

    /**
     * logger
     */
    private static final Log logger = LogFactory.getLog(CostGenerateSchemePlugin.class);

    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";

    /**
     * 薪资档案
     */
    public static final String KEY_SALARYFILE = "salaryfile";

    /**
     * Multi-select base-data field holding the chosen calculation tasks; the code reads the id of
     * each entry through "fbasedataid_id".
     */
    public static final String KEY_CALTASK = "caltask";

    /**
     * Puts the permission entity and permission item into the show parameter, then caches the
     * parameter so the values set here are kept with it.
     */
    public void initialize() {
        getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pcs_costsetuprst");
        getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        getView().cacheFormShowParameter();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The cast assumes the dialog is always opened from a list view; any other parent view
        // fails here with a ClassCastException.
        ListView listView = (ListView)getView().getParentView();
        String billFormId = listView.getBillFormId();
        // Outside the pcs_costallocation list the task is fixed: the field is hidden and filled
        // from the calTaskId custom parameter instead of being chosen by the user.
        if (!"pcs_costallocation".equals(billFormId)) {
            getView().setVisible(Boolean.FALSE, new String[] {KEY_CALTASK});
            getModel().setValue(KEY_CALTASK, new Object[] {getView().getFormShowParameter().getCustomParam("calTaskId")});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {BTN_OK});
        // 薪资档案
        BasedataEdit salaryfileEdit = (BasedataEdit)this.getView().getControl(KEY_SALARYFILE);
        // Both pickers send their events to beforeF7Select, which branches on the field key.
        salaryfileEdit.addBeforeF7SelectListener(this);
        BasedataEdit calTaskEdit = (BasedataEdit)this.getView().getControl(KEY_CALTASK);
        calTaskEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String clkKey = control.getKey();

        // Checks run in a fixed order: tasks present, then strategy present, then no task still
        // computing; each failure shows a message and stops before generateCostSetUp.
        if (BTN_OK.equals(clkKey)) {
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            MulBasedataDynamicObjectCollection calTaskDys =
                (MulBasedataDynamicObjectCollection)dynamicObject.get(KEY_CALTASK);
            if (calTaskDys == null || calTaskDys.size() == 0) {
                // 请选择“薪资核算任务”
                String message = ResManager.loadKDString("请选择“薪资核算任务”。", "CostGenerateSchemePlugin_6", "swc-pcs-formplugin",
                    new Object[] {});
                this.getView().showTipNotification(message);
                return;
            }

            // 生成策略--生成分摊结构必填校验
            String generateStrategy = dynamicObject.getString("generatestrategy");
            if (generateStrategy == null || generateStrategy.isEmpty()) {
                //请选择“生成策略”。
                String message = ResManager.loadKDString("请选择“生成策略”。", "CostGenerateSchemePlugin_0",
                        "swc-pcs-formplugin", new Object[] {});
                this.getView().showTipNotification(message);
                return;
            }

            // Collects the tasks whose cost allocation is in status "2" so they can all be named
            // in one error instead of stopping at the first one.
            final Set<Long> calTaskIds = new HashSet<Long>(16);
            for (DynamicObject calTaskDy : calTaskDys) {
                long calTaskId = calTaskDy.getLong("fbasedataid_id");
                DynamicObject costAllocationObj = CostAllocationHelper.queryCostAllocationByCalTaskId(calTaskId);
                // The termination flag is set to "false" for every selected task, even when a
                // later check in this method aborts.
                AppCache.get("pcs").put(String.format(Locale.ROOT, "istermination_%s", calTaskId), "false");
                // 成本任务状态为计算中
                if (costAllocationObj != null
                    && "2".equals(costAllocationObj.getString("costtaskstatus"))) {
                    calTaskIds.add(calTaskId);
                }
            }
            if (calTaskIds.size() > 0) {
                // Task names come from one batch lookup and are joined with '、'; for example,
                // tasks named A and B give "A、B".
                Map<Long,DynamicObject> calPayrollTaskMap = CostCommonHelper.getCalPayrollTask(calTaskIds);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject calTaskDy : calPayrollTaskMap.values()) {
                    if (sb.length() >= 1)
                        sb.append('、');
                    sb.append(calTaskDy.getString("name"));
                }
                // 核算任务 {0}：正在计算中，无法生成分摊结构。
                String message = ResManager.loadKDString("核算任务 {0}：正在计算中，无法生成分摊结构。",
                    "CostGenerateSchemePlugin_4", "swc-pcs-formplugin", new Object[] {sb.toString()});
                this.getView().showErrorNotification(message);
                return;
            }

            generateCostSetUp();
        }
    }

    /**
     * Sorts each selected task into one of three failure sets or into the task-to-file map. It
     * reports failures in a fixed order of precedence and, if any files remain, caches the result
     * and asks the user to confirm.
     */
    private void generateCostSetUp() {
        final DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
        String generateStrategy=dynamicObject.getString("generatestrategy");
        MulBasedataDynamicObjectCollection calTaskDys =
            (MulBasedataDynamicObjectCollection)dynamicObject.get(KEY_CALTASK);

        DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getValue(KEY_SALARYFILE);
        // The salary file field is optional; if it is empty, an empty list is passed on to
        // CostSetUpHelper.getFileIdsByTask.
        List<Long> mulSalaryFileList = new ArrayList<Long>(rows.size());
        if (!rows.isEmpty()) {
            for (DynamicObject row : rows) {
                DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                mulSalaryFileList.add(baseDataObj.getLong("id"));
            }
        }

        final Set<Long> calTaskIdSet = new HashSet<Long>(16);
        for (DynamicObject calTaskDy : calTaskDys) {
            long calTaskId = calTaskDy.getLong("fbasedataid_id");
            calTaskIdSet.add(calTaskId);
        }

        //获取计算任务关联的人力成本方案
        Map<Long, Long> calTaskIdAndAdapterIdMap = CostCommonHelper.queryCostAdapterIdByCalTaskIds(calTaskIdSet);
        //获取人力成本方案详细信息
        Collection<Long> adapterIdValues = calTaskIdAndAdapterIdMap.values();
        List<Long> adapterIds = new ArrayList<>(10);
        adapterIds.addAll(adapterIdValues);

        Map<Long, DynamicObject> costAdapterMap = CostCommonHelper.getCostAdapterByAdapterIds(adapterIds);

        // 计算任务->薪资档案
        final Map<Long, List<Long>> calTaskFileRlsMap = new HashMap<Long, List<Long>>(16);
        final Set<Long> noDataCalTaskIds = new HashSet<Long>(16);
        final Set<Long> noItemCalTaskIds = new HashSet<Long>(16);
        final Set<Long> noAuditStruCalTaskIds = new HashSet<Long>(16);
        int fileCount = 0;

        for (DynamicObject calTaskDy : calTaskDys) {

            long calTaskId = calTaskDy.getLong("fbasedataid_id");

            Long costAdapterId = calTaskIdAndAdapterIdMap.get(calTaskId);
            // If no adapter is found, costAdapterDy is null and the structure-status check is
            // skipped; the task still goes on to the salary item check.
            DynamicObject costAdapterDy = costAdapterMap.get(costAdapterId);
            if(costAdapterDy != null){
                //判断人力成本维度组合版本状态
                String costStruStatus = costAdapterDy.getString("coststru.status");
                // An adapter whose cost structure status is anything other than "C" puts the task
                // into noAuditStruCalTaskIds, and none of its files are looked at.
                if(!"C".equals(costStruStatus)){
                    noAuditStruCalTaskIds.add(calTaskId);
                    continue;
                }
            }

            //获取参与成本分摊的工资项目列表
            Map<Long,DynamicObject> salaryItemIdListByCalTaskId = CostAllotHelper.getSalaryItemIdListByCalTaskId(calTaskId);
            if(salaryItemIdListByCalTaskId.isEmpty()){
                noItemCalTaskIds.add(calTaskId);
                continue;
            }

            //获取当前核算任务下的薪资档案
            List<Long> fileIdsByTask = CostSetUpHelper.getFileIdsByTask(calTaskId, mulSalaryFileList);
            // 生成策略为新增时排除已存在的档案
            if("3".equals(generateStrategy)){
                List<Long> existSalaryFileNumber = CostSetUpHelper.getExistSalaryFileNumber(calTaskId, false);
                fileIdsByTask.removeAll(existSalaryFileNumber);
            }
            if (fileIdsByTask.isEmpty()) {
                noDataCalTaskIds.add(calTaskId);
                continue;
            }

            calTaskFileRlsMap.put(calTaskId, fileIdsByTask);
            // Sum of the files across all accepted tasks; it is the count shown in the
            // confirmation prompt.
            fileCount += fileIdsByTask.size();
        }

        // A missing-salary-item error takes precedence over a structure-status error, and each one
        // ends the method. So if both occur, only the salary item error is shown.
        if (noItemCalTaskIds.size() > 0) {
            Map<Long,DynamicObject> calPayrollTaskMap = CostCommonHelper.getCalPayrollTask(noItemCalTaskIds);
            StringBuilder sb = new StringBuilder();
            for (DynamicObject calTaskDy : calPayrollTaskMap.values()) {
                if (sb.length() >= 1)
                    sb.append('、');
                sb.append(calTaskDy.getString("name"));
            }
            // 核算任务 {0}：无法生成分摊结构，因为计算规则中无参与成本分摊的薪酬项目。
            String message = ResManager.loadKDString("核算任务 {0}：无法生成分摊结构，因为计算规则中无参与成本分摊的薪酬项目。",
                "CostGenerateSchemePlugin_7", "swc-pcs-formplugin", new Object[] {sb.toString()});
            this.getView().showErrorNotification(message);
            return;
        }

        if (noAuditStruCalTaskIds.size() > 0) {
            Map<Long, DynamicObject> calPayrollTaskMap = CostCommonHelper.getCalPayrollTask(noAuditStruCalTaskIds);
            StringBuilder sb = new StringBuilder();
            for (DynamicObject calTaskDy : calPayrollTaskMap.values()) {
                // Goes back from each task to its adapter to name the structure. The name is blank
                // when the task has no adapter.
                long calTaskId = calTaskDy.getLong("id");
                Long costAdapterId = calTaskIdAndAdapterIdMap.get(calTaskId);
                DynamicObject costAdapterDy = costAdapterMap.get(costAdapterId);
                String costStruName = costAdapterDy == null ? "" : costAdapterDy.getString("coststru.name");
                String calTaskName = calTaskDy.getString("name");
                // 核算任务“{0}”：人力成本维度组合“{1}”不为“已审核”，无法生成分摊结构。
                String message = ResManager.loadKDString("核算任务“{0}”：人力成本维度组合“{1}”不为“已审核”，无法生成分摊结构。\r\n",
                    "CostGenerateSchemePlugin_9", "swc-pcs-formplugin", new Object[] {calTaskName, costStruName});
                sb.append(message);
            }
            this.getView().showErrorNotification(sb.toString());
            return;
        }

        // Unlike the two checks above, this one does not return: tasks that do have files still go
        // on to the confirmation, with the error shown as well.
        if (noDataCalTaskIds.size() > 0) {
            Map<Long,DynamicObject> calPayrollTaskMap = CostCommonHelper.getCalPayrollTask(noDataCalTaskIds);
            StringBuilder sb = new StringBuilder();
            for (DynamicObject calTaskDy : calPayrollTaskMap.values()) {
                if (sb.length() >= 1)
                    sb.append('、');
                sb.append(calTaskDy.getString("name"));
            }
            // 核算任务 {0}：无法生成分摊结构，因为所选任务下没有符合条件的档案。
            String message = ResManager.loadKDString("核算任务 {0}：无法生成分摊结构，因为所选任务下没有符合条件的档案。",
                "CostGenerateSchemePlugin_8", "swc-pcs-formplugin", new Object[] {sb.toString()});
            this.getView().showErrorNotification(message);
        }

        // Stops here when every task ended up with no files, which leaves only the error above.
        if (calTaskFileRlsMap.size() == 0) {
            return;
        }

        Map<String,Object> returnDataMap = new HashMap<>(16);
        returnDataMap.put("calTaskFileRlsMap", calTaskFileRlsMap);
        returnDataMap.put("generatesStrategy", generateStrategy);

        // Stored as a Base64 string because the page cache keeps strings; confirmCallBack reads it
        // back under the same key once the user answers.
        getPageCache().put("generateCostSetUp", SerializationUtils.serializeToBase64(returnDataMap));

        // 当前操作将处理%d条数据，是否确认？
        String format = ResManager.loadKDString("当前操作将处理%d条数据，是否确认？", "CostAllocationHelper_3", "swc-pcs-business",
            new Object[] {});
        // The %d placeholder becomes fileCount; for example, two tasks with 3 and 5 files give 8.
        this.getView().showConfirm(String.format(Locale.ROOT, format, fileCount), MessageBoxOptions.OKCancel,
            new ConfirmCallBackListener("pcs_generateschemeconfirm"));
    }

    /**
     * Acts only on Yes for the pcs_generateschemeconfirm callback. On Cancel the dialog stays open
     * and the cached entry is replaced the next time the user clicks OK.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            switch (callBackId) {
                case "pcs_generateschemeconfirm": {
                    String returnDataBase64 = getPageCache().get("generateCostSetUp");
                    Map<String,Object> returnData = (Map<String,Object>)SerializationUtils.deSerializeFromBase64(returnDataBase64);
                    // The returned map has the keys calTaskFileRlsMap and generatesStrategy,
                    // spelled exactly as in generateCostSetUp.
                    getView().setReturnData(returnData);
                    this.getView().close();
                    break;
                }
            }
        }
    }

    /**
     * Return data is set only by confirmCallBack, so closing the dialog any other way sends
     * nothing to the parent.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        final Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * Adds a custom filter to each picker's lookup, always ANDed with the user's data-permission
     * rule when that rule is not null.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        final long currUserId = RequestContext.get().getCurrUserId();
        switch (fieldKey) {
            case KEY_SALARYFILE: {
                MulBasedataDynamicObjectCollection calTaskDys =
                    (MulBasedataDynamicObjectCollection)this.getView().getModel().getDataEntity()
                        .get(CostGenerateSchemePlugin.KEY_CALTASK);
                // The salary file picker is limited to the files of the chosen tasks; with no
                // tasks chosen it is cancelled with an error.
                if (calTaskDys != null && calTaskDys.size() != 0) {
                    List<Long> salaryFileList = new ArrayList<>(10);
                    for (DynamicObject calTaskDy : calTaskDys) {
                        long calTaskId = calTaskDy.getLong("fbasedataid_id");
                        // The file ids of all chosen tasks are merged into one list; a file that
                        // belongs to several tasks may appear more than once, which the "in"
                        // filter tolerates.
                        salaryFileList.addAll(CalPersonHelper.getFileIdsByTask(calTaskId));
                    }
                    // Cancels the picker instead of opening it with an empty id filter.
                    if (salaryFileList.isEmpty()) {
                        // 没有可以操作的数据。
                        String message = ResManager.loadKDString("没有可以操作的数据。",
                            "CostGenerateSchemePlugin_1", "swc-pcs-formplugin", new Object[] {});
                        this.getView().showTipNotification(message);
                        event.setCancel(true);
                        return;
                    }
                    QFilter idFilter = new QFilter("id", "in", salaryFileList);
                    QFilter salaryFileFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
                        "1ANC8T4UC434", "pcs_costsetuprst",
                        "salaryfile", "47150e89000000ac");
                    if (salaryFileFilter != null) {
                        idFilter.and(salaryFileFilter);
                    }
                    event.addCustomQFilter(idFilter);
                } else {
                    // 请先选择“核算任务”。
                    String message = ResManager.loadKDString("请先选择“核算任务”。",
                        "CostGenerateSchemePlugin_2", "swc-pcs-formplugin", new Object[] {});
                    this.getView().showErrorNotification(message);
                    event.setCancel(true);
                    return;
                }
                break;
            }
            case KEY_CALTASK: {
                // The task lookup uses the helper's task filter, narrowed by the permission rule
                // for the pcs_costallocation entity.
                QFilter taskFilter = CostAllocationHelper.getTaskFilter(this.getView());
                QFilter calTaskFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
                    "1ANC8T4UC434", "pcs_costallocation",
                    KEY_CALTASK, "47150e89000000ac");
                if (calTaskFilter != null) {
                    taskFilter.and(calTaskFilter);
                }
                event.addCustomQFilter(taskFilter);
                break;
            }
        }
        // Logged for every field key; a key that matches no case leaves the filters unchanged.
        logger.info("CostGenerateSchemePlugin beforeF7Select fieldKey :{} CustomFilters :{}", fieldKey,
            event.getCustomQFilters());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String propName = e.getProperty().getName();
        final ChangeData[] changeSet = e.getChangeSet();
        if (KEY_CALTASK.equals(propName)) {
            // Only the first change row is read, and its new value is the whole task collection
            // after the edit.
            MulBasedataDynamicObjectCollection newCalTaskDys = (MulBasedataDynamicObjectCollection)changeSet[0]
                .getNewValue();
            if (newCalTaskDys == null) {
                return;
            }

            // 移除所属薪资核算组没有人力成本方案的核算任务
            final Set<Long> calTaskIds = new HashSet<Long>(16);
            // Removes entries through the iterator while looping, so the collection can change
            // safely; one adapter query is made per task.
            for (Iterator<DynamicObject> it = newCalTaskDys.iterator(); it.hasNext();) {
                DynamicObject newCalTaskDy = it.next();

                // 核算任务
                long calTaskId = newCalTaskDy.getLong("fbasedataid_id");
                Long costAdapterId = CostCommonHelper.queryCostAdapterIdByCalTaskId(calTaskId);
                if (costAdapterId == null) {
                    calTaskIds.add(calTaskId);
                    it.remove();
                    continue;
                }
            }

            if (calTaskIds.size() > 0) {
                Map<Long,DynamicObject> calPayrollTaskMap = CostCommonHelper.getCalPayrollTask(calTaskIds);
                StringBuilder sb = new StringBuilder();
                for (DynamicObject calTaskDy : calPayrollTaskMap.values()) {
                    if (sb.length() >= 1)
                        sb.append('、');
                    sb.append(calTaskDy.getString("name"));
                }
                // 核算任务 {0}：无法生成分摊结构，因为所属薪资核算组没有对应的人力成本维度方案。
                String message = ResManager.loadKDString("核算任务 {0}：无法生成分摊结构，因为所属薪资核算组没有对应的人力成本维度方案。",
                    "CostGenerateSchemePlugin_5", "swc-pcs-formplugin", new Object[] {sb.toString()});
                this.getView().showErrorNotification(message);

                // The trimmed collection is written back inside beginInit/endInit, so the write is
                // not treated as a new user change and does not call this handler again.
                IDataModel model = getModel();
                model.beginInit();
                this.getView().getModel().setValue(KEY_CALTASK, newCalTaskDys);
                // Refreshes the field on screen because the value was set while the model was in
                // init mode.
                this.getView().updateView(KEY_CALTASK);
                model.endInit();
                return;
            }
        }
    }

}
