/*
 * Drives the list page of cost allocation setup results for one calculation task, taking calTaskId
 * and costAllocationPkId from the custom params of the form that opened it. When the page data is
 * created, it checks a data mutex on the pcs_costallocation record. If the lock is already held,
 * the page turns read-only and writes an "isLock" flag to page cache, which packageData later
 * reads to lock the customize link. Otherwise it takes the lock, and pageRelease frees it only
 * when the current user holds it and this page took it. Toolbar operations and hyperlinks open
 * child forms with close callbacks, and closedCallBack routes their return data by action id, for
 * example generating the setup after a scheme is chosen and refreshing after the progress form
 * closes.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcustomize.service.CostSetUpExportService;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 
 * <pre>
 *  成本分摊结果插件类
 * </pre>
 */
public final class CostSetUpList extends SWCDataBaseList {

    /**
     * Traces the generate flow and the numbered stages of closedCallBack, so the order of those
     * steps can be followed in logs.
     */
    private static final Log LOGGER = LogFactory.getLog(CostSetUpList.class);

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, so all
     * messages shown here resolve from the same resource set.
     */
    public static final String SWC_PCS_FORMPLUGIN = "swc-pcs-formplugin";

    /**
     * 未指定排序时设置默认排序
     *
     * @param args
     */
    @Override
    public void setFilter(SetFilterEvent args) {
        // The parent filter runs first, so an order it sets or the user chose is kept; the default
        // below applies only while the order is still empty.
        super.setFilter(args);

        if (SWCStringUtils.isEmpty(args.getOrderBy())) {
            // Default order groups rows by assignment sort code ascending, then salary item name
            // descending within a group; for example, two rows with the same sort code show item
            // "B" above item "A".
            args.setOrderBy("salaryfile.assignment.sortcode asc,salaryitem.name desc");
        }

    }

    /**
     * Narrows the F7 choices in the filter panel for cost item and salary item fields; the id and
     * name variants of each field share one branch, so either filter column gets the same
     * restriction. The services append to the QFilter list held by the event, so their additions
     * reach the framework through args. Other fields keep only the parent's filters.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "costitem.id":
            case "costitem.name":
                // 成本明细
                CostItemMapService costItemMapService = new CostItemMapService();
                // Appends cost item conditions for the pcs_costsetuprst entity to the event's own
                // filter list, given the current view.
                costItemMapService.addCostItemFilter(filters, "pcs_costsetuprst", this.getView());
                break;
            case "salaryitem.id":
            case "salaryitem.name":
                // 薪酬项目
                CostItemMapService service = new CostItemMapService();
                service.addSalaryItemFilter(filters, "pcs_costsetuprst", this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * <pre>
     *  数据加载前的操作
     * </pre>
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // The lock check runs when the page data is created, so the read-only state, if any, is in
        // place before the user can act on a row.
        checkExclusion();
    }

    /**
     * 校验成本分摊结构的互斥锁
     *
     */
    private void checkExclusion() {
        // Lock key read from the opener's params as a Long; pageRelease reads the same param, so
        // the lock taken here and the one released there match.
        Long costAllocationPkId = (Long) this.getView().getFormShowParameter()
                .getCustomParam("costAllocationPkId");

        // try-with-resources closes the DataMutex handle even when the lookup throws; the
        // IOException from close is rethrown below as a business exception.
        try (DataMutex dataMutex = DataMutex.create()) {
            // Group id built from the entity and the "donothing" operation; pageRelease builds the
            // same pair, so lookup, require and release all address one lock.
            String groupId = MutexHelper.getMutexGroupId("pcs_costallocation", "donothing");

            Map<String, String> lockInfo = dataMutex.getLockInfo(costAllocationPkId.toString(), groupId,
                    "pcs_costallocation");
            // A non-empty lock map means the lock is already held; the holder's user id is read
            // from the "userid" entry and resolved to a display name.
            if (null != lockInfo && !lockInfo.isEmpty()) {
                String userId = lockInfo.get("userid");
                String userName = CostSetUpHelper.getUserNameById(userId);

                String errorMsg;
                // When no name comes back for that id, a message without a name is used instead of
                // a formatted one.
                if (SWCStringUtils.isEmpty(userName)) {
                    errorMsg = ResManager.loadKDString("有用户正在编辑此成本分摊结构，仅允许查看，不允许修改。",
                            "CostSetUpList_11", SWC_PCS_FORMPLUGIN);
                } else {
                    errorMsg = ResManager.loadKDString("{0}正在编辑此成本分摊结构，仅允许查看，不允许修改。",
                            "CostSetUpList_12", SWC_PCS_FORMPLUGIN, userName);
                }
                // 锁定的标识放入PageCache
                this.getPageCache().put("isLock", "1");
                // Shows the error, then disables generate, delete and the operation column
                // control, leaving the list view-only for this page.
                this.getView().showErrorNotification(errorMsg);
                this.getView().setEnable(false, "generatecostsetup", "delete", "listoperationcolumnap3");
            } else {
                // No holder was found, so this page takes the lock under the same entity, id and
                // operation that pageRelease later frees.
                MutexHelper.require("pcs_costallocation", costAllocationPkId, "donothing", new StringBuilder());
            }
        } catch (IOException e) {
            // Wraps the IOException in a KDBizException with an empty code and the cause's
            // message, so the failure surfaces as a business error.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * 单据超链接的点击事件
     * 
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels default hyperlink handling; the field name decides which form, if any, opens.
        args.setCancel(true);
        BillListHyperLinkClickEvent clickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = clickEvent.getCurrentRow();
        // The row key is the setup result id; existence is checked first because the row may have
        // been deleted since the list loaded, and then only a refresh hint is shown.
        Long costSetUpId = (Long) currentRow.getPrimaryKeyValue();
        // 校验成本结构是否存在
        boolean isExist = CostSetUpHelper.isExistSetUp(costSetUpId);
        if (!isExist) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostSetUpList_1",
                    SWC_PCS_FORMPLUGIN));
            return;
        }
        // The entry key identifies the detail row clicked and is used only by the dimension
        // branch.
        Long entryPrimaryKeyValue = (Long) currentRow.getEntryPrimaryKeyValue();

        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "caltask_name":
                // The task link uses the calTaskId from the page params, not from the row, and
                // setPageDrawer prepares the parameter before showForm opens it.
                Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
                FormShowParameter calTaskShowParameter = CostSetUpHelper
                        .getCalTableListForm(this.getView().getPageId(), calTaskId);
                CalStepHelper.setPageDrawer(this.getView(), calTaskShowParameter);
                this.getView().showForm(calTaskShowParameter);
                break;
            case "aotucostsetupconstval":
                // Opens the dimension values of the clicked entry row in read form.
                openCostDimensionPage(entryPrimaryKeyValue, costSetUpId);
                break;
            default:
                break;
        }
    }

    /**
     * 单据操作执行后
     * 
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Parent handling runs before the branches below.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // Generation needs a cost adapter for the task; without one, an error is shown and the
            // scheme form never opens.
            case "donothing_generatecostsetup":
                // 生成成本分摊结构
                IFormView view = this.getView();
                Long calTaskId = (Long) view.getFormShowParameter().getCustomParam("calTaskId");
                Long costAdapterId = CostCommonHelper.queryCostAdapterIdByCalTaskId(calTaskId);
                LOGGER.info("costAdapterId is {}", costAdapterId);
                if (costAdapterId == null) {
                    view.showErrorNotification(ResManager.loadKDString(
                            "无法生成分摊结构，因为“核算任务”所属“薪资核算组”没有匹配的“人力成本维度方案”。", "CostSetUpList_13",
                            SWC_PCS_FORMPLUGIN));
                    return;
                }
                // Adapter id and a one-entry task-to-adapter map go into page cache; the map is
                // serialized with fastjson because page cache stores strings.
                this.getView().getPageCache().put("costAdapterId", costAdapterId.toString());
                Map<Long, Long> calTaskCostAdapterIdRlsMap = new HashMap<>(16);
                calTaskCostAdapterIdRlsMap.put(calTaskId, costAdapterId);
                this.getView().getPageCache().put("calTaskCostAdapterIdRlsMap",
                        JSON.toJSONString(calTaskCostAdapterIdRlsMap));
                // Opens the generate scheme form with this plugin's class name; closedCallBack
                // handles the pcs_costgeneratescheme action that continues generation.
                CostAllocationHelper.openCostGenerateScheme(this.getView(), this.getClass().getName());
                break;
            case "costsetupcustomize":
                // 自定义
                openViewByFormId(this.getView(), "pcs_costcustomizescheme");
                break;
            case "costsetupmodify":
                // 修改历史
                openCostSetUpHistory();
                break;
            case "donothing_calculatechain":
                // 计算链
                openViewByFormId(this.getView(), "pcs_calculatechain");
                break;
            case "donothing_viewreport":
                // 查看生成记录
                openCostRecord("");
                break;
            case "donothing_export":
                // 导出
                OperationResult operationResult = args.getOperationResult();
                // Export proceeds only when the operation returned a result; a null result ends
                // handling here.
                if (operationResult == null) {
                    return;
                }
                CostSetUpExportService costSetUpExportService = new CostSetUpExportService();
                costSetUpExportService.doExport(this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 关闭回调
     * 
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Parent callback handling runs first.
        super.closedCallBack(event);
        String actId = event.getActionId();
        Object returnData = event.getReturnData();
        LOGGER.info("CostSetUpList closedCallBack 1");
        // 处理刷新后列表切换到其他行的问题
        clearSelectionAndSetSelectRows();
        // A child closed without return data, such as a cancelled dialog, stops here.
        if (returnData == null) {
            return;
        }
        switch (actId) {
            case "pcs_costcustomizescheme":
                // 自定义-成本特征配置
                CostSetUpHelper.saveCostUpCustomizeInfo(event, this.getView());
                break;
            case "pcs_costgeneratescheme":
                // Scheme info is cached first so it is already in the view's cache when
                // preGenerateSetUp is called with the same view.
                CostAllocationHelper.setCostInfoToCache(event, this.getView());
                // 生成分摊结构
                CostAllocationHelper.preGenerateSetUp(this.getView(), this.getClass().getName());
                break;
            case "pcs_costallocationprog":
                // 关闭“成本分摊结构生成进度条”后
                LOGGER.info("CostSetUpList closedCallBack 2");
                // Return data is read only when it is a Map; any other type skips straight to the
                // refresh.
                if (returnData instanceof Map) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    String operationkey = String.valueOf(returnDataMap.get("operationkey"));
                    // Only the "viewrecord" key opens the record list for the returned record id;
                    // any other key just refreshes.
                    if ("viewrecord".equals(operationkey)) {
                        // 查看记录
                        String costAllocationRecordId = String
                                .valueOf(returnDataMap.get("costallocationrecordid"));
                        openCostRecord(costAllocationRecordId);
                    }
                }
                // 重新加载单据
                LOGGER.info("CostSetUpList closedCallBack 3");
                // Refresh runs on every close of the progress form, so newly generated rows appear
                // in the list.
                this.getView().invokeOperation("refresh");
                LOGGER.info("CostSetUpList closedCallBack 4");
                break;
            default:
                break;
        }
    }

    /**
     * Frees the mutex when the page closes, but only when the current user holds it and this page
     * is not read-only, so a read-only page leaves the lock of another page in place. Ids are compared
     * as strings; for example, user 12345 matches the stored "12345".
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        try (DataMutex dataMutex = DataMutex.create()) {
            Long costAllocationPkId = (Long) this.getView().getFormShowParameter()
                    .getCustomParam("costAllocationPkId");
            String groupId = MutexHelper.getMutexGroupId("pcs_costallocation", "donothing");
            Map<String, String> lockInfo = dataMutex.getLockInfo(costAllocationPkId.toString(), groupId,
                    "pcs_costallocation");
            if (null != lockInfo && !lockInfo.isEmpty()) {
                String userId = lockInfo.get("userid");
                Long currentUserId = RequestContext.get().getCurrUserId();
                if (SWCStringUtils.equals(userId, String.valueOf(currentUserId)) && !"1".equals(this.getPageCache().get("isLock"))) {
                    MutexHelper.release("pcs_costallocation", "donothing", costAllocationPkId.toString());
                }
            }
        } catch (IOException exception) {
            throw new KDBizException(exception, new ErrorCode("", exception.getMessage()));
        }
    }

    /**
     * 处理刷新后列表切换到其他行的问题
     */
    private void clearSelectionAndSetSelectRows() {
        // "billlistap" is the key of the list control whose selection is reset.
        BillList billList = this.getView().getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Nothing is restored when there is no selection or no focus row.
        if (selectedRows == null || selectedRows.size() == 0 || focusRowPkId == null) {
            return;
        }
        // Replaces the whole selection with the focused row only, so the refresh keeps focus on
        // the same record; for example, rows A and B selected with focus on B leave only B
        // selected.
        ListSelectedRowCollection selectedRowsSelf = new ListSelectedRowCollection();
        ListSelectedRow focusRow = new ListSelectedRow(focusRowPkId);
        selectedRowsSelf.add(focusRow);
        billList.putSelectedRows(selectedRowsSelf);
        billList.refresh();
        LOGGER.info("CostSetUpList closedCallBack 5");
    }

    /**
     * 打开当前行的成本维度方案
     *
     * @param entryPrimaryKeyValue
     * @param costSetUpId
     */
    private void openCostDimensionPage(Long entryPrimaryKeyValue, Long costSetUpId) {
        // The entry key and setup id resolve to the construct record id; a missing construct or
        // structure ends quietly, without a message.
        Long constId = CostSetUpHelper.getEntryInfoByEntryPkId(entryPrimaryKeyValue, costSetUpId);
        DynamicObject costSetUpConstObj = CostSetUpHelper.querySetUpConstObjById(constId);
        if (costSetUpConstObj == null) {
            // 构造为空则不操作
            return;
        }
        Long costStruId = costSetUpConstObj.getLong("coststru.id");
        DynamicObject costStruObj = CostAllocationHelper.queryCostStruObjById(costStruId);
        if (costStruObj == null) {
            // 成本维度结构为空则不操作
            return;
        }
        // （共用）成本构造版本下的 成本构造条件
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        // 成本构造条件的维度Id对应其段落字段内码
        Map<String, String> dimensionRefSegmentIndexMap = new HashMap<>(dimensionEntry.size());
        dimensionEntry.forEach(dimensionRow -> dimensionRefSegmentIndexMap
                .put(dimensionRow.getString("costdimension.id"), dimensionRow.getString("storageset.number")));
        // 初始化成本构造条件字段值
        Map<String, String> dimensionValMap = new HashMap<>(dimensionEntry.size());
        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            // Reads the field named "segment" plus the number, such as "segment3", and getIdVal
            // converts its stored value; keys stay dimension ids.
            dimensionValMap.put(entry.getKey(), CostSetUpHelper.getIdVal(costSetUpConstObj.getString("segment" + entry.getValue())));
        }

        // Prefilled values, structure id and the isShow flag are packed into one JSON object for
        // CostCfgHelper to build the form parameter.
        JSONObject paramJSONObject = new JSONObject();
        paramJSONObject.put("returnData", dimensionValMap);
        paramJSONObject.put("costStruId", costStruId);
        paramJSONObject.put("isShow", true);
        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramJSONObject);
        // The pcs_showdimension action has no case in closedCallBack, so closing this form only
        // triggers the shared selection reset.
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        this.getView().showForm(parameter);
    }

    /**
     * 查看指定单据内码的生成记录
     *
     * @param costAllocationRecordId
     */
    private void openCostRecord(String costAllocationRecordId) {
        ListShowParameter showParameter = new ListShowParameter();
        // 以主界面新标签页方式打开
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        // The record id goes through as a custom param; from the toolbar it is an empty string.
        showParameter.setCustomParam("recordid", costAllocationRecordId);
        // 设置过滤条件
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        // Restricts the list to this task's records whose recordtype is "0", with both conditions
        // joined by AND.
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and(new QFilter("recordtype", "=", "0"));
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);
        // Drawer settings are applied the same way as for the task hyperlink.
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开指定表单界面
     * 
     * @param view
     */
    private void openViewByFormId(IFormView view, String formId) {
        // Casts the view to a list view and uses the current selected row as the target.
        IListView listView = (IListView) view;
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        Object costSetUpIdObj = currentSelectedRowInfo.getPrimaryKeyValue();
        // A row without a primary key gets a prompt to select data first.
        if (null == costSetUpIdObj) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "CostSetUpList_7",
                            CostSetUpList.SWC_PCS_FORMPLUGIN));
            return;
        }
        // 校验成本结构是否存在
        Long costSetUpId = Long.valueOf(String.valueOf(costSetUpIdObj));
        boolean isExist = CostSetUpHelper.isExistSetUp(costSetUpId);
        if (!isExist) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostSetUpList_14",
                    CostSetUpList.SWC_PCS_FORMPLUGIN));
            return;
        }

        /*
         * 校验选中成本分摊结构关联的人力成本维度组合是否已审核 已审核才能进行自定义和查看计算链
         */
        DynamicObject costSetupRstObj = CostSetUpHelper.queryCostSetUpObjBykId(costSetUpId);
        long costAdapterId = costSetupRstObj.getLong("costadapter.id");
        List<Long> costAdapterIdList = new ArrayList<>(10);
        costAdapterIdList.add(costAdapterId);
        Map<Long, DynamicObject> costAdapterMap = CostCommonHelper.getCostAdapterByAdapterIds(costAdapterIdList);
        DynamicObject costAdapterDy = costAdapterMap.get(costAdapterId);
        if (costAdapterDy != null) {
            String costStruStatus = costAdapterDy.getString("coststru.status");
            String costStruName = costAdapterDy.getString("coststru.name");
            if (!"C".equals(costStruStatus)) {
                String errorTips;
                // The error message is chosen by target form: the calculation chain gets its own
                // text, and every other form gets the customize text.
                if ("pcs_calculatechain".equals(formId)) {
                    errorTips = ResManager.loadKDString("人力成本维度组合“{0}”不为“已审核”，无法查看计算链。", "CostSetUpList_15",
                            CostSetUpList.SWC_PCS_FORMPLUGIN, costStruName);
                } else {
                    errorTips = ResManager.loadKDString("人力成本维度组合“{0}”不为“已审核”，无法自定义。", "CostSetUpList_16",
                            CostSetUpList.SWC_PCS_FORMPLUGIN, costStruName);
                }
                this.getView().showErrorNotification(errorTips);
                return;
            }
        }

        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.getOpenStyle().setShowType(ShowType.Modal);
        // The setup id is passed as a string, and the callback action id equals the form id, which
        // is how closedCallBack routes, for example saving customization for
        // pcs_costcustomizescheme.
        show.setCustomParam("costsetupid", String.valueOf(costSetUpIdObj));

        show.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(show);
    }

    /**
     * 查询指定单据内码的修改记录
     *
     */
    private void openCostSetUpHistory() {
        IListView listView = (IListView) this.getView();
        ListSelectedRow currentSelectedRowInfo = listView.getCurrentSelectedRowInfo();
        Object costSetUpIdObj = currentSelectedRowInfo.getPrimaryKeyValue();
        if (null == costSetUpIdObj) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "CostSetUpList_7",
                            CostSetUpList.SWC_PCS_FORMPLUGIN));
            return;
        }
        // 校验成本结构是否存在
        boolean isExist = CostSetUpHelper.isExistSetUp(Long.valueOf(String.valueOf(costSetUpIdObj)));
        if (!isExist) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CostSetUpList_8",
                    CostSetUpList.SWC_PCS_FORMPLUGIN));
            return;
        }

        // Queries the history entity for rows that reference this setup; only ids are fetched,
        // because the result only decides whether any history exists.
        SWCDataServiceHelper costSetupRstHisHelper = new SWCDataServiceHelper("pcs_costsetuprsthis");
        QFilter filter = new QFilter("costsetuprst", "=",
                Long.valueOf(String.valueOf(costSetUpIdObj)));
        DynamicObject[] ids = costSetupRstHisHelper.query("id", new QFilter[] { filter });

        // With at least one history row, a 960×580 modal list opens, filtered by the same QFilter;
        // otherwise a tip says there is no history.
        if (ids != null && ids.length != 0) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setFormId("pcs_costsetuprsthisshow");
            listShowParameter.setBillFormId("pcs_costsetuprsthis");
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960px");
            styleCss.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            listShowParameter
                    .setCaption(ResManager.loadKDString("修改记录", "CostSetUpList_9", CostSetUpList.SWC_PCS_FORMPLUGIN));
            // The list opens as a plain viewer: no lookup mode, single selection and no title.
            listShowParameter.setLookUp(false);
            listShowParameter.setMultiSelect(false);
            listShowParameter.setShowTitle(false);
            // 设置过滤条件
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(filter);
            listShowParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("该成本分摊结构暂无修改历史记录。", "CostSetUpList_10",
                    CostSetUpList.SWC_PCS_FORMPLUGIN));
        }
    }

    /**
     * Adjusts the operation column items of each row while the row is being packaged for display.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            for (OperationColItem operationColItem : operationColItems) {
                // The modify-history link is hidden on rows whose isdefined is false, and the
                // customize link is locked when checkExclusion stored "isLock" as "1".
                if ("costsetupmodify".equalsIgnoreCase(operationColItem.getOperationKey())
                        && !e.getRowData().getBoolean("isdefined")) {
                    operationColItem.setVisible(false);
                } else if ("costsetupcustomize".equalsIgnoreCase(operationColItem.getOperationKey())) {
                    String isLock = getPageCache().get("isLock");
                    if ("1".equals(isLock)) {
                        operationColItem.setLocked(true);
                    }
                }
            }
        }
        // Parent packaging runs after the item changes above.
        super.packageData(e);
    }
}
