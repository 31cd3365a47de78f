/*
 * Runs a dialog that collects payroll calculation tasks, a generation strategy and optional salary
 * files, checks them, and returns task and calculation-record data to the opening view so that
 * cost allocation details can be generated. It works in one of two modes, chosen by
 * isCostAllotTaskView. When opened from the pcs_allottask list, it takes several tasks from the
 * caltasks field. Otherwise it works on the single task passed in the calTaskId custom parameter.
 * Pressing btnok runs local checks, then a batch validation, then dealBatchResult, which reports
 * failures, opens a dialog for tasks whose setup changed, or calls transferDataView.
 * transferDataView caches its result in the page cache and asks for confirmation; confirmCallBack
 * or closedCallBack then return data to the parent and close the view.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateBatchResult;
import kd.swc.pcs.business.costallot.vo.CostAllotValidateResult;

public final class CostAllotGenerateSchemePlugin extends SWCDataBaseList implements BeforeF7SelectListener {

    private static final Log logger = kd.bos.logging.LogFactory.getLog(CostAllotGenerateSchemePlugin.class);
    private static final String BTN_OK = "btnok";
    public static final String KEY_CALTASK = "caltask";
    /**
     * Key of the multi-select task field. It is shown and required only in the allocation-task
     * mode, and its base data property type is reused elsewhere to load task objects by id.
     */
    public static final String KEY_CALTASKS = "caltasks";
    /**历史已分摊成本的核算任务类型*/
    private final static String TASK_TYPE_HIS = "2";

    @Override
    public void initialize() {
        // These custom parameters are written on every initialize and then cached, so that the
        // permission checks later in this view see the same entity number and permission item as
        // the F7 queries in beforeF7Select.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "pcs_allotdetail");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().cacheFormShowParameter();
    }

    @Override
    public void beforeBindData(EventObject e) {
        // In allocation-task mode, the multi-task field is shown and required, and the strategy
        // field is hidden. In single-task mode it is the other way round.
        boolean allotTaskMode = this.isCostAllotTaskView();
        getView().setVisible(allotTaskMode, KEY_CALTASKS);
        getView().setEnable(allotTaskMode, KEY_CALTASKS);
        getView().setVisible(!allotTaskMode, "generatestrategy", "salaryfile");
        getView().setEnable(!allotTaskMode, "generatestrategy");
        FieldEdit calTasksEdit = getView().getControl(KEY_CALTASKS);
        calTasksEdit.setMustInput(allotTaskMode);
        FieldEdit strategyEdit = getView().getControl("generatestrategy");
        strategyEdit.setMustInput(!allotTaskMode);
        // Runs last, so the final visibility of salaryfile depends only on the current strategy
        // value and overrides the hide applied above.
        this.setSalaryFileKeyStatus();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The strategy field gets a click listener as well as the button, but click only acts on
        // btnok.
        addClickListeners(BTN_OK, "generatestrategy");
        BasedataEdit salaryfileEdit = (BasedataEdit) this.getView().getControl("salaryfile");
        salaryfileEdit.addBeforeF7SelectListener(this);
        BasedataEdit calTaskEdit = (BasedataEdit) this.getView().getControl(KEY_CALTASKS);
        calTaskEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        IDataEntityProperty property = args.getProperty();
        String key = property.getName();
        // Only a strategy change needs a response here: it re-evaluates whether salary files can
        // be picked and whether they are required.
        switch (key) {
            case "generatestrategy":
                this.setSalaryFileKeyStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Return data is set by closedCallBack before it closes the view; forwarding it here lets
        // that data reach the parent on close.
        Object returnData = getView().getReturnData();
        if (returnData != null) {
            getView().returnDataToParent(returnData);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
        final long currUserId = RequestContext.get().getCurrUserId();
        String fieldKey = event.getProperty().getName();
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
        switch (fieldKey) {
            case "salaryfile": {
                // The task id comes from the custom parameter, not from the caltasks field. A
                // value of zero means no task was chosen, so the lookup is cancelled with an
                // error.
                long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
                if (calTaskId == 0) {
                    String message = ResManager.loadKDString("请先选择“薪资核算任务”。", "CostAllotGenerateSchemePlugin_1", "swc-pcs-formplugin");
                    this.getView().showErrorNotification(message);
                    event.setCancel(true);
                    return;
                }
                // 根据核算任务id查询核算任务对应的薪资档案
                List<Long> salaryFileList = CostAllotDetailHelper.getFileIdsByTask(calTaskId);
                if (salaryFileList.isEmpty()) {
                    String message = ResManager.loadKDString("当前核算任务下没有符合生成分摊明细的薪资档案。", "CostAllotGenerateSchemePlugin_2", "swc-pcs-formplugin");
                    this.getView().showTipNotification(message);
                    event.setCancel(true);
                    return;
                }
                // The number of candidate files is kept in the page cache under salaryFileCount.
                // The F7 list is then limited to exactly the file ids returned for the task.
                this.getView().getPageCache().put("salaryFileCount", String.valueOf(salaryFileList.size()));

                QFilter idFilter = new QFilter("id", "in", salaryFileList);
                event.addCustomQFilter(idFilter);
                break;
            }
            case KEY_CALTASKS: {
                // Hidden tasks are excluded in every case. The org restriction is added only when
                // the user does not have permission on all orgs, so users with full permission see
                // tasks from every org.
                QFilter taskFilter = new QFilter("hide", "=", Boolean.FALSE);
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, "pcs_allotdetail", "47150e89000000ac");
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    taskFilter.and(new QFilter("org.id", "in", permOrgs.getHasPermOrgs()));
                }
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollscene");
                // Only tasks whose payroll scene has cost allocation enabled in its
                // after-calculation scheme are offered. If no scene matches, the query returns
                // nothing and no scene filter is added at all.
                QFilter filter = new QFilter("schemeaftercal.costallot", "=", Boolean.TRUE);
                DynamicObjectCollection sceneObjs = helper.queryOriginalCollection("id", new QFilter[]{filter});
                if (!SWCListUtils.isEmpty(sceneObjs)) {
                    List<Long> sceneIdList = sceneObjs.stream().map(scene -> scene.getLong("id")).collect(Collectors.toList());
                    taskFilter.and("payrollscenev.id", "in", sceneIdList);
                }
                event.addCustomQFilter(taskFilter);
                // 核算任务状态生成中、未核算、不再使用、核算中，不能分摊薪资
                event.addCustomQFilter(new QFilter("taskstatus", "not in", new String[] { CalPayrollTaskStateEnum.CREATE.getCode(),
                        CalPayrollTaskStateEnum.UNCAL.getCode(), CalPayrollTaskStateEnum.DISUSED.getCode(), CalPayrollTaskStateEnum.CALPROCESSING.getCode() }));
                // 历史已分摊成本的核算任务不能再次生成分摊明细
                event.addCustomQFilter(new QFilter("tasktype", "!=", TASK_TYPE_HIS));
                // An extra data rule for the caltask property of pcs_allottask is applied only
                // when the permission service returns one.
                QFilter calTaskFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", "pcs_allottask", "caltask", "47150e89000000ac");
                logger.info("costAllotGenerate salaryFile:{}", calTaskFilter == null ? null : calTaskFilter.toString());
                if (calTaskFilter != null) {
                    event.addCustomQFilter(calTaskFilter);
                }
                break;
            }
            default:
                break;
        }
        logger.info("CostAllotGenerateSchemePlugin beforeF7Select fieldKey:{},CustomFilters:{}", fieldKey, event.getCustomQFilters());
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if (BTN_OK.equals(clkKey)) {
            boolean allotTaskMode = this.isCostAllotTaskView();
            // The strategy and salary files are read from the model on every click, so the values
            // reflect the latest user edits.
            DynamicObject dynamicObject = this.getView().getModel().getDataEntity();
            DynamicObjectCollection salaryFileCollection = this.getView().getModel().getDataEntity().getDynamicObjectCollection("salaryfile");
            String strategy = this.getView().getModel().getDataEntity().getString("generatestrategy");
            DynamicObjectCollection calTasks = dynamicObject.getDynamicObjectCollection(KEY_CALTASKS);
            Map<Long, DynamicObject> taskMap;
            // Only in single-task mode with nothing picked does the task come from the calTaskId
            // parameter. If the referenced task cannot be loaded, for example because it was
            // deleted, the click stops with an error.
            if (calTasks.isEmpty() && !allotTaskMode) {
                Long calTaskId = ObjectConverter.convert(this.getView().getFormShowParameter().getCustomParam("calTaskId"), Long.class, true);
                BasedataProp property = (BasedataProp) calTasks.getDynamicObjectType().getProperty("fbasedataid");
                DynamicObject calTask = this.getModel().loadReferenceData(property.getDynamicComplexPropertyType(), calTaskId);
                if (calTask == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务已被删除或者失效。", "CostAllotGenerateSchemePlugin_9", "swc-pcs-formplugin"));
                    this.getModel().setDataChanged(true);
                    return;
                }
                taskMap = new LinkedHashMap<>(2);
                taskMap.put(calTaskId, calTask);
            }else {
                // Builds the task map from the selected rows in selection order. A duplicate id
                // keeps its first row, so each task is validated once.
                taskMap = calTasks.stream().collect(Collectors.toMap(ele -> ele.getLong("fbasedataid_id"), ele -> ele.getDynamicObject("fbasedataid"), (k1,k2)-> k1, LinkedHashMap::new));
            }
            // 校验，生成成本分摊结构才能分摊成本
            if (allotTaskMode) {
                // Each validator returns true after it has shown its own error, and that ends the
                // click handling.
                if (this.validatorFromAllotTask(dynamicObject, taskMap)) {
                    return;
                }
            }else {
                if (this.validatorFromAllotDetail(salaryFileCollection, strategy, taskMap)) {
                    return;
                }
            }
            AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
            CostAllotValidateBatchResult batchResult = new CostAllotValidateBatchResult(taskMap);
            // Every batch gets a fresh random operate key, so each click is a separate validation
            // run for validateCostAllotDetails.
            batchResult.setOperateKey(UUID.randomUUID().toString());
            logger.info("validateCostAllotDetails begin 1-3");
            allotDetailHelper.validateCostAllotDetails(batchResult);
            logger.info("validateCostAllotDetails end 1-4");
            dealBatchResult(batchResult);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            if ("pcs_generateschemeconfirm".equals(callBackId)) {
                IPageCache pageCache = this.getView().getPageCache();
                Map<String, Object> map = SerializationUtils.fromJsonString(pageCache.get("pcs_generateschemeconfirm_calPersonInfo"), Map.class);
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }

    /**
     * If any task fails, nothing proceeds, not even the tasks that passed. A single message is
     * shown as a notification. Several messages open a result form whose title gives the total and
     * failed counts, for example "3 operated, 1 failed" when batchResult holds three tasks and
     * failSize is one.
     */
    private void dealBatchResult(CostAllotValidateBatchResult batchResult) {
        if (batchResult.isAnyFail()) {
            List<String> messages = batchResult.allMessagesWithDetails();
            if (!CollectionUtils.isEmpty(messages)) {
                if (messages.size() == 1) {
                    this.getView().showErrorNotification(messages.get(0));
                }else {
                    String title = ResManager.loadKDString("本次共操作{0}条数据，其中{1}条未通过校验。", "CostAllotGenerateSchemePlugin_40", "swc-pcs-formplugin",
                        batchResult.getTaskMap().size(),
                        batchResult.failSize());
                    String opName = ResManager.loadKDString("生成分摊明细", "CostAllotGenerateSchemePlugin_41", "swc-pcs-formplugin");
                    FormShowParameter parameter = SWCShowFormServiceHelper.getOperationResultParameter(opName,title, messages);
                    this.getView().showForm(parameter);
                }
            }
            return;
        }
        // 校验成功，判断核算方案结构成分是否存在变更
        Map<Long, DynamicObject> successTaskMap = batchResult.successTaskMap();
        Map<Long, DynamicObject> taskSetUpdateMap = Maps.newHashMapWithExpectedSize(successTaskMap.size());
        for (Entry<Long, DynamicObject> entry : successTaskMap.entrySet()) {
            CostAllotValidateResult taskRes = batchResult.resultOf(entry.getKey());
            // Successful tasks whose result code is "1" are gathered for the setup-changed dialog.
            // All other successful tasks go straight on without a prompt.
            if (SWCStringUtils.equals("1", taskRes.getCode())) {
                taskSetUpdateMap.put(entry.getKey(), batchResult.taskOf(entry.getKey()));
            }
        }
        if (!taskSetUpdateMap.isEmpty()) {
            // 核算方案结构成分有变更
            this.getPageCache().put("successTaskIds", SerializationUtils.toJsonString(successTaskMap.keySet()));
            this.getPageCache().put("setUpdateTaskIds", SerializationUtils.toJsonString(taskSetUpdateMap.keySet()));
            this.showSetupIsChangedTipDialog(taskSetUpdateMap);
        }else {
            logger.info("transferDataView begin 1-5");
            this.transferDataView(successTaskMap);
            logger.info("transferDataView end 1-6");
        }
    }

    private boolean validatorFromAllotDetail(DynamicObjectCollection salaryFileCollection, String strategy, Map<Long, DynamicObject> taskMap) {
        // Checks apply only to strategy "2", which is the only strategy that enables salary file
        // selection. Every other strategy passes straight through.
        boolean costGenerateFlag = SWCStringUtils.equals("2", strategy);
        if (costGenerateFlag) {
            if (CollectionUtils.isEmpty(salaryFileCollection)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写“薪资档案”。", "CostAllotGenerateSchemePlugin_5", "swc-pcs-formplugin"));
                this.getModel().setDataChanged(true);
                return true;
            }
            // 生成成本分摊结构，必须生成分摊结构才能生成分摊明细
            List<Long> mulSalaryFileList = new ArrayList<>(salaryFileCollection.size());
            for (DynamicObject row : salaryFileCollection) {
                DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                mulSalaryFileList.add(baseDataObj.getLong("id"));
            }
            // The setup query uses only the first task in the map, which in single-task mode is
            // the only one. If none of the chosen files has a cost setup, generation stops.
            DynamicObject[] costSetupArr = CostAllotHelper.queryCostSetUpArr( taskMap.entrySet().iterator().next().getKey(), mulSalaryFileList);
            if (ArrayUtils.isEmpty(costSetupArr)) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选薪资档案均未生成分摊结构，不能生成分摊明细。", "CostAllotGenerateSchemePlugin_7", "swc-pcs-formplugin"));
                this.getModel().setDataChanged(true);
                return true;
            }
        }
        return false;
    }

    /**
     * In allocation-task mode an empty selection stops the click. Otherwise, for each task,
     * "false" is stored in the pcs app cache under isdetailtermination_ plus the task id before
     * validation starts.
     */
    private boolean validatorFromAllotTask(DynamicObject dynamicObject, Map<Long, DynamicObject> taskMap) {
        if (CollectionUtils.isEmpty(taskMap)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择“薪资核算任务”。", "CostAllotGenerateSchemePlugin_1", "swc-pcs-formplugin"));
            this.getModel().setDataChanged(true);
            return true;
        }
        for(Map.Entry<Long, DynamicObject> entry: taskMap.entrySet()) {
            AppCache.get("pcs").put("isdetailtermination_" + entry.getKey(), "false");
        }
       return false;
    }

    /**
     * 核算任务的薪资档案是否都符合条件，并把数据传回分摊任务界面
     */
    private void transferDataView(Map<Long, DynamicObject> taskMap) {
        boolean allotTaskMode = this.isCostAllotTaskView();
        // The packaged map holds a live keySet view of taskMap. Tasks removed from taskMap below
        // are therefore also missing from caltaskids when the map is serialized later in this
        // method.
        Map<String, Object> map = this.packageResult(taskMap);
        Map<Long, List<Long>> calPersonIdMap = Maps.newHashMapWithExpectedSize(taskMap.size());
        int totalCount = 0;
        String split = MultiLangHelper.getMultiLangSlightDelimiter();
        String noFileMsg = ResManager.loadKDString("无法生成分摊结构，因为所选任务下没有符合条件的档案。", "CostAllotGenerateSchemePlugin_42", "swc-pcs-formplugin");
        // The copy is taken before any removals. dealTaskMessage can then count and name every
        // task originally passed in, including those dropped below.
        Map<Long, DynamicObject> taskMapCopy = Maps.newHashMap(taskMap);
        // 校验失败信息对应的核算任务名称
        Map<String, StringBuilder> tasksOfMessage = Maps.newHashMapWithExpectedSize(taskMap.size());
        if (allotTaskMode) {
            logger.info("getFileIdsByTask begin 1-7");
            // In allocation-task mode, a task whose status check sets isFlag is removed from the
            // map the caller passed in. Its name is grouped under the returned message, so tasks
            // failing for the same reason share one message line.
            Iterator<Entry<Long, DynamicObject>> iterator = taskMap.entrySet().iterator();
            while (iterator.hasNext()){
                Entry<Long, DynamicObject> entry = iterator.next();
                CostAllotValidateResult res = new CostAllotValidateResult();
                logger.info("validateCalPersonStatus begin");
                AllotDetailHelper.validateCalPersonStatus(entry.getKey(), res, true);
                logger.info("validateCalPersonStatus end");
                if (res.isFlag()) {
                    iterator.remove();
                    StringBuilder builder = tasksOfMessage.computeIfAbsent(res.getMessage(), key -> new StringBuilder());
                    builder.append(entry.getValue().getString("name")).append(split);
                }
            }
            if (!CollectionUtils.isEmpty(taskMap)) {
                logger.info("queryCalPersonIdsByCalTaskId begin");
                // 查询核算任务下的核算记录Id
                DynamicObjectCollection calPersons = AllotDetailHelper.queryCalPersonIdsByCalTaskId(taskMap.keySet(), null, "1");
                logger.info("queryCalPersonIdsByCalTaskId end");
                for(DynamicObject calPerson: calPersons) {
                    // caltask.id, id, salaryfile.id
                    List<Long> calPersonIds = calPersonIdMap.computeIfAbsent(calPerson.getLong("caltask.id"),key -> Lists.newArrayListWithExpectedSize(calPersons.size()));
                    calPersonIds.add(calPerson.getLong("id"));
                }
                logger.info("getFileIdsByTask end 1-8");
                iterator = taskMap.entrySet().iterator();
                while (iterator.hasNext()){
                    Entry<Long, DynamicObject> entry = iterator.next();
                    List<Long> calPersonIds = calPersonIdMap.get(entry.getKey());
                    // A task with no records is removed and listed under noFileMsg. Otherwise its
                    // record count is added to the total; for example, tasks with 4 and 6 records
                    // give a totalCount of 10.
                    if (CollectionUtils.isEmpty(calPersonIds)) {
                        iterator.remove();
                        StringBuilder builder = tasksOfMessage.computeIfAbsent(noFileMsg, key -> new StringBuilder());
                        builder.append(entry.getValue().getString("name")).append(split);
                    }else {
                        // 记录数
                        totalCount += calPersonIds.size();
                    }
                }
            }

        }else {
            // 处理只有一条核算任务的情况
            Map<Long, Long> calPersonIdToFileIdMap = this.dealOneTask(taskMap, (String) map.get("generatestrategy"), map, noFileMsg);
            if (CollectionUtils.isEmpty(calPersonIdToFileIdMap)) {
                return;
            }
            totalCount = calPersonIdToFileIdMap.size();
            // Stores the record ids under the single task's id, in the same shape that the
            // multi-task branch produces.
            calPersonIdMap.put(taskMap.entrySet().iterator().next().getKey(),
                Lists.newArrayList(calPersonIdToFileIdMap.keySet()));
        }
        // The confirm step runs when nothing was dropped, or when dealTaskMessage returns true
        // because at least one task still has records. The cached map is what confirmCallBack
        // later sends to the parent.
        if (tasksOfMessage.isEmpty() || this.dealTaskMessage(taskMapCopy, calPersonIdMap, split, tasksOfMessage)) {
            map.put("calPersonCountMap", calPersonIdMap);
            map.put("calpersoncount", totalCount);
            IPageCache pageCache = this.getView().getPageCache();
            pageCache.put("pcs_generateschemeconfirm_calPersonInfo", SerializationUtils.toJsonString(map));
            // 当前操作将处理{0}条数据，是否确认？
            String format = ResManager.loadKDString("当前操作将处理{0}条数据，是否确认？", "CostAllotTaskList_3",
                "swc-pcs-formplugin",new Object[]{totalCount});
            // The prompt shows the total record count computed above. The confirm callback id must
            // match the one checked in confirmCallBack.
            this.getView().showConfirm(format, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("pcs_generateschemeconfirm"));
            logger.info("transferDataView end 1-9");
        }
    }

    private Map<String, Object> packageResult(Map<Long, DynamicObject> taskMap) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("caltaskids", taskMap.keySet());
        // caltaskid is fixed to the first key at this moment, before any removals, so callers must
        // pass a non-empty map or the iterator's next call throws.
        map.put("caltaskid",  taskMap.keySet().iterator().next());
        String strategy = this.getView().getModel().getDataEntity().getString("generatestrategy");
        map.put("generatestrategy", strategy);
        return map;
    }


    private Map<Long, Long> dealOneTask(Map<Long, DynamicObject> taskMap, String strategy, Map<String, Object> map,
        String noFileMsg) {
        // Uses only the first entry. It is called in single-task mode, where the map holds one
        // task.
        Map.Entry<Long, DynamicObject> entry = taskMap.entrySet().iterator().next();
        Long calTaskId = entry.getKey();
        String calTaskName = entry.getValue().getString("name");
        CostAllotValidateResult res = new CostAllotValidateResult();
        // The third argument is false here, whereas the multi-task path passes true. When isFlag
        // is set, the task name and the returned message are shown together and an empty map is
        // returned.
        AllotDetailHelper.validateCalPersonStatus(calTaskId, res, false);
        if (res.isFlag()) {
            // 核算任务 {0}：{1}"
            String msg = ResManager.loadKDString("核算任务 {0}：{1}", "CostAllotGenerateSchemePlugin_51", "swc-pcs-formplugin",
                calTaskName, res.getMessage());
            this.getView().showErrorNotification(msg);
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, Long> calPersonIdToFileIdMap = queryCalPersonIdToFileMap(calTaskId, strategy, map);
        if (CollectionUtils.isEmpty(calPersonIdToFileIdMap)) {
            // 无法生成分摊结构，因为所选任务下没有符合条件的档案。
            String msg = ResManager.loadKDString("核算任务 {0}：{1}", "CostAllotGenerateSchemePlugin_51", "swc-pcs-formplugin",
                calTaskName, noFileMsg);
            this.getView().showErrorNotification(msg);
            return Maps.newHashMapWithExpectedSize(0);
        }
        return calPersonIdToFileIdMap;
    }

    /**
     * Returns false after reporting when no task has any records, and transferDataView then stops.
     * Returns true when some records remain, after a tip that lists the dropped tasks under
     * their reasons.
     */
    private boolean dealTaskMessage(Map<Long,DynamicObject> taskMap, Map<Long, List<Long>> calPersonIdMap,
        String split, Map<String, StringBuilder> tasksOfMessage) {
        logger.info("Trace By Morgan: dealTaskMessage - 1");
        // 没有可处理的核算记录
        if (calPersonIdMap.isEmpty()) {
            logger.info("Trace By Morgan: dealTaskMessage - 2");
            // A single message group is shown as a notification. Several groups open the operation
            // result form with one line per message.
            if (tasksOfMessage.size() == 1) {
                logger.info("Trace By Morgan: dealTaskMessage - 3");
                Entry<String, StringBuilder> entry = tasksOfMessage.entrySet().iterator().next();
                StringBuilder calTaskName = entry.getValue();
                // Each name was appended with a trailing delimiter, so the last delimiter is
                // trimmed. For example, "A;B;" becomes "A;B" when the delimiter is one character.
                calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
                // 核算任务 {0}：{1}"
                String msg = ResManager.loadKDString("核算任务 {0}：{1}", "CostAllotGenerateSchemePlugin_51", "swc-pcs-formplugin",
                    calTaskName, entry.getKey());
                this.getView().showErrorNotification(msg);
            }else {
                logger.info("Trace By Morgan: dealTaskMessage - 4");
                List<String> msgList = Lists.newArrayListWithExpectedSize(tasksOfMessage.size());
                for (Entry<String, StringBuilder> entry : tasksOfMessage.entrySet()) {
                    StringBuilder calTaskName = entry.getValue();
                    calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
                    // 核算任务 {0}：{1}"
                    String msg = ResManager.loadKDString("核算任务 {0}：{1}", "CostAllotGenerateSchemePlugin_51", "swc-pcs-formplugin",
                        calTaskName, entry.getKey());
                    msgList.add(msg);
                }
                // 本次共操作{0}条数据，其中{1}条未通过校验。
                String title = ResManager.loadKDString("本次共操作{0}条数据，其中{1}条未通过校验。", "CostAllotGenerateSchemePlugin_40", "swc-pcs-formplugin",
                    taskMap.size(),
                    taskMap.size());
                String opName = ResManager.loadKDString("生成分摊明细", "CostAllotGenerateSchemePlugin_41", "swc-pcs-formplugin");
                FormShowParameter parameter = SWCShowFormServiceHelper.getOperationResultParameter(opName,title, msgList);
                this.getView().showForm(parameter);
            }
            return false;
        }
        logger.info("Trace By Morgan: dealTaskMessage - 5");
        // 未通过校验或没有符合生成成本分摊明细记录的核算任务，每个原因一行
        StringBuilder msg = new StringBuilder();
        for (Entry<String, StringBuilder> entry : tasksOfMessage.entrySet()) {
            StringBuilder calTaskName = entry.getValue();
            calTaskName.delete(calTaskName.length() - split.length(), calTaskName.length());
            // 核算任务 {0}：{1}"
            msg.append(msg.length() > 0 ? "\n" : "").append(ResManager.loadKDString("核算任务 {0}：{1}", "CostAllotGenerateSchemePlugin_51",
                "swc-pcs-formplugin", calTaskName, entry.getKey()));
        }
        logger.info("Trace By Morgan: dealTaskMessage - 6");
        this.getView().showTipNotification(msg.toString());

      return true;
    }

    private  Map<Long, Long> queryCalPersonIdToFileMap(Long calTaskId, String strategy, Map<String, Object> map) {
        List<Long> salaryFileList = null;
        DynamicObjectCollection salaryFileCollection = this.getView().getModel().getDataEntity().getDynamicObjectCollection("salaryfile");
        // A file list is built only for strategy "2" with files chosen, and only current-version
        // files are included. Otherwise the list stays null and the query is not narrowed by file.
        if (SWCStringUtils.equals("2", strategy) && !CollectionUtils.isEmpty(salaryFileCollection )){
            salaryFileList = Lists.newArrayListWithExpectedSize(salaryFileCollection.size());
            for( DynamicObject row : salaryFileCollection ) {
                DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
                if( baseDataObj.getBoolean("iscurrentversion") ) {
                    salaryFileList.add(baseDataObj.getLong("id"));
                }
            }
            // The filtered file list is also put into the result map, so it is cached and returned
            // with the rest of the data.
            map.put("salaryfile", salaryFileList);
        }
        // 查询符合生成成本分摊明细的核算记录
        DynamicObjectCollection calPersons = AllotDetailHelper.queryCalPersonIdsByCalTaskId(Collections.singletonList(calTaskId), salaryFileList, strategy );
        // This method shows its own error for an empty query result. dealOneTask then also reports
        // noFileMsg, because it receives an empty map.
        if (SWCListUtils.isEmpty(calPersons)) {
            //无法生成分摊明细，因为所选核算任务下没有已审核且分摊状态不为已生成的核算记录。
            String message = ResManager.loadKDString("无法生成分摊明细，因为所选核算任务下没有已审核且分摊状态不为已生成的核算记录。", "CostAllotGenerateSchemePlugin_36", "swc-pcs-formplugin");
            this.getView().showErrorNotification(message);
            return Maps.newHashMapWithExpectedSize(0);
        }
        // Maps calculation-record id to salary file id. A repeated record id keeps its first file.
        Map<Long, Long> calPersonIdToFileIdMap = calPersons.stream()
            .collect(Collectors.toMap(ele -> ele.getLong("id"), ele -> ele.getLong("salaryfile.id"), (k1, k2) -> k1));
        // For strategy "3", records whose file already exists for the task are dropped. For
        // example, {10→100, 11→101} with existing files {101} leaves {10→100}, and if every record
        // is dropped the map is empty.
        if (SWCStringUtils.equals("3", strategy)){
            // 排除已存在的薪资档案
            Set<Long> existedSalaryFileIdList = Sets.newHashSet(AllotDetailHelper.getExistSalaryFileNumber(calTaskId));
            calPersonIdToFileIdMap.entrySet().removeIf(entry->existedSalaryFileIdList.contains(entry.getValue()));
        }
        return calPersonIdToFileIdMap;
    }

    private void showSetupIsChangedTipDialog(Map<Long, DynamicObject> taskSetUpdateMap) {
        List<String> calTaskList = new ArrayList<>(taskSetUpdateMap.size());
        for (Map.Entry<Long, DynamicObject> entry : taskSetUpdateMap.entrySet()) {
            calTaskList.add(entry.getValue().getString("name"));
        }
        // Opens a modal result form listing the names of tasks whose setup changed. Its close
        // callback id is the same one that closedCallBack checks for.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setShowTitle(false);
        parameter.setCustomParam("costcaltask", calTaskList);
        parameter.setFormId("pcs_allotoperationresult");
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_allotoperationresult"));
        this.getView().showForm(parameter);
    }

    private void setSalaryFileKeyStatus() {
        String strategy = this.getView().getModel().getDataEntity().getString("generatestrategy");
        // Salary files can be picked, are visible and are required only for strategy "2". Every
        // other strategy, including an empty one, hides and disables the field.
        Boolean flag = SWCStringUtils.equals("2", strategy);
        this.getView().setEnable(flag,"salaryfile");
        this.getView().setVisible(flag,"salaryfile");
        FieldEdit salaryFileEdit = this.getView().getControl("salaryfile");
        salaryFileEdit.setMustInput(flag);
    }

    /**
     * Returns true only when the parent view is a list whose bill form is pcs_allottask. Any other
     * parent, or no parent, gives false.
     */
    private boolean isCostAllotTaskView() {
        IFormView parentView = this.getView().getParentView();
        boolean flag = false;
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            flag =  SWCStringUtils.equals("pcs_allottask", billFormId);
        }
        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();
        // Anything other than a map, including null when the dialog is closed without a choice, is
        // ignored.
        if (!(returnData instanceof Map)) {
            return;
        }
        // 成本分摊任务操作弹出的结果
        if ("pcs_allotoperationresult".equals(actionId)) {
            Map<String, Object> map = (Map<String, Object>) returnData;
            String radioGroupField = (String) map.get("radiogroupfield");
            // Choice "1" sends the changed-setup task ids to the parent with isChange set, then
            // closes this view. beforeClosed then forwards the same return data.
            if (SWCStringUtils.equals("1", radioGroupField)) {
                // 立即重新生成分摊结构
                Map<String, Object> resultMap = new HashMap<>(16);
                List<?> setUpdateTaskIds = SerializationUtils.fromJsonStringToList(this.getPageCache().get("setUpdateTaskIds"), Long.class);
                resultMap.put("isChange", "true");
                resultMap.put("setUpdateTaskIds", setUpdateTaskIds);
                this.getView().setReturnData(resultMap);
                this.getView().close();
            }else {
                // 可以立即生成分摊明细的核算任务
                List<?> taskIds = SerializationUtils.fromJsonStringToList(this.getPageCache().get("successTaskIds"), Long.class);
                if (CollectionUtils.isEmpty(taskIds)) {
                    return;
                }
                Long[] taskIdArr = new Long[taskIds.size()];
                for (int i = 0; i < taskIds.size(); i++) {
                    // Each cached id is converted to Long so that the array matches the id type
                    // expected when loading reference data.
                    taskIdArr[i] = ObjectConverter.convert(taskIds.get(i),Long.class,  true);
                }
                DynamicObjectCollection  calTasks = this.getModel().getDataEntity().getDynamicObjectCollection(KEY_CALTASKS);
                // The caltasks property type is used only to know which base data type to load.
                // The tasks are loaded in one batch by id, and if none load, nothing happens.
                BasedataProp property = (BasedataProp) calTasks.getDynamicObjectType().getProperty("fbasedataid");
                Map<Object, DynamicObject> calTaskMap = this.getModel().loadReferenceDataBatch(property.getDynamicComplexPropertyType(), taskIdArr);
                Map<Long, DynamicObject> taskMap = Maps.newHashMapWithExpectedSize(calTaskMap.size());
                if (CollectionUtils.isEmpty(calTaskMap)) {
                    return;
                }
                for (Entry<Object, DynamicObject> entry : calTaskMap.entrySet()) {
                    taskMap.put(ObjectConverter.convert(entry.getKey(),Long.class, true), entry.getValue());
                }
                // Reloaded tasks go back through transferDataView, which runs the same record
                // checks and confirmation as the direct path.
                this.transferDataView(taskMap);
            }
        }
    }
}
