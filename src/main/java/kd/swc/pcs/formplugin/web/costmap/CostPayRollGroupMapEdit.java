/*
 * Drives the edit form for a cost mapping at the payroll-group level, where a management
 * organization, a payroll group (source), a salary item and a cost item are chosen in that order.
 * Each F7 lookup is narrowed by the fields chosen before it, and the lookup is cancelled with a
 * tip when a required earlier field is empty. Changing source or salaryitem resets the fields that
 * depend on it. Saving-type operations are blocked when the effective date precedes the group's
 * earliest one. History views and the change operation lock the key fields.
 */
package kd.swc.pcs.formplugin.web.costmap;

import java.util.Date;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 成本算薪资组层映射编辑页面
 */
public final class CostPayRollGroupMapEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Writes out the built salary-item and payroll-group filters so the exact lookup conditions
     * can be traced.
     */
    private static final Log logger = LogFactory.getLog(CostPayRollGroupMapEdit.class);

    /**
     * One service instance per plugin, shared by the creation, change, F7, operation and callback
     * handlers below.
     */
    private CostItemMapService costItemMapService = new CostItemMapService();

    @Override
    public void registerListener(EventObject e) {
        // All four lookups route to beforeF7Select below; hrorg has no case there, so registering
        // it adds no filter.
        super.registerListener(e);
        BasedataEdit hrOrgEdit = this.getView().getControl("hrorg");
        hrOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit sourceEdit = this.getView().getControl("source");
        sourceEdit.addBeforeF7SelectListener(this);
        BasedataEdit salaryItemEdit = this.getView().getControl("salaryitem");
        salaryItemEdit.addBeforeF7SelectListener(this);
        BasedataEdit costItemEdit = this.getView().getControl("costitem");
        costItemEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The same id is used by the list page's setFilter, so records created here are the ones
        // that list shows.
        long costMapObjId = this.costItemMapService.getCostMapObjId("hsas_payrollgrp");
        this.getView().getModel().setValue("mapobj", costMapObjId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化时，标签页的名字要显示对应薪酬项目名称
        String salaryItemName = this.getView().getModel().getDataEntity()
                .getString("salaryitem.name");
        // Reads through the salaryitem reference, so a new record with no salary item passes a
        // null or empty name to the helper.
        UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), salaryItemName);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 绑数据后,处理查看历史版本状态
        boolean isHisVersionFlag = BaseDataHisHelper.isHisPage(this.getView());
        // Historical versions are read-only for the identifying fields, and the revise button is
        // hidden so no new version can be started from them.
        if (isHisVersionFlag) {
            this.getView().setEnable(false,
                    new String[] { "salaryitem", "hrorg", "source" });
            this.getView().setVisible(false, "bar_revise");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key){
            // 更新薪资项目、成本项目的基础资料数据
            case "source":
                // Both dependent lookups are handed to the service with this change event, so
                // their data can be updated for the new payroll group.
                this.costItemMapService.orgChange(e, "salaryitem", this.getView());
                this.costItemMapService.orgChange(e, "costitem", this.getView());
                break;
            // 薪酬项目变化时需要置空成本项目
            case "salaryitem":
                // The cost-item lookup filters by the salary item's area type and country, so a
                // cost item picked for the old salary item may no longer fit. Clearing it fires
                // propertyChanged again with costitem, which falls to the no-op default.
                this.getView().getModel().setValue("costitem", null);
                break;
            default:
                break;
        }
    }

    /**
     * F7基础资料字段过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 标识F7字段
        String baseDataName = beforeF7SelectEvent.getProperty().getName();
        switch (baseDataName){
            // 薪酬项目加过滤
            case "salaryitem":
                addSalaryItemF7Filter(beforeF7SelectEvent);
                break;
            // 薪资核算组加过滤
            case "source":
                // The cast assumes the F7 opens a list form; the parameter is needed to attach the
                // org filter and close callback.
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                addSourceFilter(beforeF7SelectEvent, baseDataName, param);
                break;
            // 成本项目加过滤
            case "costitem":
                addCostItemF7Filter(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Date firstBsed = this.getView().getModel().getDataEntity().getDate("source.firstbsed");
        Date bsed = this.getView().getModel().getDataEntity().getDate("bsed");
        // With either date missing there is nothing to compare, so the operation goes ahead
        // unchecked.
        if(firstBsed ==null || bsed ==null){
            return;
        }
        // Runs for every operation key, not only save. Going by the message, an effective date one
        // day before the group's earliest effective date cancels the operation, while the same day
        // passes.
        if(SWCDateTimeUtils.dayBefore(bsed,firstBsed)){
            this.getView().showTipNotification(ResManager.loadKDString("生效日期应晚于或等于薪资核算组的最早生效日期。","CostPayRollGroupMapEdit_13","swc-pcs-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The service receives every operation's result; the field lock below applies only after
        // the change operation.
        costItemMapService.updateParentView(args, this.getView());
        String operateKey = args.getOperateKey();
        if("change".equals(operateKey)){
            this.getView().setEnable(false,
                    new String[] { "salaryitem", "hrorg", "source" });
        }
    }

    /**
     * 子页面关闭会执行回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String billName = this.getModel().getDataEntityType().getName();
        // The shared service handler is called only when the model is this entity, and the class
        // name is passed along with the view.
        if ("pcs_costpayrollgroupmap".equals(billName)) {
            costItemMapService.costMapCloseCallBack(closedCallBackEvent, this.getView(), CostPayRollGroupMapEdit.class.getName());
        }
    }

    /**
     * 监听弹窗返回的值
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            // The callback id doubles as the field key, so ids must match field names. Confirming
            // a new source clears salaryitem first, because the allowed salary items depend on the
            // payroll group.
            if("source".equals(callBackId)){
                this.getView().getModel().setValue("salaryitem", null);
            }
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            // The value stored under newValue in the page cache is written into the field named by
            // the callback id.
            Long newValue = swcPageCache.get("newValue", Long.class);
            this.getView().getModel().setValue(callBackId, newValue);
        }
    }

    private void addSalaryItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 算发薪管理组织
        long hrOrgId = this.getView().getModel().getDataEntity().getLong("hrorg.id");
        if (hrOrgId == 0L) {
            String errorMsg = ResManager.loadKDString("请先选择“算发薪管理组织”。","CostPayRollGroupMapEdit_2", "swc-pcs-formplugin");
            this.getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // 薪资核算组
        long payrollGroupId = this.getView().getModel().getDataEntity().getLong("source.id");
        if (payrollGroupId == 0L) {
            String errorMsg = ResManager.loadKDString("请先选择“薪资核算组”。","CostPayRollGroupMapEdit_14", "swc-pcs-formplugin");
            this.getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // A record without its own id yet passes boid instead, and that id goes to the service
        // together with the org and group.
        long id = this.getView().getModel().getDataEntity().getLong("id");
        if (id == 0L) {
            id = this.getView().getModel().getDataEntity().getLong("boid");
        }
        // 获取列表内，核算组与核算组下数据库中存在的已选薪酬项目
        Set<Long> calExistSalaryItemIdList =
                costItemMapService.getGroupDBExistSalaryItemIdList(hrOrgId, payrollGroupId, id,
                        "hsas_payrollgrp");
        // The first branch allows salary items of data type 1020 in the payroll group's country,
        // minus those the service reports as already mapped for this org and group.
        QFilter qFilter = new QFilter("datatype", "=",
                1020L);
        long countryId = this.getView().getModel().getDataEntity().getLong("source.country.id");
        qFilter.and(new QFilter("country.id", "=", countryId));
        // 排除已存在的薪酬项目
        if (!calExistSalaryItemIdList.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", calExistSalaryItemIdList));
        }

        // The second branch allows items with area type "1" of the same data type regardless of
        // country, with the same exclusion. OR-ing it in keeps such items selectable whatever
        // country the group has.
        QFilter areaTypeFilter = new QFilter("areatype", "=", "1");
        areaTypeFilter.and(new QFilter("id", "not in", calExistSalaryItemIdList));
        areaTypeFilter.and(new QFilter("datatype", "=",1020L));
        qFilter.or(areaTypeFilter);
        logger.info("CostPayRollGroupMapEdit addSalaryItemF7Filter : {}", qFilter);
        beforeF7SelectEvent.addCustomQFilter(qFilter);
    }

    /**
     * 根据管理组织过滤
     */
    private void addSourceFilter(BeforeF7SelectEvent beforeF7SelectEvent, String baseDataName, ListShowParameter param) {
        long hrOrgId = this.getModel().getDataEntity().getLong("hrorg.id");
        if (hrOrgId == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写“算发薪管理组织”。","CostPayRollGroupMapEdit_10","swc-pcs-formplugin"));
            beforeF7SelectEvent.setCancel(true);
            return;
        } else {
            // 根据组织过滤核算组
            QFilter bizOrgFilter = new QFilter("org.id", "=", hrOrgId);
            logger.info("CostPayRollGroupMapEdit addSourceFilter : {}", bizOrgFilter);
            param.getListFilterParameter().getQFilters().add(bizOrgFilter);
            // The field name becomes the callback id, so closing this lookup reaches
            // closedCallBack with "source".
            param.setCloseCallBack(new CloseCallBack(this, baseDataName));
        }
    }

    /**
     * 根据薪酬项目的区域属性过滤成本项目
     */
    private void addCostItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 校验是否选择薪资核算组
        long payrollGroupId = this.getView().getModel().getDataEntity().getLong("source.id");
        if (payrollGroupId == 0L) {
            String errorMsg = ResManager.loadKDString("请先选择“薪资核算组”。","CostPayRollGroupMapEdit_14", "swc-pcs-formplugin");
            this.getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // 校验是否选择薪资项目
        long salaryItemId = this.getView().getModel().getDataEntity().getLong("salaryitem.id");
        if (salaryItemId == 0L) {
            String errorMsg = ResManager.loadKDString("请先选择“薪酬项目”。", "CostPayRollGroupMapEdit_15", "swc-pcs-formplugin");
            this.getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // 获取区域属性
        String areaType = this.getView().getModel().getDataEntity().getString("salaryitem.areatype");
        // Area type "1" allows only cost items that also have area type "1". Area type "2" allows
        // only cost items of the salary item's country. Any other value adds no filter, so every
        // cost item is listed.
        if ("1".equals(areaType)) {
            // 全球属性
            beforeF7SelectEvent.addCustomQFilter(new QFilter("areatype", "=", "1"));
        } else if ("2".equals(areaType)) {
            // 国家或地区属性
            long countryId = this.getView().getModel().getDataEntity().getLong("salaryitem.country.id");
            beforeF7SelectEvent.addCustomQFilter(new QFilter("country", "=", countryId));
        }
    }
}
