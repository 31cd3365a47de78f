/*
 * Backs the cost allocation detail list. It sets a default sort, hides context columns and filter
 * fields, pins three identifying columns, and routes hyperlinks and toolbar operations to related
 * pages. Two contexts change its behaviour: opening under a pcs_allottask parent list with a
 * costAllocationPkId parameter, and the view being the pcs_adjustmentrecord list itself. Under the
 * task list, createNewData reads or takes a mutex on the task and pageRelease releases it.
 * Operations are checked in beforeDoOperation and acted on in afterDoOperation. closedCallBack
 * takes results from the generation-scheme and progress dialogs, and the page cache holds the
 * column-fix flag and the generation parameters.
 */
package kd.swc.pcs.formplugin.web.costallot;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costallot.helper.CostAllotHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * No context is kept in fields: every event works it out again from the parent view, this view's
 * bill form id and the form show parameters.
 */
public final class CostAllotDetailList extends SWCDataBaseList {

    /**
     * Page cache key. Once columns have been fixed on this page it holds "true", and later column
     * rebuilds skip the fixing step.
     */
    private static final String PARAM_ISFIXED = "param_isfixed";
    /**
     * Toolbar button key. beforeBindData hides it exactly when the generate button is shown.
     */
    private static final String VIEWALLOTBILL_BTN = "viewallotbill";
    /**
     * This key and DELETE are handled only after the operation has run, in afterDoOperation.
     */
    private static final String VIEW_ALLOTBILL = "donothing_viewallotbill";
    private static final String DELETE = "donothing_delete";
    /**
     * Used both as a hyperlink column key and as a fast-filter field key that takes its defaults
     * from the allotBillNo parameter.
     */
    private static final String KEY_ALLOTBILL = "allotbillno";
    private static final String KEY_ALLOTBILLSTATUS = "allotbillstatus";
    private static final String CALTABLE_ORG_NAME = "caltable.org.name";
    private static final String DONOTHING_COSTADJUSTMENT = "donothing_costadjustment";
    private static final String DONOTHING_ADJUSTMENTHIS = "donothing_adjustmenthis";
    private static final String TBLGENERATECOSTDETAIL_BTN = "tblgeneratecostdetail";
    private static final String PAYROLLGROUP_CONDITION = "caltask.payrollgroup.name";
    private static final String ORG_CONDITION = "org.name";
    private static final String COSTADAPTER_NAME = "costadapter.name";
    private static final String COSTSETUPCONSTVAL = "costsetupconstval";
    private static final String CALTASK_NAME = "caltask.name";

    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String PAYDATE = "paydate";
    private static final String EXRATEDATE = "exratedate";

    @Override
    public void setFilter(SetFilterEvent args) {
        super.setFilter(args);
        // The default sort applies only when no order is already set, so a sort the user or a
        // caller chose is kept. The order is: newest start date first, then assignment sort code
        // ascending, then cost item name descending.
        if (SWCStringUtils.isEmpty(args.getOrderBy())) {
            args.setOrderBy("startdate desc,salaryfile.assignment.sortcode asc,pcs_allotdetailentry.costitem.name desc");
        }
    }

    @Override
    public void createNewData(BizDataEventArgs args) {
        // This is the same condition pageRelease checks before releasing the task mutex, so each
        // list page that may have taken the lock also releases it.
        if(isCostAllotTaskView()) {
            checkExclusion();
        }
    }

    @Override
    public void pageRelease(EventObject args) {
        super.pageRelease(args);
        // A page that found the task locked took no lock, so it releases none.
        if(isCostAllotTaskView() && !"1".equals(getPageCache().get("isLock"))) {
            // The cast cannot meet null here, because isCostAllotTaskView returned true only after
            // checking that this parameter is present.
            Long costAllocationPkId = (Long) getView().getFormShowParameter().getCustomParam("costAllocationPkId");
            // Releases the "donothing" mutex on the allocation task, keyed by its id as a string,
            // matching the key used by checkExclusion.
            MutexHelper.release("pcs_allottask", "donothing", costAllocationPkId.toString());
        }
    }

    /**
     * True only when the parent is a list view of pcs_allottask and costAllocationPkId was passed.
     * Unlike isAllotTask it does not consult CostHelper.isEnableCost, so locking follows the
     * context alone.
     */
    private boolean isCostAllotTaskView() {
        IFormView parentView = getView().getParentView();
        boolean flag = false;
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
            flag = flag && getView().getFormShowParameter().getCustomParam("costAllocationPkId") != null;
        }
        return flag;
    }

    /**
     * Reads who holds the task's "donothing" lock. If someone does, the page warns and disables
     * only the generate button, leaving the list viewable. If no one does, this page takes the
     * lock itself.
     */
    private void checkExclusion() {
        Long costAllocationPkId = (Long) getView().getFormShowParameter().getCustomParam("costAllocationPkId");
        if (costAllocationPkId == null) {
            return;
        }
        // try-with-resources closes the DataMutex. An IOException from it ends up in the catch
        // below.
        try (DataMutex dataMutex = DataMutex.create()) {
            String groupId = MutexHelper.getMutexGroupId("pcs_allottask", "donothing");
            Map<String, String> lockInfo = dataMutex.getLockInfo(costAllocationPkId.toString(), groupId,
                    "pcs_allottask");
            // A null or empty lock map means nobody holds the task. Otherwise its "userid" entry
            // identifies the holder.
            if (null != lockInfo && !lockInfo.isEmpty()) {
                String userId = lockInfo.get("userid");
                String userName = CostSetUpHelper.getUserNameById(userId);
                String errorMsg;
                // If the holder's id cannot be resolved to a name, a generic "a user is editing"
                // message replaces the named one.
                if (SWCStringUtils.isEmpty(userName)) {
                    errorMsg = ResManager.loadKDString("有用户正在编辑此成本分摊明细，仅允许查看，不允许修改。",
                            "CostAllotDetailList_4", "swc-pcs-formplugin", new Object[]{});
                } else {
                    errorMsg = ResManager.loadKDString("{0}正在编辑此成本分摊明细，仅允许查看，不允许修改。",
                            "CostAllotDetailList_5", "swc-pcs-formplugin",
                            new Object[]{userName});
                }
                getPageCache().put("isLock", "1");
                getView().showErrorNotification(errorMsg);
                getView().setEnable(Boolean.FALSE, new String[]{TBLGENERATECOSTDETAIL_BTN});
            } else {
                // Acquires the lock keyed by the task id, so later pages opened on the same task
                // find it held and fall into the branch above.
                MutexHelper.require("pcs_allottask", costAllocationPkId, "donothing", new StringBuilder());
            }
        } catch (IOException e) {
            // Turns the checked IOException into a business exception that carries the original as
            // its cause and its message as the error text.
            throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
        }
    }

    @Override
    public void beforeBindData(EventObject args) {
        // 仅从成本分摊任务打开时显示生成成本明细按钮
        getView().setVisible(isAllotTask(), TBLGENERATECOSTDETAIL_BTN);
        // 从成本分摊任务打开时隐藏查看分摊单按钮
        getView().setVisible(!isAllotTask(), VIEWALLOTBILL_BTN);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 取消默认的超链接点击事件
        args.setCancel(true);
        // 字段名
        String fieldName = args.getFieldName();
        // The focused row's primary key is taken as the row of the clicked link.
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Long pkId = (Long) billList.getFocusRowPkId();
        switch (fieldName) {
            case KEY_ALLOTBILL:
                // Resolves the allocation bill linked to this detail. A null result is handled by
                // openAllotBillPage(Long), which reports that the data no longer exists and
                // refreshes the list.
                Long allotBillId = CostAllotDetailHelper.queryAllotBillIdByAllotDetailId(pkId);
                openAllotBillPage(allotBillId);
                break;
            case COSTSETUPCONSTVAL:
                // The cost setup value link opens the dimension values of this detail's cost
                // setup, with isShow set to true.
                openCostDimensionPage(pkId);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lookup (F7 selection) lists keep every column and fix none, returning before both steps
        // below.
        if (listShowParameter.isLookUp()) {
            return;
        }
        boolean allotTask = this.isAllotTask();
        boolean isAdjustmentFlag = this.isAdjustmentRecordForm();
        // In the task context or the adjustment record list, eight context columns are dropped:
        // org, cost adapter, calculation task, the four dates and payroll group. removeFilter
        // drops the same eight from the scheme filters.
        if (allotTask || isAdjustmentFlag) {
            List<IListColumn> cols = args.getListColumns();
            cols.removeIf(col -> {
                return SWCStringUtils.equals(ORG_CONDITION, col.getListFieldKey()) || SWCStringUtils.equals(COSTADAPTER_NAME, col.getListFieldKey()) || SWCStringUtils.equals(CALTASK_NAME, col.getListFieldKey()) || SWCStringUtils.equals(STARTDATE, col.getListFieldKey()) || SWCStringUtils.equals(ENDDATE, col.getListFieldKey()) || SWCStringUtils.equals(PAYDATE, col.getListFieldKey()) || SWCStringUtils.equals(EXRATEDATE, col.getListFieldKey()) || SWCStringUtils.equals(PAYROLLGROUP_CONDITION, col.getListFieldKey());
            });
        }

        // The status, salary file number and employee name columns are pinned so they stay visible
        // while scrolling horizontally.
        List<String> allotDetailFixFieldList = new ArrayList(3);
        allotDetailFixFieldList.add("onholdstatus");
        allotDetailFixFieldList.add("salaryfile.number");
        allotDetailFixFieldList.add("salaryfile.employee.name");
        IPageCache pageCache = this.getView().getPageCache();
        // Column removal above runs on every rebuild, but fixing runs once per page because of
        // this cache flag.
        String isFixed = pageCache.get(PARAM_ISFIXED);
        if (SWCStringUtils.isNotEmpty(isFixed)) {
            return;
        }
        List<IListColumn> columns = args.getListColumns().stream().filter((column) -> {
            return allotDetailFixFieldList.contains(column.getListFieldKey());
        }).collect(Collectors.toList());
        columns.forEach((column) -> {
            column.setFixed(true);
        });
        // The flag is written only after the fixing succeeds, so an early return above leaves it
        // unset.
        pageCache.put(PARAM_ISFIXED, Boolean.TRUE.toString());
    }

    private void openCostDimensionPage(Long pkId) {
        // 查询成本分摊明细
        String queryProperties = "coststru.costdimension,coststru.storageset,costsetupconst";
        // Only the structure's dimension and storage-set fields and the setup reference are
        // loaded. A missing detail, setup record or structure ends the method silently, with no
        // message.
        DynamicObject costAllotDetail = CostAllotDetailHelper.queryCostAllotByPkId(queryProperties, pkId);
        if (costAllotDetail == null) {
            return;
        }
        // 成本设置数据
        long costSetupConstId = costAllotDetail.getLong("costsetupconst.id");
        DynamicObject costSetUpConstObj = CostAllotDetailHelper.querySetUpConstObjById(costSetupConstId);
        if (costSetUpConstObj == null) {
            return;
        }
        // 维度体系
        DynamicObject costStruObj = costAllotDetail.getDynamicObject("coststru");
        if (costStruObj == null) {
            return;
        }

        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        // 根据成本维度id获取成本维度分录segment的索引
        Map<String, String> dimensionRefSegmentIndexMap = new HashMap<>(dimensionEntry.size());
        // Maps each dimension id to its storage-set number. If two entries share a dimension id,
        // the later entry overwrites the earlier one.
        dimensionEntry.forEach((dimensionRow -> dimensionRefSegmentIndexMap
                .put(dimensionRow.getString("costdimension.id"), dimensionRow.getString("storageset.number"))));
        // 维度id与维度值map
        Map<String, String> dimensionValMap = new HashMap<>(dimensionEntry.size());
        // The storage-set number picks the setup field to read. For example, number "3" reads
        // "segment3" of the setup record, and getIdVal turns that string into the value stored
        // under the dimension id.
        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            dimensionValMap.put(entry.getKey(),
                    CostAllotDetailHelper.getIdVal(costSetUpConstObj.getString("segment" + entry.getValue())));
        }
        // The dimension form receives the value map as returnData together with the structure id.
        // It is opened with a close callback under the action id pcs_showdimension.
        JSONObject paramJSONObject = new JSONObject();
        paramJSONObject.put("returnData", dimensionValMap);
        paramJSONObject.put("costStruId", costStruObj.getLong("id"));
        paramJSONObject.put("isShow", Boolean.TRUE);
        FormShowParameter parameter = CostAllotDetailHelper.getDimensionFormShowParameter(paramJSONObject);
        parameter.setCloseCallBack(new CloseCallBack(this, "pcs_showdimension"));
        getView().showForm(parameter);

    }

    @Override
    public void packageData(PackageDataEvent args) {
        super.packageData(args);
        // A row type with no property collection gets no formatting from this plugin at all.
        DataEntityPropertyCollection properties = args.getRowData().getDataEntityType().getProperties();
        if (properties == null) {
            return;
        }
        // The flag is first read as a string, so an empty value leaves isAdjustment false without
        // calling getBoolean on it.
        String isAdjustmentStr = args.getRowData().getString("isadjustment");
        boolean isAdjustment = false;
        if (SWCStringUtils.isNotEmpty(isAdjustmentStr)) {
            isAdjustment = args.getRowData().getBoolean("isadjustment");
        }
        // For the operation column, each operation item is shown only on adjustment rows. The
        // early return keeps this cell out of the precision logic below.
        if (args.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (ArrayList) args.getFormatValue();
            for (OperationColItem oci : operationColItems) {
                oci.setVisible(isAdjustment);
            }
            return;
        }

        DynamicObject currency;
        // Both precisions default to 2. They change only if the row type has the currency property
        // and the currency is set, and the one variable is reused for both currencies.
        int calCurrencyAmtPrecision = 2;
        int assuCurrencyAmtPrecision = 2;

        if (properties.containsKey("pcs_allotdetailentry.calcurrency")) {
            currency = args.getRowData().getDynamicObject("pcs_allotdetailentry.calcurrency");
            if(currency != null) {
                calCurrencyAmtPrecision = currency.getInt("amtprecision");
            }
        }
        if (properties.containsKey("pcs_allotdetailentry.assucurrency")) {
            currency = args.getRowData().getDynamicObject("pcs_allotdetailentry.assucurrency");
            if(currency != null) {
                assuCurrencyAmtPrecision = currency.getInt("amtprecision");
            }
        }

        // 金额小数位
        CostAllotDetailHelper.setGridScaleField(args, "pcs_allotdetailentry.calamount", "pcs_allotdetailentry.calcurrency", calCurrencyAmtPrecision);
        CostAllotDetailHelper.setGridScaleField(args, "pcs_allotdetailentry.assuamount", "pcs_allotdetailentry.assucurrency", assuCurrencyAmtPrecision);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        switch (opKey) {
            case "generatecostdetail":
                // The scheme dialog is opened before the operation itself runs. The helper
                // receives this view and this plugin's class name.
                CostAllotDetailHelper.openCostTaskGenerateScheme(this.getView(), this.getClass().getName());
                break;
            case "generatecostrecord":
                // An empty record id makes openCostRecord filter by the calculation task(s) only,
                // not by one specific record.
                this.openCostRecord("");
                break;
            case DONOTHING_COSTADJUSTMENT:
                // Cancelling here stops the operation, so afterDoOperation's preCostAdjustment
                // runs only when checkAdjustStatus found no blocking status.
                args.setCancel(checkAdjustStatus());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case VIEW_ALLOTBILL:
                openAllotBillPage();
                break;
            case DELETE:
                // Reloads the list after a delete so removed rows disappear.
                getView().invokeOperation("refresh");
                break;
            case DONOTHING_COSTADJUSTMENT:
                preCostAdjustment();
                break;
            case DONOTHING_ADJUSTMENTHIS:
                openCostAdjustmentRecord();
                break;
            default:
                break;
        }
    }

    /**
     * 成本调整操作校验
     *
     * @return 不允许调整时返回true
     */
    private boolean checkAdjustStatus() {
        // Without a focused row, the check treats the action as a batch operation and blocks it.
        // Status "0" (already adjusted) and "1" (offset) block too. Any other value, including an
        // empty one, lets the adjustment go ahead.
        IListView listView = (IListView) getView();
        Object focusRowPkId = listView.getFocusRowPkId();
        if (focusRowPkId == null) {
            getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                    "CostAllotDetailList_2", "swc-pcs-formplugin", new Object[0]));
            return true;
        }
        // The key is converted through its string form, so any numeric key type becomes a Long.
        Long allotDetailId = Long.valueOf(String.valueOf(focusRowPkId));
        DynamicObject allotDetail = CostAllotDetailHelper.queryCostAllotByPkId(allotDetailId);
        String adjustStatus = allotDetail.getString("adjuststatus");
        if ("0".equals(adjustStatus)) {
            getView().showTipNotification(ResManager.loadKDString("调整状态为“已调整”的数据，不能操作“成本调整”。",
                    "CostAllotDetailList_10", "swc-pcs-formplugin", new Object[0]));
            return true;
        }
        if ("1".equals(adjustStatus)) {
            getView().showTipNotification(ResManager.loadKDString("调整状态为“对冲”的数据，不能操作“成本调整”。",
                    "CostAllotDetailList_11", "swc-pcs-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private void openCostAdjustmentRecord() {
        IListView listView = (IListView) getView();
        // Uses the focused row, as checkAdjustStatus did, rather than the selection.
        Object focusRowPkId = listView.getFocusRowPkId();
        if (focusRowPkId == null) {
            getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                    "CostAllotDetailList_2", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        Long allotDetailId = Long.valueOf(String.valueOf(focusRowPkId));

        // 若是已调整分摊明细，则显示调整前和调整后的记录
        boolean isExistsAdjustment = CostAllotDetailHelper.isExistsAdjustment(allotDetailId);

        if (!isExistsAdjustment) {
            getView().showErrorNotification(ResManager.loadKDString("该行数据无调整记录。", "CostAllotDetailList_3",
                    "swc-pcs-formplugin", new Object[0]));
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Matches the detail itself plus every row whose parentid points to it, so the original
        // and its adjustments appear together.
        QFilter qFilter = new QFilter("parentid", "=", allotDetailId);
        qFilter.or(new QFilter("id", "=", allotDetailId));
        listFilterParameter.setFilter(qFilter);
        showParameter.setBillFormId("pcs_adjustmentrecord");
        showParameter.setListFilterParameter(listFilterParameter);
        // The page id joins this page's id and the detail id, so each detail gets its own page id
        // under this list.
        showParameter.setPageId(String.join("", this.getView().getPageId(), allotDetailId.toString()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Every page opened from this list passes through setPageDrawer just before showForm.
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * 预处理
     */
    private void preCostAdjustment() {
        ListSelectedRowCollection selectedAllotDetails = getSelectedRows();
        // A set is used so several selected rows with the same primary key count once. For
        // example, two entry rows of detail 100 give {100}, and the action proceeds.
        Set<Long> allotDetailIdSet = new HashSet<>(selectedAllotDetails.size());
        for (ListSelectedRow listSelectedRow : selectedAllotDetails) {
            allotDetailIdSet.add((Long) listSelectedRow.getPrimaryKeyValue());
        }
        if (allotDetailIdSet.size() > 1) {
            getView().showErrorNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。",
                    "CostAllotDetailList_2", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        FormShowParameter show = new FormShowParameter();
        show.setFormId("pcs_costadjustment");
        show.getOpenStyle().setShowType(ShowType.Modal);
        // The modal receives the first selected key as allotDetailId. The check above ensures
        // there are no two distinct ids.
        Long allotDetailId = (Long) getSelectedRows().getPrimaryKeyValues()[0];
        show.setCustomParam("allotDetailId", allotDetailId);
        getView().showForm(show);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // Without common filter columns, neither defaults nor filter removal run.
        if (commonFilterColumnList == null) {
            return;
        }
        ListShowParameter formShowParameter = setCommonFilterDefaultValues(commonFilterColumnList);

        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
        // Fast-filter defaults and context filter removal run only when fast filter columns exist.
        // Common-filter defaults have already been applied by this point.
        if (fastFilterColumnsList == null || fastFilterColumnsList.isEmpty()) {
            return;
        } else {
            setFastFilterDefaultValue(formShowParameter, fastFilterColumnsList);
            removeFilter(args);
        }

    }

    private void removeFilter(FilterContainerInitArgs args) {
        Boolean allotTask = this.isAllotTask();
        boolean isAdjustmentFlag = this.isAdjustmentRecordForm();
        // Applies in the same two contexts that drop list columns in beforeCreateListColumns.
        if (allotTask || isAdjustmentFlag) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            Iterator<FilterColumn> iterator = commonFilterColumns.iterator();

            while (iterator.hasNext()) {
                FilterColumn commonFilterColumn = iterator.next();
                String fieldName = commonFilterColumn.getFieldName();
                // Only payroll group and org are removed from the common filters. The scheme
                // filters below lose all eight context fields.
                if (SWCStringUtils.equals(PAYROLLGROUP_CONDITION, fieldName) || SWCStringUtils.equals(ORG_CONDITION, fieldName)) {
                    iterator.remove();
                }
            }

            List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
            Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();

            while (schemeIterator.hasNext()) {
                String fieldName = schemeIterator.next().getFieldName();
                if (SWCStringUtils.equals(PAYROLLGROUP_CONDITION, fieldName) || SWCStringUtils.equals(ORG_CONDITION, fieldName) || SWCStringUtils.equals(COSTADAPTER_NAME, fieldName) || SWCStringUtils.equals(CALTASK_NAME, fieldName) || SWCStringUtils.equals(STARTDATE, fieldName) || SWCStringUtils.equals(ENDDATE, fieldName) || SWCStringUtils.equals(PAYDATE, fieldName) || SWCStringUtils.equals(EXRATEDATE, fieldName)) {
                    schemeIterator.remove();
                }
            }

        }
    }

    private boolean isAdjustmentRecordForm() {
        IFormView view = this.getView();
        // Checks this view's own bill form id, unlike isAllotTask, which inspects the parent view.
        if (view instanceof ListView) {
            String billFormId = ((ListView) view).getBillFormId();

            return "pcs_adjustmentrecord".equals(billFormId);
        }
        return false;
    }


    private void setFastFilterDefaultValue(ListShowParameter formShowParameter, List<FilterColumn> fastFilterColumnsList) {
        for (FilterColumn fastFilterColumn : fastFilterColumnsList) {
            String fieldName = fastFilterColumn.getFieldName();
            switch (fieldName) {
                case CALTASK_NAME:
                    // The task list parameter is copied into a new List<Object> before use. A null
                    // or empty list leaves the column's default unchanged.
                    List<String> calTaskNameList = (List<String>) formShowParameter.getCustomParam("caltaskName");
                    if (!SWCListUtils.isEmpty(calTaskNameList)) {
                        List<Object> defaultValues = new ArrayList<>();
                        defaultValues.addAll(calTaskNameList);
                        fastFilterColumn.setDefaultValues(defaultValues);
                    }
                    break;
                case KEY_ALLOTBILL:
                    // The bill number list is passed through as is. Null or empty leaves the
                    // default unchanged.
                    List<Object> billNoList = (List<Object>) formShowParameter.getCustomParam("allotBillNo");
                    if (billNoList != null && !billNoList.isEmpty()) {
                        fastFilterColumn.setDefaultValues(billNoList);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private ListShowParameter setCommonFilterDefaultValues(List<FilterColumn> commonFilterColumnList) {
        ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
        // When the caller passed allotbillStatus equal to "allotbill", the bill status filter gets
        // its default overridden.
        String allotBillStatus = (String) formShowParameter.getCustomParam("allotbillStatus");
        // 设置common过滤字段的初始值
        for (FilterColumn listFilter : commonFilterColumnList) {
            CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
            String fieldName = commFilter.getFieldName();
            switch (fieldName) {
                case CALTABLE_ORG_NAME:
                    // The org filter's default is always overridden, whatever the caller passed.
                    commFilter.setDefaultValues(new Object[]{""});
                    break;
                case KEY_ALLOTBILLSTATUS:
                    if ("allotbill".equals(allotBillStatus)) {
                        commFilter.setDefaultValues(new Object[]{""});
                    }
                    break;
                default:
                    break;
            }
        }
        return formShowParameter;
    }

    private void openAllotBillPage() {
        IListView view = (IListView) getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        ListShowParameter showParameter = new ListShowParameter();
        // Collects the distinct org ids of the found bills and passes them as orgidList. If
        // nothing is selected this stays empty and the bill list opens unfiltered.
        Set<String> allotorgList = new HashSet<>(16);
        if (!selectedRows.isEmpty()) {
            List<Long> allotDetailIdList = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                allotDetailIdList.add((Long) selectedRow.getPrimaryKeyValue());
            }
            DynamicObject[] costAllotDetailObjArr = CostAllotBillHelper
                    .getCostAllotBillByAllotDetaiIdList(allotDetailIdList);
            // Rows are selected but none has produced an allocation bill, so nothing is opened.
            if (costAllotDetailObjArr.length < 1) {
                getView().showErrorNotification(ResManager.loadKDString("没有记录生成分配单，无法查看。",
                        "CostAllotDetailList_0", "swc-pcs-formplugin", new Object[0]));
                return;
            }
            // Several details can point to one bill. For example, three details across two bills
            // give two ids, and the list then shows those two, newest first.
            Set<Long> allotbillIdList = new HashSet<>(costAllotDetailObjArr.length);
            for (DynamicObject costAllotDetail : costAllotDetailObjArr) {
                allotbillIdList.add(costAllotDetail.getLong("allotbill"));
                allotorgList.add(costAllotDetail.getString("org.id"));
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("id", "in", allotbillIdList));
            showParameter.setListFilterParameter(new ListFilterParameter(filters, "createtime desc"));
        }
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("pcs_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("orgidList", allotorgList);
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    private void openAllotBillPage(Long allotBillId) {
        if (allotBillId == null) {
            getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "CostAllotDetailList_1",
                    "swc-pcs-formplugin", new Object[0]));
            getView().invokeOperation("refresh");
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotbill");
        QFilter filter = new QFilter("id", "=", allotBillId);
        DynamicObject dynamicObject = helper.queryOne("billstatus", new QFilter[]{filter});
        String status = dynamicObject.getString("billstatus");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("pcs_allotbill");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(allotBillId);
        // Bills in status "A" open editable. Every other status opens read-only.
        if ("A".equals(status)) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);

        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();

        switch (fieldName) {
            case "company.name":
                // Company filters exclude organisations whose admin org type standard number is
                // "1040_S".
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypestd.number", "!=", "1040_S");
                filters.add(companyFilter);
                break;
            case "caltask.payrollgroup.id":
            case PAYROLLGROUP_CONDITION:
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                String checkRightAppId = SWCPermissionServiceHelper
                        .getCheckRightAppId(this.getView(), "1ANC8T4UC434");
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId,
                        "pcs_allotdetail", "47150e89000000ac");
                // Payroll group and scene filters are limited to the orgs the user has permission
                // for. A null result or all-org permission adds no restriction.
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter qFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                    filters.add(qFilter);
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
        // 去除传入的filters中的null，避免查询报错
        Iterator<QFilter> filterIterator = filters.iterator();
        while (filterIterator.hasNext()) {
            QFilter qfilter = filterIterator.next();
            if (qfilter == null) {
                filterIterator.remove();
            }
        }

        switch (fieldName) {
            case "company.id":
            case "company.name":
                List<QFilter> companyFilters = args.getQfilters();
                QFilter companyFilter = new QFilter("adminorgtype.adminorgtypestd.number", "!=", "1040_S");
                companyFilters.add(companyFilter);
                break;
            case "caltask.id":
            case CALTASK_NAME:

                // Removes any incoming status condition so calculation tasks of every status can
                // be picked.
                Iterator<QFilter> iterator = filters.iterator();
                while (iterator.hasNext()) {
                    QFilter qfilter = iterator.next();
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        iterator.remove();
                    }
                }
                break;
            case "persongroup.id":
            case "persongroup.name":
                // Person groups are limited to the ids returned for the "hsas" application.
                QFilter empGroupFilter = new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            case "salaryfile.id":
            case "salaryfile.number":
                // Replaces any incoming status condition with one allowing only "C" and "E".
                Iterator<QFilter> statusIterator = filters.iterator();
                while (statusIterator.hasNext()) {
                    QFilter qfilter = statusIterator.next();
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        statusIterator.remove();
                    }
                }
                filters.add(new QFilter("status", "in", new String[]{"C", "E"}));
                break;
            case "costitem.id":
            case "costitem.name":
                CostItemMapService costItemMapService = new CostItemMapService();
                // Cost item and adapter choices are narrowed by CostItemMapService for
                // pcs_allotdetail. It receives the filter list and this view.
                costItemMapService.addCostItemFilter(filters, "pcs_allotdetail", this.getView());
                break;
            case "costadapter.id":
            case COSTADAPTER_NAME:
                CostItemMapService service = new CostItemMapService();
                service.addCostAdapterFilter(filters, "pcs_allotdetail", this.getView());
                break;
            case "caltask.payrollgroup.id":
            case PAYROLLGROUP_CONDITION:
            case "caltask.payrollscene.id":
            case "caltask.payrollscene.name":
                String checkRightAppId = SWCPermissionServiceHelper
                        .getCheckRightAppId(this.getView(), "1ANC8T4UC434");
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId,
                        "pcs_allotdetail", "47150e89000000ac");
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter qFilter = new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs());
                    filters.add(qFilter);
                }
                break;
            default:
                break;

        }

    }

    /**
     * Same context test as isCostAllotTaskView, but it also requires CostHelper.isEnableCost. It
     * drives button visibility, column removal and filter removal.
     */
    private boolean isAllotTask() {
        IFormView parentView = getView().getParentView();
        boolean flag = Boolean.FALSE;
        if (parentView instanceof ListView) {
            String billFormId = ((ListView) parentView).getBillFormId();
            flag = SWCStringUtils.equals("pcs_allottask", billFormId);
            if (flag) {
                flag = CostHelper.isEnableCost() && getView().getFormShowParameter().getCustomParam("costAllocationPkId") != null;
            }
        }
        return flag;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actId) {
            case "pcs_costallottaskscheme":
                // A null return from the scheme dialog does nothing.
                if (returnData == null) {
                    return;
                }

                Map<String, Object> map = (Map<String, Object>) returnData;
                // If the returned map holds "isChange", the cost allocation list opens in a new
                // tab and no generation happens.
                if (map.containsKey("isChange")) {
                    ListShowParameter showParameter = new ListShowParameter();
                    showParameter.setBillFormId("pcs_costallocation");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    CalStepHelper.setPageDrawer(this.getView(), showParameter);
                    getView().showForm(showParameter);
                    return;
                }
                // The task id is converted to Long; null or 0 stops here. For example, a returned
                // "123" becomes 123L and generation continues.
                Long calTaskId = ObjectConverter.convert(map.get("caltaskid"), Long.class, true);
                if (calTaskId == null || calTaskId == 0L) {
                    return;
                }
                String strategy = (String) map.get("generatestrategy");
                String salaryFile = "";
                // Only strategy "2" carries a salary file, converted to a string. Other strategies
                // pass an empty salaryFile.
                if (SWCStringUtils.equals("2", strategy)) {
                    Object salaryFileInMap = map.get("salaryfile");
                    if (salaryFileInMap != null) {
                        salaryFile = salaryFileInMap.toString();
                    }
                }
                dealCostAllotDetails(calTaskId, strategy, salaryFile);
                break;
            case "pcs_costallotdetailprog":
                // Only a map return with operationkey "viewrecord" opens the calculation report
                // for the returned record id.
                if (returnData instanceof Map<?, ?>) {
                    Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                    String operationkey = String.valueOf(returnDataMap.get("operationkey"));
                    if ("viewrecord".equals(operationkey)) {
                        String costAllotDetailRecordId = String.valueOf(returnDataMap.get("costallotdetailrecordid"));
                        this.openCostRecord(costAllotDetailRecordId);
                    }
                }
                // The list refreshes after the progress dialog closes, whatever it returned.
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    private void dealCostAllotDetails(Long calTaskId, String strategy, String salaryFile) {
        long userId = RequestContext.get().getCurrUserId();
        // Requires a fixed permission on pcs_allotdetail for the current user. It is checked
        // before any data-level check.
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434",
                "pcs_allotdetail", "0=KX5+RE6N4W");
        if (!hasPerm) {
            getView().showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostAllotDetailList_8",
                    "swc-pcs-formplugin", new Object[0]));
            return;
        }
        // Then it requires at least one calculation record of this task that the user may generate
        // details for.
        if (!CostAllotHelper.checkGenerateAllotPerm(calTaskId, this.getView())) {
            getView().showErrorNotification(ResManager.loadKDString("权限内无可生成分摊明细的核算记录。", "CostAllotDetailList_9",
                    "swc-pcs-formplugin", new Object[0]));
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        // The task id is cached as a one-item JSON list, for example task 123 gives [123], and
        // also as a plain string. The strategy is stored next to it, and the salary file is added
        // only for strategy "2".
        pageCache.put("caltaskids", SerializationUtils.toJsonString(Lists.newArrayList(calTaskId)));
        pageCache.put("generatestrategy", strategy);
        pageCache.put("caltaskid", calTaskId + "");
        if (SWCStringUtils.equals("2", strategy)) {
            getView().getPageCache().put("salaryfile", salaryFile);
        }
        AllotDetailHelper allotDetailHelper = new AllotDetailHelper();
        allotDetailHelper.dealCostAllotDeatail(getView(), this.getClass().getName(), strategy, salaryFile);
    }

    // 查看任务成本记录
    private void openCostRecord(String costAllotDetailRecordId) {

        // Opens calculation records with recordtype "1" in a new tab. The given record id is
        // always passed as the recordid parameter, even when empty.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId("pcs_costrecord");
        showParameter.setCustomParam("recordid", costAllotDetailRecordId);
        showParameter.setCaption(ResManager.loadKDString("成本分摊计算报告", "CostAllotDetailList_6", "swc-pcs-formplugin", new Object[0]));
        // 成本记录类型recordtype = 1
        QFilter filter = new QFilter("recordtype", "=", "1");
		// 核算任务
		Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
		// The task filter comes from the single calTaskId parameter when it is present. Otherwise
		// it comes from the calTaskIds list, converted to Long. With neither, every type-1 record
		// is listed.
		if (calTaskId != null) {
            filter.and(new QFilter("caltask.id", "=", calTaskId));
        } else {
            // 核算任务集合
            List<Object> calTaskIds = (List<Object>) this.getView().getFormShowParameter().getCustomParam("calTaskIds");
            if (!SWCBaseUtils.isEmpty(calTaskIds)) {
                List<Long> calTaskIdsLong = calTaskIds.stream()
                        .map(ele -> ObjectConverter.convert(ele, Long.class, true)).collect(Collectors.toList());
                filter.and(new QFilter("caltask.id", "in", calTaskIdsLong));
            }
        }

        // Reuses the show parameter's existing ListFilterParameter and replaces only its filter.
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        showParameter.setListFilterParameter(listFilterParameter);

        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);

    }
}
