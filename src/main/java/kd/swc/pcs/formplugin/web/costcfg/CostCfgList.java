/*
 * Drives the cost-setting bill list. It narrows filter-panel lookups for the adapter and structure
 * fields, hides editing controls on history lists, and reissues unconfirmed submit and audit with
 * a confirm flag. It also handles export, import and the update of combination dimension values.
 * The update runs from the toolbar for the selected rows, or for every record of the bill's cost
 * type when nothing is selected, and from four hyperlink columns for one record. Records are read
 * under data-permission filters, grouped by cost adapter and sent to CostCfgUpdateHelper in
 * batches. The shared app cache records which bill forms are being updated and by whom, and the
 * page cache holds the percentage that the progress dialog reads.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcfg.service.CostCfgExportService;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;
import kd.swc.pcs.business.upgrade.CostCfgUpdateHelper;
import kd.swc.pcs.common.constants.CostExportConstants;

/**
 * @Description 成本设置单据列表
 */
public final class CostCfgList extends SWCDataBaseList {

    private static final Log logger = LogFactory.getLog(CostCfgList.class);

    /**
     * 导入数据操作key
     */
    private static final String OP_IMPORT_DATA = "donothing_import";

    /**
     * The id and name forms of each field get the same filter. CostItemMapService appends its
     * conditions to the event's own filter list, so they apply to the lookup this event is
     * building, scoped by the list's bill form id.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        IListView listView =  (IListView) this.getView();
        String parentBillFormId = listView.getBillFormId();
        CostItemMapService service = new CostItemMapService();
        switch (fieldName) {
            case "costadapter.id":
            case "costadapter.name":
                // 添加适配器单据实体筛选
                service.addCostAdapterFilter(filters, parentBillFormId, this.getView());
                break;
            case "coststru.id":
            case "coststru.name":
            case "coststru.alldimensionname":
                // 添加成本维度筛选
                service.addCostStruFilter(filters, parentBillFormId, this.getView());
                break;
            default:break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The provider is replaced with one whose isOnlyPK4SelectedAllRows returns true. The
        // toolbar update reads only getPrimaryKeyValue from each selected row, so it needs nothing
        // else from the selection.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            protected boolean isOnlyPK4SelectedAllRows() {
                return true;
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean hisListFlag = BaseDataHisHelper.isHisList(this.getView());
        if (hisListFlag) {
            // 历史列表不可以修改、导入
            this.getView().setVisible(Boolean.FALSE, new String[] {"updatedimvalue", "baritemap1"});
        }
    }
    
    /**
     * Does nothing when the list is opened as a lookup. Otherwise a click in any of the four
     * number columns updates the combination value of that one row. This path opens no progress
     * dialog and does not refresh the list.
     */
    @Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // F7 弹窗模式下跳过钩子处理
        if (listShowParameter.isLookUp()) {
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (SWCStringUtils.equals("source_number", fieldName)
        		|| SWCStringUtils.equals("source_empnumber", fieldName)
                || SWCStringUtils.equals("source_employee_empnumber", fieldName)
                || SWCStringUtils.equals("creatorobj_employee_empnumber", fieldName)) {
        	// 单个更新组合值
        	this.updateDimValueByHyperLink(args);
        }
     }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The confirm variable defaults to false, so the first submit or audit from the list is
        // cancelled here and reissued by invokeSaveOperation with confirm set to true. The
        // reissued call reads true and passes through, so it is not cancelled again.
        boolean isConfirm = Boolean.parseBoolean(formOperate.getOption().getVariableValue("confirm", String.valueOf(false)));
        boolean isNeedCancel = this.isNeedCancel(opKey, isConfirm);
        if (isNeedCancel){
            args.setCancel(true);
            invokeSaveOperation(opKey);
        }
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Export runs CostCfgExportService against this view, import opens the modal start page,
		// and the update key starts the combination-value update. Other keys get no extra
		// handling.
		switch (operateKey) {
		case "donothing_export_list":
			CostCfgExportService costCfgExportService = new CostCfgExportService();
			costCfgExportService.doExport(this.getView());
			break;
		case OP_IMPORT_DATA:
			this.openImportWindow();
			break;
		case "donothing_updatedimvalue":
			this.updateCostCfgDimValueByFrom();
			break;
		default:break;
		}
	}

	/**
     * @description 打开导入弹窗并初始化参数
     */
    private void openImportWindow() {
        IListView listView = (IListView) this.getView();
        String costCfgName = listView.getFormShowParameter().getCaption();
        FormShowParameter importShowParameter = new FormShowParameter();
        // The bill form id is passed as entityid so the import page gets the entity of this list.
        // The caption reuses this list's caption, so a list titled X opens a page titled
        // "X成本设置导入起始页".
        importShowParameter.setCustomParam("entityid", listView.getBillFormId());
        importShowParameter.setFormId("pcs_costcfgimportstart");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter
            .setCaption(ResManager.loadKDString("{0}成本设置导入起始页", "CostCfgList_1", "swc-pcs-formplugin",
                new Object[] {costCfgName}));
        // The callback id equals the form id, which closedCallBack matches to refresh the list
        // after a successful import.
        importShowParameter.setCloseCallBack(new CloseCallBack(this, "pcs_costcfgimportstart"));
        this.getView().showForm(importShowParameter);
    }

    /**
     * Reissues opKey with confirm set to true, which beforeDoOperation lets through. It also sets
     * bill_list to true for that operation.
     */
    private void invokeSaveOperation(String opKey) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("confirm", "true");
        option.setVariableValue("bill_list", "true");
        this.getView().invokeOperation(opKey, option);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actId = closedCallBackEvent.getActionId();
        // 关闭更新组合进度条弹窗
        if ("updatedimvaluecallback".equals(actId)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("更新组合值成功。", "CostCfgList_6", "swc-pcs-formplugin"));
            return;
        }
        Object returnDataObj =  closedCallBackEvent.getReturnData();
        // Any other dialog that closes without return data is ignored.
        if (ObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        if ("pcs_costcfgimportstart".equals(actId)) {
            Map<String, String> returnData = (Map<String, String>) returnDataObj;
            String isSuccess = returnData.get("issuccess");
            // Only an issuccess value of "true" refreshes the list and shows success. Any other
            // value, or a missing key, leaves the list as it is.
            if ("true".equals(isSuccess)) {
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "CostCfgList_2", "swc-pcs-formplugin"));
            }
        }
    }

    /**
     * 未确认的提交、审核操作需要取消，并携带确认参数重新执行
     * @return boolean true-需要取消，false-不需要取消
     */
    private boolean isNeedCancel(String opKey, boolean isConfirm) {
        // Only submit and audit are affected. Every other key, and any call that already carries
        // confirm, runs unchanged.
        if (!isConfirm && ("submit".equals(opKey) || "audit".equals(opKey))) {
            return true;
        }
        return false;
    }
    
    /**
     * Nothing runs, and the list is not refreshed, while another update blocks this bill form.
     * Otherwise the list is refreshed after the update, whether it covered the selected rows or
     * the whole type.
     */
    private void updateCostCfgDimValueByFrom() {
        IListView listView = (IListView) this.getView();
        String billFormId = listView.getBillFormId();
        if (this.isUpdateDimValue(billFormId)) {
            return;
        }
    	ListSelectedRowCollection selectedRows = listView.getSelectedRows();
    	if (selectedRows.isEmpty()) {
    		this.updateCostCfgDimValueByType(billFormId);
    	} else {
    		List<Long> idList = new ArrayList<>(10);
    		for (ListSelectedRow selectedRow : selectedRows) {
    			Object idObj = selectedRow.getPrimaryKeyValue();
    			// Each primary key is converted through its string form, so a numeric key or a
    			// numeric string both become a Long.
    			idList.add(Long.valueOf(String.valueOf(idObj)));
    		}
    		this.updateCostCfgDimValueBySelect(billFormId, idList);
    	}
    	this.getView().invokeOperation("refresh");
    }
    
    
    /**
     * 校验是否可更新组合值
     * @return true：不可更新，false：可以更新
     */
    private boolean isUpdateDimValue(String billFormId) {
        // The cache is shared by all users of the pcs app. If this bill form id is in the
        // in-progress list, the cached name and number identify who is updating it. A true result
        // means the update is blocked.
        ISWCAppCache appCache = SWCAppCache.get("pcs");
        List<String> billFormIdList = (List<String>) appCache.get("updatedimvaluetypelist", List.class);
        if (!CollectionUtils.isEmpty(billFormIdList) && billFormIdList.contains(billFormId)) {
            String userName = appCache.get("updatedimvalueusername", String.class);
            String userNumber = appCache.get("updatedimvalueusernumber", String.class);
            String message = ResManager.loadKDString("{0}（{1}）正在更新组合值，请稍后再试。", "CostCfgList_4", "swc-pcs-formplugin", userName, userNumber);
            this.getView().showTipNotification(message);
            return true;
        }
        // A value of "1" under updatedimvaluetask blocks updates for every bill form, whatever the
        // in-progress list holds.
        String updateDimValueTask = appCache.get("updatedimvaluetask", String.class);
        if ("1".equals(updateDimValueTask)) {
            String message = ResManager.loadKDString("系统正在更新组合值，请稍后再试。", "CostCfgList_5", "swc-pcs-formplugin");
            this.getView().showTipNotification(message);
            return true;
        }
        return false;
    }

    /**
     * Selects by the cost-setting type mapped from the bill form id, narrowed by the user's data
     * permissions. An empty result is logged and returns before any cache flag or progress dialog
     * is set.
     */
    private void updateCostCfgDimValueByType(String billFormId) {
        Long costCfgTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);
        QFilter typeFilter = new QFilter("sourcetype.id", "=", costCfgTypeId);
        this.addPermFilter(billFormId, typeFilter);
        logger.info("CostCfgList updateCostCfgDimValueByType  filter : {}", typeFilter);
        String props = SWCEntityServiceHelper.getSelectProperties(billFormId);
        DynamicObject[] costCfgQueryArray = costCfgHelper.query(props, new QFilter[] {typeFilter});
        if (costCfgQueryArray == null || costCfgQueryArray.length == 0) {
            logger.info("CostCfgList costCfgQueryArray is empty");
            return;
        }
        this.updateCostCfgDimValueByAdaption(billFormId, costCfgQueryArray);
    }

    /**
     * Works like the type path but filters on boid in the selected ids. Selected rows outside the
     * user's data permissions drop out of the query.
     */
    private void updateCostCfgDimValueBySelect(String billFormId, List<Long> idList) {
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);
        QFilter idFilter = new QFilter("boid", "in", idList);
		this.addPermFilter(billFormId, idFilter);
        logger.info("CostCfgList updateCostCfgDimValueByFrom select row filter : {}", idFilter);
        String props = SWCEntityServiceHelper.getSelectProperties(billFormId);
        DynamicObject[] costCfgQueryArray = costCfgHelper.query(props, new QFilter[] {idFilter});
        if (costCfgQueryArray == null || costCfgQueryArray.length == 0) {
            logger.info("CostCfgList costCfgQueryArray is empty");
            return;
        }
        this.updateCostCfgDimValueByAdaption(billFormId, costCfgQueryArray);
    }

	/**
	 * Adds the user's data-rule conditions for this bill form to the given filter through and(),
	 * passing the two fixed ids to the permission service as they stand. A null filter is left
	 * alone, an empty rule list adds nothing, and a null rule list adds a condition that no row
	 * meets.
	 */
	private void addPermFilter(String billFormId, QFilter filter) {
		if (filter == null) {
			return;
		}
		List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter("1ANC8T4UC434", billFormId, "4715a0df000000ac");
		if (authorizedDataRuleQFilter != null) {
			for (QFilter authFilter : authorizedDataRuleQFilter) {
				filter.and(authFilter);
			}
		} else {
			// 无数据权限时查不到任何数据
			filter.and(new QFilter("1", "!=", 1));
		}
	}

    /**
     * The order of steps matters. The form is marked busy and the user is cached before the dialog
     * opens, so isUpdateDimValue blocks another start meanwhile. The mark is removed after
     * progress has been set to 100, or when the update fails.
     */
    private void updateCostCfgDimValueByAdaption(String billFormId, DynamicObject[] costCfgQueryArray) {
        Map<Long, List<DynamicObject>> adapterAndCostCfgListMap = this.getAdapterAndCostCfgListMap(costCfgQueryArray);
        // If grouping yields nothing, no lock is set and no dialog is shown.
        if (CollectionUtils.isEmpty(adapterAndCostCfgListMap)) {
            return;
        }
        // 添加更新提示信息
        ISWCAppCache appCache = SWCAppCache.get("pcs");
        this.addUpdateRemark(billFormId, appCache);
        try {
            // 缓存更新人姓名和工号，方便提示使用
            this.cachePersonNameAndNumber(appCache);
            this.openCostProgress();
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // Progress is reset to zero and an earlier export's url is dropped, so the dialog neither
            // starts from a value nor downloads a file left in this page cache by an earlier run.
            pageCache.put("progress", CostExportConstants.DOUBLE_ZERO);
            pageCache.remove("url");
            int finishCount = 0;
            // total counts every queried record. Each record falls into exactly one adapter group, so
            // finishCount equals total after the last batch.
            int total = costCfgQueryArray.length;
            for (Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = adapterAndCostCfgListMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Long, List<DynamicObject>> entry = iterator.next();
                Long costAdaptionId = entry.getKey();
                List<DynamicObject> costCfgList = entry.getValue();
                if (CollectionUtils.isEmpty(costCfgList)) {
                    continue;
                }
                logger.info("CostCfgList costAdaptionId : {}, costCfgList size : {}", costAdaptionId, costCfgList.size());
                // 防止一次更新太多，分批更新
                List<List<DynamicObject>> costCfgPartitionList = Lists.partition(costCfgList, CostExportConstants.PAGE_SIZE);
                for (List<DynamicObject> subCostCfgPartitionList : costCfgPartitionList) {
                    CostCfgUpdateHelper.updateCostCfgDimValue(billFormId, costAdaptionId, subCostCfgPartitionList);
                     // 更新进度条
                    finishCount += subCostCfgPartitionList.size();
                    // The fraction is rounded half-up to two decimals before scaling. For example, 3
                    // of 7 done gives 0.4286, then 0.43, then 43.00, and 43 is stored.
                    int progress = new BigDecimal(String.valueOf(finishCount)).divide(new BigDecimal(String.valueOf(total)), 2, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).intValue();
                    pageCache.put("progress", progress);
                    pageCache.saveChanges();
                }
            }
         // 将进度条改为完成状态
            pageCache.put("progress", CostExportConstants.DOUBLE_HUNDRED);
            pageCache.saveChanges();
        } finally {
         // 清除更新提示信息
            List<String> billFormIdList = (List<String>) appCache.get("updatedimvaluetypelist", List.class);
            // List.remove(Object) drops one occurrence of this form id, which releases the mark that
            // addUpdateRemark set.
            billFormIdList.remove(billFormId);
            appCache.put("updatedimvaluetypelist", billFormIdList);
        }
    }

    /**
     * Appends the form id to the shared in-progress list, starting a new list when the cache holds
     * none. isUpdateDimValue reads this list to block further updates of the same form.
     */
    private void addUpdateRemark(String billFormId, ISWCAppCache appCache) {
        List<String> billFormIdList = (List<String>) appCache.get("updatedimvaluetypelist", List.class);
        if (CollectionUtils.isEmpty(billFormIdList)) {
            billFormIdList = new ArrayList<>();
        }
        billFormIdList.add(billFormId);
        appCache.put("updatedimvaluetypelist", billFormIdList);
    }

    
    /**
     * @Description 缓存更新人姓名和工号，方便提示使用
     */
    private void cachePersonNameAndNumber(ISWCAppCache appCache) {
        Long userId = RequestContext.get().getCurrUserId();
        DynamicObject userDy = CostSetUpHelper.getUserDyById(userId);
        // If no user record is found, the cached name and number keep whatever values they held
        // before.
        if (userDy != null) {
            String name = userDy.getString("name");
            String number = userDy.getString("number");
            appCache.put("updatedimvalueusername", name);
            appCache.put("updatedimvalueusernumber", number);
        }
    }

    /**
     * Groups records by costadapter.id, keeping query order within each group. For example,
     * records with adapters 5, 7 and 5 give {5: [first, third], 7: [second]}.
     */
    private Map<Long, List<DynamicObject>> getAdapterAndCostCfgListMap(DynamicObject[] costCfgQueryArray) {
        Map<Long, List<DynamicObject>> adapterAndCostCfgListMap = new HashMap<Long, List<DynamicObject>>(16);
        for (DynamicObject costCfgQueryDy : costCfgQueryArray) {
            long costAdapterId = costCfgQueryDy.getLong("costadapter.id");
            List<DynamicObject> costCfgList = adapterAndCostCfgListMap.get(costAdapterId);
            // isEmpty also covers the null returned for an adapter not yet in the map.
            if (CollectionUtils.isEmpty(costCfgList)) {
                costCfgList = new ArrayList<>();
            }
            costCfgList.add(costCfgQueryDy);
            adapterAndCostCfgListMap.put(costAdapterId, costCfgList);
        }
        return adapterAndCostCfgListMap;
        
    }
    
    /**
     * The dialog reads progress from this list's page cache through its parent view. The
     * operatekey value updatedimvaluetypelist makes it show the updating text instead of the
     * export text, and closing it fires the updatedimvaluecallback handled in closedCallBack.
     */
    private void openCostProgress() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("pcs_costcommonprogress");
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCustomParam("title", ResManager.loadKDString("更新组合值", "CostCfgList_3", "swc-pcs-formplugin"));
        para.setCustomParam("pageId", this.getView().getPageId());
        para.setCustomParam("operatekey", "updatedimvaluetypelist");
        para.setCloseCallBack(new CloseCallBack(this, "updatedimvaluecallback"));
        this.getView().showForm(para);
    }

    private void updateDimValueByHyperLink(HyperLinkClickArgs args) {
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // The clicked row's primary key is matched against boid with permission rules added. A row
        // the user may not access therefore returns nothing, and nothing is updated.
        Long costCfgId = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        IListView listView = (IListView) this.getView();
        String billFormId = listView.getBillFormId();
        SWCDataServiceHelper costCfgHelper = new SWCDataServiceHelper(billFormId);
        QFilter idFilter = new QFilter("boid", "=", costCfgId);
        this.addPermFilter(billFormId, idFilter);
        logger.info("CostCfgList updateDimValueByHyperLink filter : {}", idFilter);
        String props = SWCEntityServiceHelper.getSelectProperties(billFormId);
        DynamicObject[] costCfgQueryResult = costCfgHelper.query(props, new QFilter[] {idFilter});
        if (costCfgQueryResult.length == 0) {
            logger.info("CostCfgList updateDimValueByHyperLink costCfgQueryResult is empty");
            return;
		}
        // One adapter id is taken from the first result and used for the whole result list.
        long costAdaptionId = costCfgQueryResult[0].getLong("costadapter.id");
        List<DynamicObject> costCfgList = Arrays.asList(costCfgQueryResult);
        CostCfgUpdateHelper.updateCostCfgDimValue(billFormId, costAdaptionId, costCfgList);
	}
    
}
