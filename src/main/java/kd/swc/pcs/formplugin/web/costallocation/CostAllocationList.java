/*
 * List plugin for cost allocation structures. It sorts the list, limits payroll group and payroll
 * scene filters and lookups to the organisations the user may see, and opens linked pages from
 * hyperlinks. The "generatecostallocation" operation checks a permission and opens the generation
 * scheme dialog. When that dialog closes with data, the callback caches its result, reads
 * "calTaskFileRlsMap" back from the page cache and resolves a cost adapter for every calculation
 * task. It then stores "calTaskCostAdapterIdRlsMap" and hands over to the helper's pre-generation
 * step. When the progress dialog closes, the callback can open generation records or a result and
 * always refreshes the list.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * @Description: 成本分摊结构列表
 */
public final class CostAllocationList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        // Newest modifications come first, ties are broken by creation time, then by calculation
        // task number ascending.
        args.setOrderBy("modifytime desc,createtime desc,caltask.number asc");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();

        switch (fieldName) {
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.name":
            case "caltask.payrollscene.id":
                // 薪酬核算组、薪酬核算场景的过滤
                String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(),
                        "1ANC8T4UC434");
                // The org filter is added only when a permission result exists and does not grant
                // all orgs; a null result leaves the column filter unrestricted.
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                        "29", checkRightAppId,
                        "pcs_costallocation", "47150e89000000ac");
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
            case "caltask.id":
            case "caltask.name":
            case "caltask.number":
                // Calculation task lookups are narrowed by the helper's task filter for this view.
                filters.add(CostAllocationHelper.getTaskFilter(this.getView()));
                break;
            case "costadapter.id":
            case "costadapter.name":
                CostItemMapService service = new CostItemMapService();
                // The service appends its own cost adapter conditions to the same filter list.
                service.addCostAdapterFilter(filters, "pcs_costallocation", this.getView());
                break;
            case "caltask.payrollgroup.id":
            case "caltask.payrollgroup.name":
            case "caltask.payrollscene.name":
            case "caltask.payrollscene.id":

                // 薪酬核算组、薪酬核算场景的过滤
                String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(),
                        "1ANC8T4UC434");
                // Same org restriction as the column filter, applied to the payroll group and
                // scene lookups.
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(
                        "29", checkRightAppId,
                        "pcs_costallocation", "47150e89000000ac");
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
                }
                break;
        default:
            break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // In lookup mode hyperlinks keep their default behaviour and no page is opened.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("caltask_name", fieldName)) {
            // 核算任务 超链接点击
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The primary key of the clicked row identifies the cost allocation record.
            Long costAllocationPkId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            this.clickNameHyperLink(costAllocationPkId);
            // Cancelling stops the list's default hyperlink handling after the custom page has
            // been opened.
            args.setCancel(true);
        } else if (SWCStringUtils.equals("viewdetail", fieldName)) { // 查看超链接点击
            this.clickViewImageHyperLink();
            args.setCancel(true);
        }
    }

    private void clickNameHyperLink(Long costAllocationPkId) {
        IListView listView = (IListView) this.getView();

        DynamicObject calTaskObj = CostAllocationHelper.getCalTaskId(costAllocationPkId);
        long calTaskId = calTaskObj.getLong("caltask.id");
        long hrOrgId = calTaskObj.getLong("hrorg.id");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);

        String calTaskName = calTaskObj.getString("caltask.name");

        // Names longer than 15 characters are cut to 15 and get "..." appended, so a 20-character
        // name shows 15 plus "...".
        if (calTaskName.length() > 15) {
            calTaskName = calTaskName.substring(0, 15) + "...";
        }

        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setCaption(ResManager.loadKDString("成本分摊结构 - {0}", "CostAllocationList_4", "swc-pcs-formplugin",
                calTaskName));
        showParameter.setBillFormId("pcs_costsetuprst");
        // Appending the record's primary key gives each cost allocation record its own page id.
        showParameter.setPageId(this.getView().getPageId() + costAllocationPkId);
        // These custom parameters carry the task, HR org and allocation record into the opened
        // "pcs_costsetuprst" list, alongside the caltask.id filter.
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCustomParam("hrOrgId", hrOrgId);
        showParameter.setCustomParam("costAllocationPkId", costAllocationPkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    private void clickViewImageHyperLink() {
        IListView listView = (IListView) this.getView();

        // The focus row key is converted through String to obtain a Long.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        DynamicObject calTaskObj = CostAllocationHelper.getCalTaskId(pkId);
        long calTaskId = calTaskObj.getLong("caltask.id");
        boolean calTaskExists = SWCShowFormServiceHelper.isExists(calTaskId, "hsas_calpayrolltask");// 判断核算任务是否存在
        // calTaskExists is true when the calculation task still exists.
        if (!calTaskExists) {
            String errorTips = ResManager.loadKDString("数据已不存在。", "CostAllocationList_0", "swc-pcs-formplugin");
            this.getView().showErrorNotification(errorTips);
            return;
        }
        // 弹出核算任务
        this.openCalPayRollTask(calTaskId);
    }

    /**
     * 打开核算任务界面
     */
    private void openCalPayRollTask(long calTaskId) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The calculation task opens read-only.
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(calTaskId);
        CalStepHelper.setPageDrawer(this.getView(), baseShowParameter);
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // When the operation carries confirm=true, all interception below is skipped; a missing
        // option defaults to false.
        boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        if (isConfirm) {
            return;
        }
        switch (opKey) {
            // 生成成本分摊结构
            case "generatecostallocation":
                long userId = RequestContext.get().getCurrUserId();
                // Without this permission only an error notification is shown and the scheme
                // dialog is not opened.
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId,"1ANC8T4UC434","pcs_costallocation","1NG6ISYFC0SM");
                if (!hasPerm){
                    this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限。",
                            "CostAllocationList_5","swc-pcs-formplugin",new Object[0]));
                    return;
                }
                // The dialog's close is handled in closedCallBack under "pcs_costgeneratescheme".
                CostAllocationHelper.openCostGenerateScheme(this.getView(), this.getClass().getName());
                break;
            // 查看核算记录
            case "generatecostrecord":
                // An empty id string is passed as "recordids", so only the recordtype filter
                // applies here.
                this.openCostRecord("");
                break;
            default:
                break;
        }
    }

    /**
     * 打开成本核算记录
     *
     * @param costAllocationRecordIds
     *            成本分摊记录ids
     */
    private void openCostRecord(String costAllocationRecordIds) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        showParameter.setCustomParam("recordids", costAllocationRecordIds);
        // The filter is set on the parameter's existing filter object, limiting the list to rows
        // whose recordtype is "0".
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setFilter(new QFilter("recordtype", "=", "0"));
        showParameter.setListFilterParameter(listFilterParameter);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actId = event.getActionId();
        Object returnData = event.getReturnData();

        switch (actId) {
            // 成本生成方案回调
            case "pcs_costgeneratescheme":
                // A null return means the scheme dialog closed without a result, so nothing is
                // cached or generated.
                if (returnData == null) {
                    return;
                }
                // 设置缓存
                CostAllocationHelper.setCostInfoToCache(event, this.getView());
                // 成本生成方案 前处理
                dealGenerateScheme();
                break;
            case "pcs_costallocationprog": // 成本分摊结构执行进度
                // Return data that is not a Map opens nothing, but the list is still refreshed.
                if (returnData instanceof Map) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    String operationKey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationKey)) { // 查看核算记录
                        String costAllocationRecordIds = String.valueOf(returnDataMap.get("costallocationrecordids")); // 成本分摊记录ids
                        this.openCostRecord(costAllocationRecordIds);
                    } else if ("viewresult".equals(operationKey)) { // 查看结果
                        String costAllocationId = String.valueOf(returnDataMap.get("costallocationid"));
                        // "viewresult" reuses the calculation task hyperlink path with the
                        // returned allocation id.
                        clickNameHyperLink(Long.valueOf(costAllocationId));
                    }
                }
                // Refreshing after every close of the progress dialog shows newly generated
                // structures.
                this.getView().invokeOperation("refresh");
                break;
        default:
            break;
        }
    }

    private void dealGenerateScheme() {
        IFormView view = this.getView();
        String calTaskFileRlsMapStr = view.getPageCache().get("calTaskFileRlsMap");
        // Keys of this map are the calculation task ids chosen in the scheme.
        Map<Long, List<Long>> calTaskFileRlsMap = JSON.parseObject(calTaskFileRlsMapStr, Map.class);
        Map<Long, Long> calTaskCostAdapterIdRlsMap = new HashMap<>(16);
        // Cost adapter ids for all tasks are fetched in one call rather than per task.
        Map<Long, Long> calTaskAdaptionIdMap = CostCommonHelper.queryCostAdapterIdByCalTaskIds(calTaskFileRlsMap.keySet());

        for (Long calTaskId : calTaskFileRlsMap.keySet()) {
            Long costAdapterId = calTaskAdaptionIdMap.get(calTaskId);
            // All or nothing: if any task has no adapter, an error is shown and neither the
            // adapter map nor pre-generation happens. For example, with tasks A and B where only B
            // lacks an adapter, A's entry is discarded too.
            if (costAdapterId == null) {
                String message = ResManager.loadKDString("无法生成分摊结构，因为“核算任务”所属“薪资核算组”没有匹配的“人力成本维度方案”。",
                        "CostAllocationList_1", "swc-pcs-formplugin");
                this.getView().showErrorNotification(message);
                return;
            }
            calTaskCostAdapterIdRlsMap.put(calTaskId, costAdapterId);
        }
        // The serialized task-to-adapter map is left in the page cache before pre-generation
        // starts.
        this.getView().getPageCache().put("calTaskCostAdapterIdRlsMap", JSON.toJSONString(calTaskCostAdapterIdRlsMap));
        CostAllocationHelper.preGenerateSetUp(view, this.getClass().getName());
    }

}
