/*
 * This edit form maps salary items to cost items at the payroll-calculation organization level.
 * New records are bound to the hsbs_salaryitem mapping object. Picking a salary item requires an
 * HR org first and excludes items already mapped under that org. Picking a cost item requires a
 * salary item first and is filtered by that item's area type. On history pages, and after the
 * change operation, salaryitem and hrorg are locked. Operation results, closed callbacks and the
 * confirmation flow are handed to CostItemMapService, or handled through a value parked in the
 * page cache.
 */
package kd.swc.pcs.formplugin.web.costmap;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

public final class CostPayRollCalMapEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(CostPayRollCalMapEdit.class);

    /**
     * A single service instance per plugin serves the map object lookup, the already-configured
     * item lookup, parent view refresh and close callback handling.
     */
    private CostItemMapService costItemMapService = new CostItemMapService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The hrorg, salaryitem and costitem pickers all go through beforeF7Select. Only
        // salaryitem and costitem get filters there; hrorg falls through to the default branch.
        BasedataEdit hrOrgEdit = this.getView().getControl("hrorg");
        hrOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit salaryItemEdit = this.getView().getControl("salaryitem");
        salaryItemEdit.addBeforeF7SelectListener(this);
        BasedataEdit costItemEdit = this.getView().getControl("costitem");
        costItemEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The list's setFilter resolves the same hsbs_salaryitem map object id, so records created
        // here show up in that list.
        long costMapObjId = costItemMapService.getCostMapObjId("hsbs_salaryitem");
        this.getView().getModel().setValue("mapobj", costMapObjId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String salaryItemName = this.getView().getModel().getDataEntity().getString("salaryitem.name");
        // The tab caption gets the bound salary item's name as its suffix.
        UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), salaryItemName);
    }

    @Override
    public void afterBindData(EventObject eventObject)
    {
        super.afterBindData(eventObject);
        boolean isHisVersionFlag = BaseDataHisHelper.isHisPage(this.getView());

        // On a history version page, salaryitem and hrorg are disabled and bar_revise is hidden,
        // so the version cannot be revised from here.
        if (isHisVersionFlag)
        {
            // 薪酬项目在历史版本不允许修改
            this.getView().setEnable(Boolean.FALSE, new String[] {"salaryitem", "hrorg" });
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_revise" });
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "salaryitem":
                // Changing the salary item clears costitem, because the cost item picker's filter
                // depends on the salary item's area type and country.
                this.getView().getModel().setValue("costitem", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String baseDataName = beforeF7SelectEvent.getProperty().getName();
        switch (baseDataName) {
            case "salaryitem":
                addSalaryItemF7Filter(beforeF7SelectEvent);
                break;
            case "costitem":
                addCostItemF7Filter(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Every operation result goes to the parent view first. After the change operation, the
        // same two key fields are locked as on history pages.
        costItemMapService.updateParentView(args, this.getView());
        String operateKey = args.getOperateKey();
        if ("change".equals(operateKey)){
            this.getView().setEnable(Boolean.FALSE, new String[] {"salaryitem", "hrorg" });
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String billName = this.getModel().getDataEntityType().getName();
        // Close callbacks go to the service only when the entity is pcs_costpayrollcalmap, and
        // this class name is passed along.
        if ("pcs_costpayrollcalmap".equals(billName)) {
            costItemMapService.costMapCloseCallBack(closedCallBackEvent, this.getView(), CostPayRollCalMapEdit.class.getName());
        }
    }


    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On Yes, the field named by the callback id receives the Long parked under newValue in
        // this view's page cache. Any other answer leaves the field unchanged.
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            Long newValue = swcPageCache.get("newValue", Long.class);
            this.getView().getModel().setValue(callBackId, newValue);
        }
    }

    private void addSalaryItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // A zero hrorg id means no org has been chosen. A tip is shown and the picker is cancelled
        // before any query runs.
        long hrOrgId = this.getView().getModel().getDataEntity().getLong("hrorg.id");
        if (hrOrgId == 0) {
            String errorMsg = ResManager.loadKDString("请先选择“算发薪管理组织”。", "CostPayRollCalMapEdit_2", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        long id = this.getView().getModel().getDataEntity().getLong("id");
        // When id is 0, boid is used instead as the record identity passed to the
        // already-configured lookup.
        if (id == 0) {
            id = this.getView().getModel().getDataEntity().getLong("boid");
        }
        //过滤掉已配置的薪酬项目
        Set<Long> calExistSalaryItemIdList = costItemMapService.getCalDBExistSalaryItemIdList(hrOrgId, id, "hsbs_salaryitem");
        // Salary items are limited to datatype 1020, and ids already mapped under this org are
        // excluded. For example, a set of {5, 9} hides those two items. The not in clause is only
        // added when the set is non-empty.
        QFilter qFilter = new QFilter("datatype", "=", 1020L);
        if (!calExistSalaryItemIdList.isEmpty()) {
            qFilter.and(new QFilter("id", "not in", calExistSalaryItemIdList));
        }
        logger.info("CostPayRollCalMapEdit addSalaryItemF7Filter : {}", qFilter);
        beforeF7SelectEvent.addCustomQFilter(qFilter);

    }

    private void addCostItemF7Filter(BeforeF7SelectEvent beforeF7SelectEvent) {
        //核算成本项目区域类型应为“企业”或同“薪酬项目区域类型”
        long salaryItemId = this.getView().getModel().getDataEntity().getLong("salaryitem.id");
        // A zero salary item id blocks the cost item picker with a tip, just as a missing org
        // blocks the salary item picker.
        if (salaryItemId == 0) {
            String errorMsg = ResManager.loadKDString("请先选择“薪酬项目”。", "CostPayRollCalMapEdit_6", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(errorMsg);
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        String areaType = this.getView().getModel().getDataEntity().getString("salaryitem.areatype");
        // Area type "1" limits cost items to area type "1", and "2" limits them to the salary
        // item's country. Any other value, including null, adds no filter.
        if ("1".equals(areaType)) {
            beforeF7SelectEvent.addCustomQFilter(new QFilter("areatype", "=", "1"));
        } else if ("2".equals(areaType)) {
            long countryId = this.getView().getModel().getDataEntity().getLong("salaryitem.country.id");
            beforeF7SelectEvent.addCustomQFilter(new QFilter("country", "=", countryId));
        }
    }
}
