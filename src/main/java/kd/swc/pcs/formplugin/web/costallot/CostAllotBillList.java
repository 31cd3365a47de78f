/*
 * Backs the cost allotment bill list page and extends SWCAdminOrgPermList. It limits rows to the
 * organizations the user may see and loads data through CostAllotBillProvider. It hides the submit
 * button, the finance status columns and the finance status filter fields, based on the finance
 * switch and the configured target system. filterContainerSearchClick stores the searched filter
 * values in the page cache, and filterContainerInit reapplies them as defaults, together with bill
 * numbers and org ids passed in as custom parameters. The operation hooks open the bill creation
 * dialog, audit bills after submit, export, and show allotment detail lists.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.business.costallotbill.service.CostAllotBillExportService;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costmap.service.CostItemMapService;
import kd.swc.pcs.common.constants.CostBillTargetSystemEnum;

public final class CostAllotBillList extends SWCAdminOrgPermList {

	private static final Log LOGGER = LogFactory.getLog(CostAllotBillList.class);

    /**
     * Adds an org IN filter built from the permitted organizations. It returns without adding any
     * filter when the user has all-org permission, and it adds none when the permission result is
     * null.
     */
    @Override
    public void setFilter(SetFilterEvent args) {
		// 按有权限的行政组织过滤
		String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
		// getHavePermOrgId passes the same app, entity and permission arguments, so the row filter
		// and the default org for new bills must be changed together.
		HasPermOrgResult permOrgs =  SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, "pcs_allotbill",
				"47150e89000000ac");
        if(permOrgs!=null) {
        	if(permOrgs.hasAllOrgPerm()){
        		LOGGER.info("CostAllotBillList hava all org perm ");
        		return;
        	}
        	List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
        	QFilter qFilter = new QFilter("org","in",hasPermOrgs);
        	if(hasPermOrgs != null) {
        		LOGGER.info("CostAllotBillList hava org perm:{}", hasPermOrgs);
        	}
            args.getQFilters().add(qFilter);
        }
    }
    /**
     * Only the cost adapter filter fields, by id or by name, get the extra restriction from
     * CostItemMapService. F7 lookups for other fields keep only what the parent class added.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        CostItemMapService service = new CostItemMapService();
        switch (fieldName){
            case "costadapter.id":
            case "costadapter.name":
                service.addCostAdapterFilter(filters, "pcs_allotbill", this.getView());
                break;
        }
    }


    /**
     * Replaces the default list data provider, so every row of this list is loaded through
     * CostAllotBillProvider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new CostAllotBillProvider());
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The submit button's visibility follows the finance switch read from CostCfgHelper each
        // time the list binds data.
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        // true是打开，false是关闭
        this.getView().setVisible(financeFlag, "submit");
    }

    /**
     * Column rules: with finance off, both financingstatus and finaccountstatus are removed. With
     * finance on and a target system other than the KINGDEE_GALAXY code, only finaccountstatus is
     * removed. With finance on and that code, both columns stay. filterContainerInit applies the
     * same rules to the filter fields, so change the two methods together.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        String targetSystem = CostAllotBillHelper.getTargetSystem();
        boolean isGalaxy = SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_GALAXY.getCode());
        if (!financeFlag) {
            List<IListColumn> cols = args.getListColumns();
            cols.removeIf(col -> SWCStringUtils.equals("financingstatus", col.getListFieldKey())
                    || SWCStringUtils.equals("finaccountstatus", col.getListFieldKey()));
        } else if (!isGalaxy) {
            List<IListColumn> cols = args.getListColumns();
            cols.removeIf(col -> SWCStringUtils.equals("finaccountstatus", col.getListFieldKey()));
        }
    }

    /**
     * Sets the display scale of amountsum from the precision of the row's cost adapter currency.
     * It falls back to 2 decimals when the row type has no costadapter property.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DataEntityPropertyCollection properties = e.getRowData().getDataEntityType().getProperties();
        // A row type that yields no property collection keeps its default scale, because the
        // method returns before any scale is set.
        if (properties == null) {
            return;
        }
        int assuCurPrecision = 2;
        if (properties.containsKey("costadapter")) {
            // For example, a currency with amtprecision 0 shows amountsum with no decimals, and
            // one with 4 shows four.
            assuCurPrecision = e.getRowData().getInt("costadapter.currency.amtprecision");
        }
        CostAllotDetailHelper.setGridScaleField(e, "amountsum", "costadapter.currency", assuCurPrecision);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key){
            case "submit":
                {
                    // 推送成功后自动审核
                    OperationResult opResult = args.getOperationResult();
                    // Only the bills that submitted successfully are audited. The audit runs
                    // against the bill form id from getEntityId, with the ishasright and
                    // skip-permission variables set to true for that call only.
                    List<Object> successPkIds = opResult.getSuccessPkIds();
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("ishasright", "true");
                    operateOption.setVariableValue("skipCheckDataPermission", "true");
                    operateOption.setVariableValue("skipCheckSpecialDataPermission", "true");
                    OperationResult auditResult = OperationServiceHelper.executeOperate("audit", this.getEntityId(), successPkIds.toArray(), operateOption);
                    if (!auditResult.isSuccess()) {
                        this.getView().showOperationResult(auditResult);
                    }
                    break;
                }
            case "donothing_unsubmit":
                {
                    // donothing_unsubmit only triggers the refresh operation. That operation comes
                    // back into this method through the refresh case, which calls updateView.
                    this.getView().invokeOperation("refresh");
                    break;
                }
            case "audit":
            case "unaudit":
                {
                    LOGGER.info("afterDoOperation GO IN UNAUDIT");
                    OperationResult result = args.getOperationResult();
                    // Hides the framework's result message for audit and unaudit, including the
                    // audit started automatically after submit.
                    result.setShowMessage(false);
                    break;
                }
            case "donothing_checkallotdetail":
                {
                    // Uses the bill numbers of the currently selected rows, in selection order.
                    List<String> billNoList = this.getBillNoList();
                    CostAllotBillHelper.showAllotDetailList(billNoList, this.getView());
                    break;
                }
            case "donothing_export":
                OperationResult operationResult = args.getOperationResult();
                // Export runs only when the operation produced a result. Otherwise the whole
                // handler returns early.
                if (operationResult == null) {
                    return;
                }
                CostAllotBillExportService costAllotBillExportService = new CostAllotBillExportService();
                costAllotBillExportService.doExport(this.getView());
                break;
            case "refresh":
                this.getView().updateView();
                break;
        }
    }

    /**
     * Returns the bill form id from the list's show parameter, which is the entity the automatic
     * audit after submit is executed against.
     */
    protected String getEntityId() {
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        return listParameter.getBillFormId();
    }

    /**
     * Turns the validation errors of a voucher operation into messages. Each error's voucher pk is
     * mapped through voucherIdMap to an allotment bill id, and that id through billNoRelMap to a
     * bill number. Example: an error on voucher "9" with voucherIdMap {"9": 5} and billNoRelMap
     * {"5": "B01"} gives "B01：" followed by the message. If either lookup misses, the message is
     * added without a prefix.
     */
    private void packageErrorMsgList(Map<String, String> billNoRelMap, Map<String, Long> voucherIdMap, List<String> errorMsgList, OperationResult delVoucherOperateResult) {
        List<ValidateResult> validateErrors = delVoucherOperateResult.getValidateResult().getValidateErrors();
        for(ValidateResult validateResult : validateErrors) {
            List<OperateErrorInfo> errorInfoList = validateResult.getAllErrorInfo();
            for(OperateErrorInfo errorInfo : errorInfoList) {
                String errorMsg = errorInfo.getMessage();
                String voucherId = String.valueOf(errorInfo.getPkValue());
                Long allotBillId = voucherIdMap.get(voucherId);
                String allotBillNo = billNoRelMap.get(String.valueOf(allotBillId));
                if(StringUtils.isNotEmpty(allotBillNo)) {
                    errorMsgList.add(String.format(Locale.ROOT, "%s：", allotBillNo) + errorMsg);
                } else {
                    errorMsgList.add(errorMsg);
                }
            }
        }
    }

    /**
     * Collects the bill number of each selected row. The list is empty when nothing is selected.
     */
    private List<String> getBillNoList() {
        List<String> billNoList = new ArrayList<>();
        IListView view = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = view.getSelectedRows();
        for(ListSelectedRow selectedRow : selectedRows) {
            billNoList.add(selectedRow.getBillNo());
        }
        return billNoList;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumnsList = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();

        // Applies the same finance and target-system rules as beforeCreateListColumns, matched by
        // field name, to both the common and the scheme filter fields.
        boolean financeFlag = CostCfgHelper.isOpenFinance();
        if (!financeFlag) {
            commonFilterColumnsList.removeIf(col -> SWCStringUtils.equals("financingstatus", col.getFieldName())
                    || SWCStringUtils.equals("finaccountstatus", col.getFieldName()));
            schemeFilterColumns.removeIf(col -> SWCStringUtils.equals("financingstatus", col.getFieldName())
                    || SWCStringUtils.equals("finaccountstatus", col.getFieldName()));
        } else {
            String targetSystem = CostAllotBillHelper.getTargetSystem();
            boolean isGalaxy = SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_GALAXY.getCode());
            if (!isGalaxy) {
                commonFilterColumnsList.removeIf(col -> SWCStringUtils.equals("finaccountstatus", col.getFieldName()));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals("finaccountstatus", col.getFieldName()));
            }
        }


        // Restores the last searched value of each field, and the flag that marks a search has
        // happened, from the page cache written by filterContainerSearchClick.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String flag = pageCache.get("flag", String.class);
        for (FilterColumn commonFilterColumn : commonFilterColumnsList) {
            String fieldName = commonFilterColumn.getFieldName();
            String  value = pageCache.get(fieldName, String.class);
            if (value != null && !value.isEmpty()) {
                commonFilterColumn.setDefaultValues(new Object[] {value});
            }

            if (!"org.name".equals(fieldName)) {
                continue;
            }

            // For org.name only: when no value is cached but a search has already happened (flag
            // set), the default becomes an empty string, so a cleared org filter stays cleared.
            // Before any search, the field keeps its configured default.
            if(!StringUtils.isEmpty(value) || !StringUtils.isNotEmpty(flag)) {
                continue;
            }
            commonFilterColumn.setDefaultValues(new Object[] { "" });
        }
        List<FilterColumn> fastFilterColumnsList = args.getFastFilterColumns();
		if (fastFilterColumnsList != null && !fastFilterColumnsList.isEmpty()) {
            ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            for(FilterColumn fastFilterColumn : fastFilterColumnsList) {
                String fieldName = fastFilterColumn.getFieldName();
                // The billno quick filter defaults to the bill numbers passed in the allotBillNo
                // custom parameter. When that parameter is absent or empty, the column is left
                // unchanged.
                if ("billno".equals(fieldName)) {
                    List<Object> allotBillNoList = (List<Object>) formShowParameter.getCustomParam("allotBillNo");
                    if (allotBillNoList == null || allotBillNoList.isEmpty()) {
                        continue;
                    }
                    fastFilterColumn.setDefaultValues(allotBillNoList);
                }
            }
        }

		// This step runs last, so org ids passed in the orgidList custom parameter override any
		// cached or cleared org.name default set above.
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        commonFilterColumnsList.forEach(filterColumn -> {
            String fieldName = filterColumn.getFieldName();
			if (HRStringUtils.equals(fieldName, "org.name")) {
				List<Object> allotorgList = (List<Object>) formShowParameter
						.getCustomParam("orgidList");
				if (allotorgList != null && !allotorgList.isEmpty()) {
					filterColumn.setDefaultValues(allotorgList);
				}
			}
		});

    }

    /**
     * Caches the first value of the current common filter under its field name. Id fields are
     * mapped to name fields (org.id to org.name, costadapter.id to costadapter.name) because
     * filterContainerInit looks values up by column field name. It also sets flag to record that a
     * search happened.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (!CollectionUtils.isEmpty(currentCommonFilter)) {
            String fieldName = (String) currentCommonFilter.get("FieldName").get(0);
            if ("org.id".equals(fieldName)) {
                fieldName = "org.name";
            }
            if ("costadapter.id".equals(fieldName)) {
                fieldName = "costadapter.name";
            }
            List<Object> valueList = currentCommonFilter.get("Value");
            if (CollectionUtils.isEmpty(valueList)) {
                return;
            }
            // Only the first value is kept, so a multi-value selection comes back as a single
            // default.
            String value = (String) valueList.get(0);
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put(fieldName, value);
            pageCache.put("flag", "true");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        FormShowParameter showParameter;
        switch (opKey) {
            case "submit":
                // The isListPage option variable marks this submit as started from the list page,
                // for the operation's own handling.
                formOperate.getOption().setVariableValue("isListPage", "true");
                break;
            case "donothing_createallotbill":
                // The org for the new bill comes from the org.id value in the filter container.
                // When none is set, it falls back to getHavePermOrgId: the first permitted org, or
                // the current org for all-org users.
                String addOrgIdStr = this.getAddOrgIdStr(this.getView());
                if (SWCStringUtils.isEmpty(addOrgIdStr)) {
                    addOrgIdStr = this.getHavePermOrgId();
                }
                showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("pcs_allotbillcreate");
                showParameter.setCustomParam("billaddorgidstr", addOrgIdStr);
                // Registers this plugin as the close callback with action id pcs_allotbillcreate,
                // so the dialog's close event comes back here.
                showParameter.setCloseCallBack(new CloseCallBack(this, "pcs_allotbillcreate"));
                this.getView().showForm(showParameter);
            default:
        }
    }

    /**
     * Returns the current request's org id for users with all-org permission and the first
     * permitted org for everyone else. It returns "0" when the permission result is null or the
     * permitted list is empty.
     */
    private String getHavePermOrgId() {
        String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId, "pcs_allotbill", "47150e89000000ac");
        long orgId = 0L;
        if (hasPermOrgResult != null) {
            boolean isAllUser = hasPermOrgResult.hasAllOrgPerm();
            if (!isAllUser) {
                List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
                if (!CollectionUtils.isEmpty(hasPermOrgs)) {
                    orgId = hasPermOrgs.get(0);
                }
            } else {
                orgId = RequestContext.get().getOrgId();
            }
        }
        return String.valueOf(orgId);
    }

    /**
     * Reads the cached filter values of the filtercontainerap control. It returns, as a string,
     * the first value of the first customfilter entry whose field is org.id. It returns an empty
     * string when any layer is missing or no org.id entry has a value.
     */
    private String getAddOrgIdStr(IFormView view) {
        String orgStr = "";
        FilterContainer filterContainer = view.getControl("filtercontainerap");
        if (filterContainer == null) {
            return orgStr;
        }
        FilterContainerFilterValues cachedFilterValues = filterContainer.getCachedFilterValues();
        if (cachedFilterValues == null) {
            return orgStr;
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = cachedFilterValues.createMapFilterValues();
        if (filterValues == null) {
            return orgStr;
        }
        List<Map<String, List<Object>>> customFilter = filterValues.get("customfilter");
        if (customFilter == null || CollectionUtils.isEmpty(customFilter)) {
            return orgStr;
        }
        for (int i = 0, size = customFilter.size(); i < size; i++) {
            Map<String, List<Object>> resultMap = customFilter.get(i);
            String fieldName = (String)resultMap.get("FieldName").get(0);
            if (SWCStringUtils.isNotEmpty(fieldName) && "org.id".equals(fieldName)) {
                List<Object> values = resultMap.get("Value");
                if (CollectionUtils.isEmpty(values)) {
                    continue;
                }
                orgStr = String.valueOf(values.get(0));
                return orgStr;
            }
        }
        return orgStr;
    }
}
