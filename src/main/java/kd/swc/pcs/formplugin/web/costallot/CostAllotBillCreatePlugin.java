/*
 * Drives a popup form that builds cost allocation bills for the list page that opened it. The form
 * opens only when it has a parent page. It seeds a wide default date range and an optional org
 * passed by the parent. It keeps the task and date fields hidden until caltaskaccord picks which
 * one applies. The org, cost adaption and task lookups are narrowed in beforeF7Select, each
 * needing the field before it, and changing org clears the adaption and split rule. On OK,
 * permission and field checks run first, then packageValue gathers the form values for
 * CostBuildAllotBillService, and on success the parent is notified and refreshed and this form
 * closes.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costallot.CostSplitHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * Serves as both the form plugin and the F7 listener for three base data fields, so one
 * beforeF7Select handles all of them, told apart by property name.
 */
public final class CostAllotBillCreatePlugin extends SWCDataBaseList implements BeforeF7SelectListener {

	private final static Log logger = LogFactory.getLog(CostAllotBillCreatePlugin.class);

	private static final String BTN_OK = "btnok";

	private static final String CAL_TASK = "caltask";

	private static final String DATE_RANGE_FIELD = "daterangefield";

	/**
	 * Values of caltaskaccord: zero hides both the task and date fields, one and two show only the
	 * date range, and three shows only the task field and makes packageValue send no dates.
	 */
	private static final String CAL_TASK_ACCORD_ZERO = "0";

	private static final String CAL_TASK_ACCORD_ONE = "1";

	private static final String CAL_TASK_ACCORD_TWO = "2";

	private static final String CAL_TASK_ACCORD_THREE = "3";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		FormShowParameter showParameter = (FormShowParameter) e.getSource();
		String parentPageId = showParameter.getParentPageId();
		// Opening without a parent page is cancelled, because the OK handler notifies and
		// refreshes the parent view.
		if (SWCStringUtils.isEmpty(parentPageId)) {
			e.setCancel(true);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		initDateRangeFieldValue();
		// Both fields start hidden; a change to caltaskaccord later shows the one that applies.
		this.getView().setVisible(Boolean.FALSE, new String[] { CAL_TASK, DATE_RANGE_FIELD });
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// OK is the only button that click reacts to.
		addClickListeners(new String[] { BTN_OK });

		BasedataEdit costAdaptionBaseEdit = this.getView().getControl("costadaption");
		costAdaptionBaseEdit.addBeforeF7SelectListener(this);

		final BasedataEdit calTaskBaseEdit = this.getView().getControl(CAL_TASK);
		calTaskBaseEdit.addBeforeF7SelectListener(this);

		BasedataEdit orgEdit = this.getView().getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propertyName = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		switch (propertyName) {
		case "caltaskaccord":
			setVisibleByCalTaskAccord(changeData[0]);
			break;
		case "costadaption":
			setSplitBillRuleByAdaption(changeData[0]);
			break;
		case "org":
			// Adaptions are filtered by org and the split rule follows the adaption, so both are
			// cleared when the org changes.
			this.getView().getModel().setValue("costadaption", null);
			this.getView().getModel().setValue("splitbillrule", null);
			break;
		default:
			break;
		}
	}

	/**
	 * Looks up the split bill rule tied to the chosen adaption and writes its id into
	 * splitbillrule, or clears the field when there is no such rule. A null new value returns
	 * early and leaves the rule as it was; the org branch clears it separately.
	 */
	private void setSplitBillRuleByAdaption(final ChangeData changeData) {
		DynamicObject costAdaption = (DynamicObject) changeData.getNewValue();
		if (costAdaption == null) {
			return;
		}
		long costAdaptionId = costAdaption.getLong("id");
		DynamicObject splitBillRuleDy = CostSplitHelper.getSplitBillRuleByAdaptionId(costAdaptionId);
		if (splitBillRuleDy != null) {
			long splitBillRuleDyId = splitBillRuleDy.getLong("id");
			this.getView().getModel().setValue("splitbillrule", splitBillRuleDyId);
		} else {
			this.getView().getModel().setValue("splitbillrule", null);
		}

	}

	private void setVisibleByCalTaskAccord(final ChangeData changeData) {
		String calTaskAccord = (String) changeData.getNewValue();
		switch (calTaskAccord) {
		case CAL_TASK_ACCORD_ZERO:
			this.getView().setVisible(Boolean.FALSE, new String[] { CAL_TASK });
			this.getView().setVisible(Boolean.FALSE, new String[] { DATE_RANGE_FIELD });
			break;
		case CAL_TASK_ACCORD_ONE:
		case CAL_TASK_ACCORD_TWO:
			this.getView().setVisible(Boolean.FALSE, new String[] { CAL_TASK });
			this.getView().setVisible(Boolean.TRUE, new String[] { DATE_RANGE_FIELD });
			break;
		case CAL_TASK_ACCORD_THREE:
			this.getView().setVisible(Boolean.TRUE, new String[] { CAL_TASK });
			this.getView().setVisible(Boolean.FALSE, new String[] { DATE_RANGE_FIELD });
			break;
		// Any other code leaves visibility as it was.
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String clkKey = control.getKey();
		switch (clkKey) {
		case BTN_OK:
			// Checks run in this order, and each failure returns with the form still open:
			// operation permission, data right check, org chosen, adaption chosen.
			long userId = RequestContext.get().getCurrUserId();
			boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, "1ANC8T4UC434", "pcs_allotbill",
					"220CQT8O4HUV");
			if (!hasPerm) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("没有操作权限。", "CostAllotBillCreatePlugin_2",
								"swc-pcs-formplugin", new Object[0]));
				return;
			}
			// A true result ends the click here without a message from this method.
			boolean isDataRightCancelled = SWCPermissionServiceHelper.checkCancelDataRight(this.getView());
			if (isDataRightCancelled) {
				return;
			}
			long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
			// An unset org reads as 0 here, which this check treats as not chosen.
			if (hrOrgId == 0) {
				String errorMsg = ResManager.loadKDString("请先选择“算发薪管理组织”。", "CostAllotBillCreatePlugin_6",
						"swc-pcs-formplugin", new Object[0]);
				this.getView().showTipNotification(errorMsg);
				return;
			}
			long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
			if (costAdaptionId == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择“人力成本维度方案”。",
						"CostAllotBillCreatePlugin_1", "swc-pcs-formplugin", new Object[0]));
				return;
			}
			// packageValue does not carry the org, so it is added under hrorg before the map goes
			// to the service.
			Map<String, Object> result = packageValue(costAdaptionId);
			result.put("hrorg", hrOrgId);
			CostBuildAllotBillService costBuildAllotBillService = new CostBuildAllotBillService();
			Map<String, Object> resultMap = costBuildAllotBillService.buildAllotBill(result);
			// The service reports failure through an errorMsg entry; any non-empty text is shown
			// and the popup stays open for another try.
			String errorMsg = (String) resultMap.get("errorMsg");
			if (SWCStringUtils.isNotEmpty(errorMsg)) {
				this.getView().showErrorNotification(errorMsg);
				return;
			}
			String message = ResManager.loadKDString("生成成功。", "CostAllotBillCreatePlugin_4", "swc-pcs-formplugin",
					new Object[0]);
			// The success notice goes to the parent, whose existence preOpenForm required; the
			// parent list is then refreshed and the popup closed.
			this.getView().getParentView().showSuccessNotification(message);
			this.getView().getParentView().invokeOperation("refresh");
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * Collects the form values into the map the service reads. For accord three the dates stay
	 * null. For every other accord, the dates are read through the DateRangeEdit's start and end
	 * field keys. Selected tasks are always collected, whatever the accord.
	 */
	private Map<String, Object> packageValue(Long costAdaptionId) {
		String calTaskAccord = this.getView().getModel().getDataEntity().getString("caltaskaccord");
		Date startDate = null;
		Date endDate = null;
		if (!CAL_TASK_ACCORD_THREE.equals(calTaskAccord)) {
			final DateRangeEdit headFieldEdit = this.getView().getControl(DATE_RANGE_FIELD);
			String headDateStart = headFieldEdit.getStartDateFieldKey();
			String headDateEnd = headFieldEdit.getEndDateFieldKey();
			startDate = (Date) this.getView().getModel().getValue(headDateStart);
			endDate = (Date) this.getView().getModel().getValue(headDateEnd);
		}

		// Each selected row holds its task under fbasedataid; an empty selection gives an empty
		// list rather than null.
		DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue(CAL_TASK);
		List<Long> calTaskIdList = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			DynamicObject baseDataObj = row.getDynamicObject("fbasedataid");
			Long calTaskId = (Long) baseDataObj.getPkValue();
			calTaskIdList.add(calTaskId);
		}
		// Null dates stay null. The others get the first and last second of their day, so a
		// one-day range spans that whole day.
		if (startDate != null) {
			startDate = HandleProrationHelper.replaceDateTime(startDate, "00:00:00");
		}
		if (endDate != null) {
			endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
		}
		// 获取分摊规则
		Long splitBillRuleId = this.getView().getModel().getDataEntity().getLong("splitbillrule.id");
		Map<String, Object> map = new HashMap<>(16);
		map.put("costadaptionid", costAdaptionId);
		map.put("splitbillruleid", splitBillRuleId);
		map.put("caltaskaccord", calTaskAccord);
		map.put("startdate", startDate);
		map.put("enddate", endDate);
		map.put("caltaskidlist", calTaskIdList);
		return map;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Passes any return data set on this view back to the parent as the popup closes.
		Object returnData = this.getView().getReturnData();
		if (returnData != null) {
			this.getView().returnDataToParent(returnData);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Narrows each lookup just before it opens, then logs the resulting custom filters for
		// whichever field it was.
		long currUserId = RequestContext.get().getCurrUserId();
		String fieldKey = event.getProperty().getName();
		switch (fieldKey) {
		case "org":
			String checkRightAppId = SWCPermissionServiceHelper.getCheckRightAppId(this.getView(), "1ANC8T4UC434");
			// A null result, or permission over all orgs, adds no range; otherwise the permitted
			// orgs go to the lookup as its range parameter. The data rule filter below is added in
			// either case.
			HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs("29", checkRightAppId,
					"pcs_allotbill", "47150e89000000ac");
			if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
				event.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
				logger.info("CostAllotBillCreatePlugin beforeF7Select :{}", hasPermOrgResult.getHasPermOrgs());
			}
			this.addBaseDataF7Filter(event, currUserId, "pcs_allotbill", "org");
			break;
		case CAL_TASK:
			addFilter(event);
			break;
		case "costadaption":
			// The adaption choices depend on the org, so the lookup is cancelled with a tip until
			// an org is chosen. After that it is filtered by that org.
			long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
			if (hrOrgId == 0) {
				String errorMsg = ResManager.loadKDString("请先选择“算发薪管理组织”。", "CostAllotBillCreatePlugin_6",
						"swc-pcs-formplugin", new Object[0]);
				this.getView().showTipNotification(errorMsg);
				event.setCancel(true);
				return;
			}
			CostCfgHelper.addCostAdaptionBaseDataBuFilter(event, "pcs_allotbill", "costadapter", hrOrgId);
			break;
		default:
			break;
		}
		logger.info("CostAllotBillCreatePlugin beforeF7Select fieldKey:{},CustomFilters:{}", fieldKey,
				event.getCustomQFilters());
	}

	/**
	 * 添加基础资料字段 数据权限过滤
	 */
	private void addBaseDataF7Filter(final BeforeF7SelectEvent event, long currUserId, String entityNumber, String key) {
		// Adds the current user's data rule for the given entity and field; when there is no rule,
		// nothing is added.
		final QFilter dataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434",
				entityNumber, key, "47150e89000000ac");
		if (dataRuleFilter != null) {
			event.addCustomQFilter(dataRuleFilter);
		}
	}

	/**
	 * The task lookup needs an adaption and cancels with a tip without one. Otherwise it stacks
	 * the data rule for caltask on pcs_allottask with an id filter. That filter limits choices to
	 * the tasks in allocation tasks of the current org and adaption.
	 */
	private void addFilter(final BeforeF7SelectEvent event) {
		long costAdaptionId = this.getView().getModel().getDataEntity().getLong("costadaption.id");
		if (costAdaptionId == 0) {
			event.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("请先选择“人力成本维度方案”。",
					"CostAllotBillCreatePlugin_1", "swc-pcs-formplugin", new Object[0]));
		} else {
			long currUserId = RequestContext.get().getCurrUserId();
			addBaseDataF7Filter(event, currUserId, "pcs_allottask", "caltask");

			long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
			List<Long> calTaskIdList = queryCalTaskByAdapterAndOrgId(hrOrgId, costAdaptionId);
			event.addCustomQFilter(new QFilter("id", "in", calTaskIdList));
		}

	}

	/**
	 * Queries pcs_allottask rows that match both the org and the adaption and returns their
	 * caltask ids, one per row. A task found in two rows therefore appears twice, which the in
	 * filter tolerates.
	 */
	private static List<Long> queryCalTaskByAdapterAndOrgId(long hrOrgId, long costAdaptionId) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allottask");
		QFilter qFilter = new QFilter("hrorg.id", "=", hrOrgId);
		qFilter.and(new QFilter("costadapter.id", "=", costAdaptionId));
		DynamicObject[] allotTaskDys = serviceHelper.query("id,caltask", new QFilter[] { qFilter });
		List<Long> calTaskIdList = new ArrayList<>(allotTaskDys.length);
		for (int i = 0; i < allotTaskDys.length; i++) {
			calTaskIdList.add(allotTaskDys[i].getLong("caltask.id"));
		}
		return calTaskIdList;
	}

	/**
	 * Starts the range at a fixed early date and ends it at the system maximum date, so it begins
	 * as wide as possible.
	 */
	private void initDateRangeFieldValue() {
		final DateRangeEdit headFieldEdit = this.getView().getControl(DATE_RANGE_FIELD);
		String headDateStart = headFieldEdit.getStartDateFieldKey();
		String headDateEnd = headFieldEdit.getEndDateFieldKey();
		Date minStartDate = getDate("1900-01-01");
		Date maxEndDate = getDate(HRDateTimeUtils.getSysMaxDateStr());
		getModel().setValue(headDateStart, minStartDate);
		getModel().setValue(headDateEnd, maxEndDate);

		// The parent may pass an org id as text under billaddorgidstr; when it is present, it
		// preselects the org.
		String orgIdStr = (String) this.getView().getFormShowParameter().getCustomParam("billaddorgidstr");
		logger.info("CostAllotBillCreatePlugin billaddorgidstr = {}", orgIdStr);
		if (SWCStringUtils.isNotEmpty(orgIdStr)) {
			getModel().setValue("org", Long.valueOf(orgIdStr));
		}
	}

	/**
	 * Parses a yyyy-MM-dd string with a new formatter on each call. Any failure is logged and
	 * rethrown as a KDBizException that carries the original message.
	 */
	private Date getDate(final String dateStr) {
		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			date = sdf.parse(dateStr);
		} catch (Exception e) {
			logger.error("SimpleDateFormat error");
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		return date;
	}

}
