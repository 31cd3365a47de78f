/*
 * Drives a list of cost allocation tasks: it sets the list order, narrows filter pickers, opens
 * allocation detail lists from a task name link, and handles the generate-detail and cost-record
 * operations. Pickers for payroll group, payroll scene and calculation task are limited to the
 * organizations the permission service grants, unless it reports full-org access. The
 * generate-detail operation opens a scheme dialog. Its close callback either opens the cost
 * allocation list for changed tasks, or checks permission and passes the chosen task ids to
 * AllotDetailHelper through the page cache under "caltaskids". A progress dialog's close callback
 * can open the cost record report or the detail list for the returned ids, and always refreshes
 * this list.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.CollectionUtils;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * <p>
 * 成本分摊计算列表
 * </p>
 */
public final class CostAllotTaskList extends SWCDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(CostAllotBillList.class);

    /**
     * tasktype value that addCalTaskFilter excludes from the calculation task picker.
     */
    private static final String TASK_TYPE_HIS = "2";

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        // Rows are ordered by most recent modification, ties broken by creation time and then by
        // task number ascending; the super call runs first so its filter setup is kept.
        args.setOrderBy("modifytime desc,createtime desc," + "caltask.number asc");
    }

    @Override
    public void beforeBindData(EventObject arg) {
        // The generatecostdetail button shows only while CostHelper reports the cost switch on;
        // beforeDoOperation checks the switch again when the operation runs.
        this.getView().setVisible(CostHelper.isEnableCost(), new String[]{"generatecostdetail"});
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // 要用到数据权限的F7字段
        switch (fieldName) {
            // Payroll group and scene columns get an org restriction; every other field falls to
            // default and keeps only what the super call set.
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId,
                        "pcs_allottask", "47150e89000000ac");
                // A null result or full-org permission adds no filter, so values from every org
                // stay visible.
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            // Calculation task fields use addCalTaskFilter, which adds status and task type rules
            // on top of the org restriction.
            case "caltask.id":
            case "caltask.name":
            case "caltask.number":
                addCalTaskFilter(filters);
                break;
            case "costadapter.id":
            case "costadapter.name":
                // 成本适配器过滤
                CostItemMapService service = new CostItemMapService();
                // The cost adapter rule is built by CostItemMapService for the pcs_allottask
                // entity.
                service.addCostAdapterFilter(filters, "pcs_allottask", this.getView());
                break;
                // 要用到数据权限的F7字段
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                // Same org restriction as filterColumnSetFilter, so the column filter and the
                // picker offer the same payroll groups and scenes.
                String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId,
                        "pcs_allottask", "47150e89000000ac");
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                break;
            default:
                break;
        }

    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode the click is not handled here and the default link behaviour runs.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only the caltask_name column is intercepted; other link columns keep their default
        // navigation.
        if (SWCStringUtils.equals("caltask_name", fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The clicked row's primary key is the cost allocation record id, which is used to
            // find its calculation task.
            Long costAllocationPkId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            clickNameHyperLink(costAllocationPkId);
            // 阻止列表跳转
            args.setCancel(true);
        }

    }

    private void clickNameHyperLink(Long costAllotPkId) {
        // Loads the calculation task of the allocation record; an empty result means the row no
        // longer exists since the list was loaded.
        DynamicObject calTaskObj = CostAllotHelper.getCostAllotCalTaskId(costAllotPkId);
        if (SWCObjectUtils.isEmpty(calTaskObj)) {
            // "数据已不存在，请刷新页面。"
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostAllotTaskList_5",
                            "swc-pcs-formplugin", new Object[0]));
            return;
        }
        //获得成本核算任务名称和Id
        long calTaskId = calTaskObj.getLong("caltask.id");
        String calTaskName = calTaskObj.getString("caltask.name");
        // 创建基本过滤条件
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        // 创建列表展示参数对象
        ListShowParameter showParameter = new ListShowParameter();

        // 创建列表过滤参数对象
        ListFilterParameter listFilterParameter = new ListFilterParameter();

        // 设置过滤条件加入过滤参数
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);

        // Long names are cut for the caption: a 20-character name becomes its first 15 characters
        // plus "...". The cut name is also what is sent as the calTaskName parameter.
        if (calTaskName.length() > 15) {
            calTaskName = calTaskName.substring(0, 15) + "...";
        }
        showParameter.setCaption(
                ResManager.loadKDString("成本分摊明细 - {0}", "CostAllotTaskList_0", "swc-pcs-formplugin", calTaskName));
        showParameter.setBillFormId("pcs_allotdetail");
        // 设置弹出页面编号
        showParameter.setPageId(this.getView().getPageId() + costAllotPkId);
        // The detail form gets the task id, the shortened name and the allocation id as custom
        // parameters, alongside the caltask.id filter.
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("calTaskName", calTaskName);
        showParameter.setCustomParam("costAllocationPkId", costAllotPkId);
        // 设置打开方式
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);

    }

    /**
     * 进入明细
     */
    private void clickNameHyperLink(Collection<Long> costAllotPkIds) {
        // Batch form used by the progress dialog callback: loads the calculation tasks for all
        // given ids, and an empty result shows the same refresh error as the single-record form.
        DynamicObject[] calTaskObjs = CostAllotHelper.getCostAllotCalTaskIds(costAllotPkIds);
        if (SWCObjectUtils.isEmpty(calTaskObjs)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostAllotTaskList_5",
                            "swc-pcs-formplugin", new Object[0]));
            return;
        }
        //获得成本核算任务名称和Id
        List<Long> calTaskIds = Lists.newArrayListWithExpectedSize(calTaskObjs.length);
        List<String> calTaskNames = Lists.newArrayListWithExpectedSize(calTaskObjs.length);
        for (DynamicObject calTaskObj : calTaskObjs) {
            calTaskIds.add(calTaskObj.getLong("caltask.id"));
            calTaskNames.add(calTaskObj.getString("caltask.name"));
        }
        // 创建列表展示参数对象
        ListShowParameter showParameter = new ListShowParameter();
        // 创建列表过滤参数对象
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // No filter condition is set on this parameter; the task and allocation ids reach the
        // detail form only as custom parameters.
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setBillFormId("pcs_allotdetail");
        // 设置弹出页面编号
        showParameter.setPageId(this.getView().getPageId() + UUID.randomUUID().toString());
        showParameter.setCustomParam("calTaskIds", calTaskIds);
        showParameter.setCustomParam("caltaskName", calTaskNames);
        showParameter.setCustomParam("costAllocationPkIds", costAllotPkIds);
        // 设置打开方式
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The confirm option defaults to "false" when absent; when it is true, every check below
        // is skipped and the operation proceeds as is.
        boolean isConfirm = Boolean
                .parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));

        if (isConfirm) {
            return;
        }
        switch (opKey) {
            case "generatecostdetail":
                // The switch is read again at run time. When it is off, the operation is cancelled
                // and an error is shown.
                boolean enableCost = CostHelper.isEnableCost();
                if (!enableCost) {
                    args.setCancel(true);
                    // 成本开关未开启。
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("成本开关未开启。", "CostAllotTaskList_1",
                                    "swc-pcs-formplugin", new Object[0]));
                    return;
                }
                // 弹出生成成本明细的选择框
                CostAllotDetailHelper.openCostTaskGenerateScheme(this.getView(), getClass().getName());
                break;
            case "generatecostrecord":
                // 生成成本记录报告
                this.openCostRecord(Lists.newArrayList());
                break;
            default:
                break;
        }
    }

    /**
     * 打开成本分摊记录
     */
    private void openCostRecord(List<Long> costAllotDetailRecordIds) {
        // 生成成本报告
        ListShowParameter showParameter = new ListShowParameter();
        // 打开界面风格 -- 新标签页
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        showParameter.setBillFormId("pcs_costrecord");
        // Record ids are sent as a JSON string, e.g. ids 101 and 102 become "[101,102]".
        showParameter.setCustomParam("recordids", SerializationUtils.toJsonString(costAllotDetailRecordIds));
        // 成本分摊计算报告
        showParameter.setCaption(
                ResManager.loadKDString("成本分摊计算报告", "CostAllotTaskList_4", "swc-pcs-formplugin", new Object[0]));

        // The parameter's own filter object is reused and given the recordtype "1" condition
        // before being set back.
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("recordtype", "=", "1"));
        showParameter.setListFilterParameter(listFilterParameter);

        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        String actId = args.getActionId();
        Object returnData = args.getReturnData();
        switch (actId) {
            case "pcs_costallottaskscheme":
                // Closing the scheme dialog without data does nothing.
                if (returnData == null) {
                    return;
                }
                Map<String, Object> map = (Map<String, Object>) returnData;
                // The presence of the isChange key, not its value, selects this branch, which
                // opens the cost allocation list instead of generating details.
                if (map.containsKey("isChange")) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("pcs_costallocation");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Each id is converted to Long because the returned list may hold other
                    // numeric or text types; without this key the list opens without a task
                    // filter.
                    List<?> setUpdateTaskIds = (List<?>) map.get("setUpdateTaskIds");
                    if (setUpdateTaskIds != null) {
                        List<Long> taskIdLongs = Lists.newArrayListWithExpectedSize(setUpdateTaskIds.size());
                        setUpdateTaskIds.forEach(ele -> {
                            taskIdLongs.add(ObjectConverter.convert(ele, Long.class, false));
                        });
                        showParameter.getListFilterParameter()
                                .setFilter(new QFilter("caltask.id", "in", taskIdLongs));
                    }
                    CalStepHelper.setPageDrawer(this.getView(), showParameter);
                    this.getView().showForm(showParameter);
                    return;
                }
                IPageCache pageCache = this.getView().getPageCache();
                // calpersoncount is cached as text; a missing key caches the string "null".
                pageCache.put("salaryfilenumber", String.valueOf(map.get("calpersoncount")));
                Collection<Long> calTaskIds = (Collection<Long>) map.get("caltaskids");
                if (CollectionUtils.isNotEmpty(calTaskIds)) {
                    // This cache entry is overwritten in dealCostAllotDetails with only the tasks
                    // that pass the permission check.
                    pageCache.put("caltaskids", SerializationUtils.toJsonString(calTaskIds));
                    dealCostAllotDetails(calTaskIds);
                }
                break;
            case "pcs_costallotdetailprog":
                // Return data that is not a Map opens neither view, but the list is still
                // refreshed below.
                if (returnData instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    String operationKey = String.valueOf(returnDataMap.get("operationkey"));
                    // 查看分摊记录
                    if ("viewrecord".equals(operationKey)) {
                        List<Long> costAllotDetailRecordIds = (List<Long>) returnDataMap.get("costallotdetailrecordids");
                        openCostRecord(costAllotDetailRecordIds);
                    } else if ("viewresult".equals(operationKey)) {
                        List<Long> costAllotDetailIds = (List<Long>) returnDataMap.get("costAllotDetailId");
                        clickNameHyperLink(costAllotDetailIds);
                    }
                }
                // Runs for every close of the progress dialog, so the list reflects any details
                // that were just generated.
                this.getView().invokeOperation("refresh");
                break;

            default:
                break;
        }

    }

    /**
     * 校验生成成本分摊任务权限，处理传入Id
     */
    private void dealCostAllotDetails(Collection<?> calTaskIds) {
        LOGGER.info("costallotconfirmCallBack begin 1-1");
        long userId = RequestContext.get().getCurrUserId();
        // 生成成本分摊明细
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allottask", "0=KX5+RE6N4W");
        if (!hasPerm) {
            LOGGER.info("generatecostdetail no perm");
            // 没有操作权限。
            this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostAllotTaskList_2",
                    "swc-pcs-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        List<Long> calTaskIdsLong = Lists.newArrayListWithExpectedSize(calTaskIds.size());
        calTaskIds.forEach(ele -> {
            calTaskIdsLong.add(ObjectConverter.convert(ele, Long.class, false));
        });
        // Returns the permitted tasks keyed by id; e.g. with 3 tasks chosen and 2 permitted, only
        // those 2 ids are cached below.
        Map<Long, DynamicObject> taskDys = CostAllotHelper.checkGenerateAllotPerm(calTaskIdsLong, this.getView());
        if (taskDys == null || taskDys.isEmpty()) {
            // 权限内无可生成分摊明细的核算记录。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("权限内无可生成分摊明细的核算记录。", "CostAllotTaskList_7",
                            "swc-pcs-formplugin", new Object[0]));
            return;
        }
        // The cache now holds only the permitted ids, then generation is handed to
        // AllotDetailHelper with this view and this class name.
        pageCache.put("caltaskids", SerializationUtils.toJsonString(taskDys.keySet()));
        AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
        allotDetailHelper.dealCostAllotDeatail(this.getView(), getClass().getName(), "1", "");

    }

    /**
     * 成本分摊计算F7的核算任务过滤条件
     */
    private void addCalTaskFilter(List<QFilter> filters) {
        // 按当前用户有权限的组织过滤
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId,
                "pcs_allottask", "47150e89000000ac");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
            filters.add(orgFilter);
        }
        // 过滤创建中、未计算、已作废、计算中的任务
        filters.add(new QFilter("taskstatus", "not in", new String[]{CalPayrollTaskStateEnum.CREATE.getCode(),
                CalPayrollTaskStateEnum.UNCAL.getCode(), CalPayrollTaskStateEnum.DISUSED.getCode(),
                CalPayrollTaskStateEnum.CALPROCESSING.getCode()}));
        // 任务类型为非历史数据
        filters.add(new QFilter("tasktype", "!=", TASK_TYPE_HIS));

    }

}
