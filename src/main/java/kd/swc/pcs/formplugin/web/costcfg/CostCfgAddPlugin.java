/*
 * Drives a pop-up form that collects the fields for a new cost configuration record on behalf of
 * the list that opened it. The parent list's bill form id picks, through a static map, which
 * base-data fields are shown and required. Every F7 lookup is narrowed by organisation, cost
 * adaption, country, permission rules and records already configured. Changing org, costadaption
 * or salaryfile clears the fields that depend on them. On OK the chosen ids, plus the org and cost
 * structure ids, become the return data, and beforeClosed passes that map to the parent view; org
 * must be chosen before costadaption, and both before most other lookups open.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * The plugin is also the before-F7 listener of every marked field, so beforeF7Select is the one
 * place where each lookup's filters are built.
 */
public final class CostCfgAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    
    private static final Log logger = LogFactory.getLog(CostCfgAddPlugin.class);
    private static final String BTN_OK = "btnok";
    /**
     * Every base-data field the form can show. registerListener and beforeBindData both cast each
     * key's control to BasedataEdit, so each key must name such a control on the form.
     */
    private static final List<String> COST_CFG_ADD_MARK_LIST =
        Arrays.asList("org", "costadaption", "salaryitem", "salaryfile", "employee", "adminorg", "position","payrollgrp", "job");
    /**
     * Maps the parent bill form id to the fields shown and required for that configuration type.
     * For example, pcs_costpostcfg shows org, costadaption and position, and the other six marked
     * fields are hidden and optional. A form id that is not in the map hides all nine fields and
     * makes clickButton return without data.
     */
    private static final Map<String, List<String>> COST_CFG_ADD_SHOWMAP =
        Maps.newHashMapWithExpectedSize(16);
    static {
        COST_CFG_ADD_SHOWMAP.put("pcs_costdeptcfg",Arrays.asList("org", "costadaption", "adminorg"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costpostcfg",Arrays.asList("org", "costadaption", "position"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costempcfg",Arrays.asList("org", "costadaption", "employee"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costitemcfg",Arrays.asList("org", "costadaption", "salaryitem"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costgroupcfg",Arrays.asList("org", "costadaption", "payrollgrp"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costjobcfg",Arrays.asList("org", "costadaption", "job"));
        COST_CFG_ADD_SHOWMAP.put("pcs_costsalaryfilecfg",Arrays.asList("org", "costadaption", "salaryfile"));
        // The only type with two target fields. Here salaryitem depends on the chosen salaryfile,
        // both in its lookup filter and in propertyChanged.
        COST_CFG_ADD_SHOWMAP.put("pcs_costsalaryitemcfg",Arrays.asList("org", "costadaption", "salaryfile", "salaryitem"));
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Lets click() receive the OK button.
        this.addClickListeners(BTN_OK);
        // Listeners are registered for hidden fields as well. Visibility is decided later, in
        // beforeBindData.
        for(String key : COST_CFG_ADD_MARK_LIST){
            BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent may pass the org id as text. When it is present, org is preset; Long.valueOf
        // throws NumberFormatException on non-numeric text.
        String orgIdStr = (String) this.getView().getFormShowParameter()
            .getCustomParam("addorgidstr");
        logger.info("CostCfgAddPlugin orgIdStr = {}", orgIdStr);
        if(SWCStringUtils.isNotEmpty(orgIdStr)){
            getModel().setValue("org", Long.valueOf(orgIdStr));
        }
    }
    @Override
    public void initialize() {
        // For the salary file, salary item and department types, writes custom parameters onto the
        // show parameter. The first branch then caches the parameter. The department branch
        // instead also sets custom_parent_f7_prop to source.
        String parentBillFormId = this.getParentBillFormId();
        if("pcs_costsalaryfilecfg".equals(parentBillFormId)
            || "pcs_costsalaryitemcfg".equals(parentBillFormId) ){
            //设置自定义预留属性
            //设置pcs编号
            getView().getFormShowParameter().setCustomParam("customHREntityNumber", parentBillFormId);
            //设置预留实体的权限项
            getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            getView().cacheFormShowParameter();
        } else if("pcs_costdeptcfg".equals(parentBillFormId)){
            getView().getFormShowParameter().setCustomParam("customHREntityNumber", parentBillFormId);
            //设置HR实体的权限项
            getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "source");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        String parentBillFormId = this.getParentBillFormId();
        // Null for unknown form ids. The isEmpty check covers that, so every field then takes the
        // hidden branch.
        List<String> costCfgShowList = COST_CFG_ADD_SHOWMAP.get(parentBillFormId);
        for (String key : COST_CFG_ADD_MARK_LIST) {
            if (!SWCListUtils.isEmpty(costCfgShowList) && costCfgShowList.contains(key)) {
                BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(key);
                // Visibility and mustInput change together, so a hidden field never blocks saving
                // and a shown one is always required.
                getView().setVisible(Boolean.TRUE, new String[] { key });
                basedataEdit.setMustInput(true);
            } else {
                getView().setVisible(Boolean.FALSE, new String[] { key });
                BasedataEdit basedataEdit = (BasedataEdit) getView().getControl(key);
                basedataEdit.setMustInput(false);
            }
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // With no parent form id, the lookup opens with no filters added.
        String parentBillFormId = this.getParentBillFormId();
        if(SWCStringUtils.isEmpty(parentBillFormId)){
            return;
        }
        String fieldKey = event.getProperty().getName();
        // Read once and shared by the salaryitem and salaryfile branches. Throughout the class, 0
        // is treated as "no org chosen".
        long orgId = getModel().getDataEntity().getLong("org.id");
        switch(fieldKey){
            case "org":
                // Org lookup: when the user lacks permission over all orgs, the range parameter
                // limits the choice to permitted orgs. A null result or all-org permission leaves
                // the range unset.
                String checkRightAppId =SWCPermissionServiceHelper.getCheckRightAppId(this.getView(),
                    "1ANC8T4UC434");
                HasPermOrgResult hasPermOrgResult =SWCPermissionServiceHelper
                    .getPermOrgs("29",checkRightAppId,parentBillFormId,"47150e89000000ac");
                if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                    event.getFormShowParameter().setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                    logger.info("CostCfgAddPlugin beforeF7Select :{}",
                        hasPermOrgResult.getHasPermOrgs());
                }
                // 控制组织下拉对应数据的业务单元范围
                this.addBaseDataF7Filter(event, parentBillFormId,"createorg");
                break;

            case "costadaption":
                // 控制人力成本核算方案下拉对应数据的业务单元范围
                addCostAdaptionFilter(event, parentBillFormId);
                break;
            case "adminorg":
                // setCustomFilter may cancel the event and show a tip. The filters after it are
                // still appended, but a cancelled lookup does not open.
                this.setCustomFilter(event);
                this.addCountryFilter(event, "companyarea.id");
                // 控制行政组织下拉对应数据的业务单元范围
                this.addBaseDataF7Filter(event, parentBillFormId,"source");
                break;
            case "position":
                this.setCustomFilter(event);
                this.addCountryFilter(event, "countryregion.id");
                // 控制职位下拉对应数据的业务单元范围
                this.addBaseDataF7Filter(event, parentBillFormId,"source");
                break;
            case "employee":
                this.setCustomFilter(event);
                // 控制人员下拉对应数据的业务单元范围
                this.addBaseDataF7Filter(event, parentBillFormId, "source");
                // Employees get two permission-rule filters, one on the source property and one on
                // the employee property.
                this.addBaseDataF7Filter(event, parentBillFormId, "employee");
                break;
            case "job":
                this.setCustomFilter(event);
                // 控制职务下拉对应数据的业务单元范围
                this.addBaseDataF7Filter(event, parentBillFormId,"source");
                break;
            case "salaryitem":
                this.setCustomFilter(event);
                // Order matters here: setCustomFilter runs first, so addExistSalaryFileItemQFilter
                // can see a cancel and skip its own salary-file tip. The fixed datatype filter and
                // the business-unit filter are then added.
                this.addCountryFilter(event, "country.id");
                this.addExistSalaryFileItemQFilter(event, parentBillFormId);
                event.addCustomQFilter(new QFilter("datatype.id", "=",1020L));
                // The org id read at the top of the method feeds the salary item business-unit
                // filter.
                this.addSalaryItemBaseDataBuFilter(event, parentBillFormId, "source", orgId);
                break;
            case "salaryfile":
                this.setCustomFilter(event);
                this.addCountryFilter(event, "payrollregion.id");
                // 控制薪资档案对应数据的业务单元范围
                if("pcs_costsalaryfilecfg".equals(parentBillFormId)){
                    this.addBaseDataF7Filter(event,parentBillFormId,"source");
                }else{
                    this.addBaseDataF7Filter(event, parentBillFormId, "creatorobj");
                }
                // 根据当前组织过滤薪资档案
                addSalaryFileOrgFilter(event, orgId);
                break;
            case "payrollgrp":
                this.setCustomFilter(event);
                this.addCountryFilter(event, "country.id");
                // 控制薪资核算组对应数据的业务单元范围
                this.addBaseDataF7Filter(event,parentBillFormId,"source");
                break;
            default:
                break;
        }
        // Logs the complete filter list built for this field.
        logger.info("CostCfgAddPlugin beforeF7Select fieldKey:{},CustomFilters:{}",fieldKey, event.getCustomQFilters());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // The cast assumes the parent is a ListView. Any other parent view throws
        // ClassCastException.
        ListView parentView = (ListView) this.getView().getParentView();
        String billFormId = parentView.getBillFormId();
        switch (key) {
            case "costadaption":
                // A new adaption changes which records already exist, so the type's target fields
                // are cleared.
                this.cleanValue(billFormId);
                break;
            case "org":
                // Org feeds the adaption filter and the salary lookups, so costadaption is always
                // cleared. Org-scoped targets are cleared only for the item, salary file, group
                // and salary item types.
                this.getView().getModel().setValue("costadaption", null);
                if ("pcs_costitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryitem", null);
                } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryfile", null);
                } else if ("pcs_costgroupcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("payrollgrp", null);
                } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryfile", null);
                    this.getView().getModel().setValue("salaryitem", null);
                }
                break;
            case "salaryfile":
                // For the salary item type, items already configured are looked up per salary
                // file, so a new file invalidates the chosen item.
                if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    this.getView().getModel().setValue("salaryitem", null);
                }
                break;
            default:
                break;
        }
    }

    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        // Same literal as BTN_OK.
        if ("btnok".equals(clkKey)) {
            this.clickButton();
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Return data is set only by clickButton. Closing the form any other way returns nothing
        // to the parent.
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }
    
    private void clickButton(){
        ListView parentView = (ListView) this.getView().getParentView();
        String billFormId = parentView.getBillFormId();
        // Unknown types produce no return data, and the form stays open.
        List<String> costCfgShowList = COST_CFG_ADD_SHOWMAP.get(billFormId);
        if (SWCListUtils.isEmpty(costCfgShowList)) {
            return;
        }
        Map<Object,Object> returnData = Maps.newHashMapWithExpectedSize(costCfgShowList.size());
        for (String showKey : costCfgShowList) {
            // Each shown field's id is stored under its own key. For pcs_costdeptcfg the map ends
            // with org, costadaption, adminorg, coststruid and orgid, five entries.
            returnData.put(showKey, getView().getModel().getDataEntity().getLong(showKey + ".id"));
        }
        // The cost structure id is reached through the selected adaption.
        long costStruId = getView().getModel().getDataEntity()
            .getLong("costadaption.coststru.id");
        long orgId = getView().getModel().getDataEntity().getLong("org.id");
        returnData.put("coststruid", costStruId);
        returnData.put("orgid", orgId);
        // Must come before close, because beforeClosed reads this return data.
        this.getView().setReturnData(returnData);
        this.getView().close();
    }
    
    /**
     * Excludes source ids that already have a configuration, so a lookup offers only new targets.
     */
    private void addExistQFilter(BeforeF7SelectEvent event){
        String parentBillFormId = this.getParentBillFormId();
        long costAdaptionId = getModel().getDataEntity().getLong("costadaption.id");
        long orgId = getModel().getDataEntity().getLong("org.id");
        // Ids already configured for this type under the same adaption and org. This exclusion is
        // always applied when the list is not empty.
        List<Long> sourceIds = CostCfgHelper.getCostCfgTypeIdsNewAddOrgFilter(parentBillFormId,costAdaptionId,orgId);
        if (!sourceIds.isEmpty()) {
            event.addCustomQFilter(new QFilter("id", "not in", sourceIds));
        }
        // An adaption-wide exclusion, across all orgs, is added when cost org control is off. It
        // is also added when control is on but this cost type is not business-unit controlled.
        // Only with both on does the org-scoped list above stand alone.
        boolean enableBuCtrl = CostHelper.isEnableCostOrgControl();
        if(enableBuCtrl){
            Long costCfgTypeIdByFormId = CostCommonHelper.getCostCfgTypeIdByFormId(parentBillFormId);
            boolean costCfgBuCtrlByCostType = CostHelper.getCostCfgBuCtrlByCostType(costCfgTypeIdByFormId);
            if(!costCfgBuCtrlByCostType){
                List<Long> adaptionSourceIds = CostCfgHelper.getCostCfgTypeIds(parentBillFormId,costAdaptionId);
                if (!adaptionSourceIds.isEmpty()) {
                    event.addCustomQFilter(new QFilter("id", "not in", adaptionSourceIds));
                }
            }
        }else{
            List<Long> adaptionSourceIds = CostCfgHelper.getCostCfgTypeIds(parentBillFormId,costAdaptionId);
            if (!adaptionSourceIds.isEmpty()) {
                event.addCustomQFilter(new QFilter("id", "not in", adaptionSourceIds));
            }
        }
    }
    
    private String getParentBillFormId() {
        // The form id returned here also serves as the entity number in permission calls. A parent
        // that is not an IListView throws ClassCastException.
        IListView listView = (IListView) this.getView().getParentView();
        return listView.getBillFormId();

    }
    
    private void setCustomFilter(BeforeF7SelectEvent event){
        // Guard chain: org first, then costadaption. Each missing value cancels the lookup and
        // shows a tip. Only when both are set does addExistQFilter run.
        long orgId = getModel().getDataEntity().getLong("org.id");
        if(orgId == 0L){
            event.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请先选择“算发薪管理组织”。", "CostCfgAddPlugin_5", "swc-pcs-formplugin", new Object[0]));
            return;
        }
        long costAdaptionId = this.getView().getModel().getDataEntity()
            .getLong("costadaption.id");
        if (costAdaptionId == 0L) {
            event.setCancel(true);
            String message = ResManager.loadKDString("请先选择“人力成本维度方案”。", "CostCfgAddPlugin_3", "swc-pcs-formplugin",
                new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        // Runs only after both ids are known, because the helper queries by them.
        addExistQFilter(event);
        logger.info("CostCfgAddPlugin CustomFilters :{}",event.getCustomQFilters());
    }
    
    private void addCountryFilter(BeforeF7SelectEvent event,String propertyKey){
        // Filters by the adaption's country only when its area type is "2". propertyKey names the
        // country path of the target entity, for example countryregion.id for position; other area
        // types add nothing.
        String type = getView().getModel().getDataEntity().getString("costadaption.areatype");
        if ("2".equals(type)) {
            long countryId = getView().getModel().getDataEntity().getLong("costadaption.country.id");
            event.addCustomQFilter(new QFilter(propertyKey, "=",countryId));
            logger.info("CostCfgAddPlugin addCountryFilter countryId:{}",countryId);
        }
    }
    
    private void cleanValue(String billFormId){
        // Mirrors the target fields in COST_CFG_ADD_SHOWMAP, so a new configuration type needs an
        // entry here too.
        if ("pcs_costdeptcfg".equals(billFormId)) {
            this.getView().getModel().setValue("adminorg", null);
        } else if ("pcs_costpostcfg".equals(billFormId)) {
            this.getView().getModel().setValue("position", null);
        } else if ("pcs_costempcfg".equals(billFormId)) {
            this.getView().getModel().setValue("employee", null);
        } else if ("pcs_costitemcfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryitem", null);
        } else if ("pcs_costsalaryfilecfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryfile", null);
        } else if ("pcs_costgroupcfg".equals(billFormId)) {
            this.getView().getModel().setValue("payrollgrp", null);
        } else if ("pcs_costjobcfg".equals(billFormId)) {
            this.getView().getModel().setValue("job", null);
        } else if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            this.getView().getModel().setValue("salaryfile", null);
            this.getView().getModel().setValue("salaryitem", null);
        }
    }
    
    private void addExistSalaryFileItemQFilter(BeforeF7SelectEvent event, String parentBillFormId) {
        // Applies only to the salary item type. Other types pass through unchanged.
        if("pcs_costsalaryitemcfg".equals(parentBillFormId)){
            // A lookup already cancelled by setCustomFilter returns here, so only one tip is
            // shown.
            boolean isCancel = event.isCancel();
            if (isCancel) {
                return;
            }
            long salaryFileId = getView().getModel().getDataEntity().getLong("salaryfile.id");
            // Items are scoped to a salary file, so the lookup is refused until one is chosen.
            if(salaryFileId == 0L){
                event.setCancel(true);
                String message = ResManager.loadKDString("请先选择“薪资档案”。", "CostCfgAddPlugin_4",
                    "swc-pcs-formplugin",
                    new Object[0]);
                this.getView().showTipNotification(message);
                return;
            }
            long costAdaptionId =
                getModel().getDataEntity().getLong("costadaption.id");
            long orgId = getModel().getDataEntity().getLong("org.id");
            // Finds salary-file-item records with the same adaption, salary file and org. Their
            // source ids are the items to hide.
            SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsalaryitemcfg");
            QFilter qFilter = new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_SALARYFILEITEM);
            qFilter.and(new QFilter("costadapter", "=", costAdaptionId));
            qFilter.and(new QFilter("creatorobj", "=", salaryFileId));
            qFilter.and(new QFilter("createorg", "=", orgId));
            DynamicObject[] queryResults = helper.query("id,source", new QFilter[] { qFilter });
            Set<Long> existSalaryItemList = new HashSet<>(16);
            for(DynamicObject dynamicObject : queryResults){
                long sourceId = dynamicObject.getLong("source.id");
                existSalaryItemList.add(sourceId);
            }
            if (!existSalaryItemList.isEmpty()) {
                event.addCustomQFilter(new QFilter("id", "not in", existSalaryItemList));
            }
            // Follows the same control rule as addExistQFilter. The adaption-wide list is added
            // unless cost org control is on and this cost type is business-unit controlled.
            boolean enableBuCtrl = CostHelper.isEnableCostOrgControl();
            if(enableBuCtrl){
                boolean costCfgBuCtrlByCostType = CostHelper.getCostCfgBuCtrlByCostType(SWCCostConstants.COST_TYPE_SALARYFILEITEM);
                if (!costCfgBuCtrlByCostType) {
                    Set<Long> adaptionSalaryItemIds = getExistSalaryFileItemId(salaryFileId, costAdaptionId);
                    if (!adaptionSalaryItemIds.isEmpty()) {
                        event.addCustomQFilter(new QFilter("id", "not in", adaptionSalaryItemIds));
                    }
                }
            }else{
                Set<Long> adaptionSalaryItemIds = getExistSalaryFileItemId(salaryFileId, costAdaptionId);
                if (!adaptionSalaryItemIds.isEmpty()) {
                    event.addCustomQFilter(new QFilter("id", "not in", adaptionSalaryItemIds));
                }
            }
        }
    }
    
    private Set<Long> getExistSalaryFileItemId(long salaryFileId, long costAdaptionId) {
        // Unlike the org-scoped query above, this one ignores org. It keeps only current history
        // versions that are enabled and have status C.
        Set<Long> existSalaryItemList = new HashSet<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costsalaryitemcfg");
        QFilter qFilter = new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_SALARYFILEITEM);
        qFilter.and(new QFilter("costadapter", "=", costAdaptionId));
        qFilter.and(new QFilter("creatorobj", "=", salaryFileId));
        BaseDataHisHelper.addHisCurrFilter(qFilter);
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        DynamicObject[] queryResults = helper.query("id,source", new QFilter[] { qFilter });
        for(DynamicObject dynamicObject : queryResults){
            long sourceId = dynamicObject.getLong("source.id");
            existSalaryItemList.add(sourceId);
        }
        return existSalaryItemList;
    }
    
    /**
     * 控制对应数据的业务单元范围
     * @param event
     */
    private void addBaseDataF7Filter(BeforeF7SelectEvent event,String entityNumber,String key) {
        // Adds the current user's data rule on the given property of the entity. A null rule means
        // nothing is added.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter baseDataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId,
            "1ANC8T4UC434", entityNumber, key, "47156aff000000ac");
        if(baseDataFilter != null) {
            event.addCustomQFilter(baseDataFilter);
        }
    }

    /**
     * 控制人力成本核算方案下拉对应数据的业务单元范围
     * @param event
     * @param parentBillFormId
     */
    private void addCostAdaptionFilter(BeforeF7SelectEvent event, String parentBillFormId) {
        // Same org guard as setCustomFilter. It does not require costadaption, since that is the
        // field being chosen.
        long hrOrgId = this.getView().getModel().getDataEntity().getLong("org.id");
        if (hrOrgId == 0L) {
            String errorMsg = ResManager.loadKDString("请先选择“算发薪管理组织”。", "CostCfgAddPlugin_5", "swc-pcs-formplugin", new Object[0]);
            this.getView().showTipNotification(errorMsg);
            event.setCancel(true);
            return;
        }
        // A single-element list, because the cost structure helper takes a list of orgs.
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(hrOrgId);
        // 控制人力成本体系范围
        CostCfgHelper.addCostStruFilter(event, this.getView(), orgIdList);
        // Limits adaptions to the business-unit scope of the selected org on the costadapter
        // property.
        CostCfgHelper.addCostAdaptionBaseDataBuFilter(event, parentBillFormId, "costadapter", hrOrgId);
    }

    /**
     * 根据业务单元对应数据的业务范围控制薪资项目
     * @param event
     * @param entityNumber
     * @param key
     * @param orgId
     */
    private void addSalaryItemBaseDataBuFilter(BeforeF7SelectEvent event, String entityNumber, String key, long orgId) {
        // Two filters are built: the user's data rule on the source property, and the salary item
        // business-unit filter for the chosen org. The helper then combines both into the event.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter baseDataRuleFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(currUserId, "1ANC8T4UC434", entityNumber, key, "47156aff000000ac");
        logger.info("CostCfgAddPlugin beforeF7Select addSalaryItemBaseDataBuFilter baseDataRuleFilter:{}", baseDataRuleFilter);

        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(orgId);
        // Built from the org read in beforeF7Select. When org is 0, setCustomFilter has already
        // cancelled this lookup.
        QFilter salaryItemBaseDataBuFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgIdList, true);
        logger.info("CostCfgAddPlugin beforeF7Select addSalaryItemBaseDataBuFilter salaryItemBaseDataBuFilter:{}", salaryItemBaseDataBuFilter);

        // 控制薪资项目对应数据的业务单元范围
        CostCfgHelper.addBaseDataAndBuFilter(event, baseDataRuleFilter, salaryItemBaseDataBuFilter);
    }

    /**
     * 根据当前组织过滤薪资档案
     */
    private void addSalaryFileOrgFilter(BeforeF7SelectEvent event, long orgId) {
        // 薪资档案里的组织 = 选中的组织
        event.addCustomQFilter(new QFilter("org", "=", orgId));
    }
}
