/*
 * Builds the cost calculation chain form for one cost setup record, which it gets from the
 * "costsetupid" custom parameter. It loads the setup's cost structure and turns that structure's
 * sorted dimensions into dynamic columns for two entries, entryentity and calresultentity. The
 * columns are built three times over: as layout metadata, as properties on a cloned entity type,
 * and as runtime grid controls. The cost structure id is handed from the metadata step to the
 * entity-type step through an app cache keyed by the parent page id. createNewData then resolves
 * the person's department, salary item, position, employee and salary file from the setup,
 * collects the cost configurations that are effective on the task end date for those sources, and
 * writes them as chain rows. Source types with no usable configuration get default-value rows
 * built from the structure's default rules, and the setup's own entries fill the calculation
 * result rows.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin;
import kd.sdk.swc.hscs.common.events.CostCfgTypeDeptEventArgs;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.report.AdminOrgHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CalculateChainDefaultValueHelper;
import kd.swc.pcs.business.costcfg.CostAllocationHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostCustomCreateEntryHelper;
import kd.swc.pcs.business.costcfg.CostSetUpDeptCfgExtPlugin;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

/**
 * 成本计算链
 */
public final class CalculateChainPlugin extends AbstractFormPlugin {

    protected static final Log logger= LogFactory.getLog(CalculateChainPlugin.class);

    /**
     * Resource project key passed to every ResManager.loadKDString call below, so the row labels
     * are looked up in this project's resources.
     */
    private static final String SWC_PCS_FORMPLUGIN ="swc-pcs-formplugin";

    /**
     * Key of the second dynamic entry. It is used for the layout, the entity-type properties and
     * the grid lookup, and it matches the literal "calresultentity" collection that createNewData
     * fills.
     */
    private static  final String CALRESULTENTITY="calresultentity";

    /**
     * 动态构建分录
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Runtime metadata of the pcs_calculatechain entity is needed so the helper can build
        // field layouts that belong to this form.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("pcs_calculatechain", MetaCategory.Entity), MetaCategory.Entity);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        // The page must be opened with costsetupid as a numeric string. Long.parseLong throws
        // NumberFormatException on null or non-numeric text.
        String costSetUpIdStr =(String) formShowParameter.getCustomParam("costsetupid");
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        // A zero id adds no dynamic columns, so both entries keep only their static layout.
        if (costSetUpId == 0L) {
            return;
        }
        DynamicObject setUpRstQueryResult = CostSetUpHelper.queryCostSetUpByPkId(costSetUpId);
        // The cost structure is reached through the setup's cost adapter. Without a structure
        // there are no dimensions to turn into columns.
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        if (costStruId == 0L) {
            return;
        }
        // Stores the structure id under the parent page id so that getEntityType, which has no
        // access to these custom parameters, can build matching properties. If this step returns
        // early, nothing is cached and getEntityType keeps the original type.
        IAppCache appCache = AppCache.get("cache_coststruid_key" + formShowParameter.getParentPageId());
        appCache.put("cache_coststruid_key" + formShowParameter.getParentPageId(), costStruId);
        // Type flag "0" asks addNewFixColumn for the column set of entryentity, and "1" asks for
        // the set of calresultentity. Both sets start from the same sorted dimension list.
        List<EntryFieldAp> pcsDataFieldApList = batchDynamicCreateFieldAp(entityMetadata, costStruId,"0");
        EntryAp entryAp = CostSetUpHelper.createDynamicEntryAp("entryentity");
        entryAp.getItems().addAll(pcsDataFieldApList);
        List<EntryFieldAp> calResultDataFieldApList= batchDynamicCreateFieldAp(entityMetadata, costStruId,"1");
        EntryAp calResultEntityAp=CostSetUpHelper.createDynamicEntryAp(CALRESULTENTITY);
        calResultEntityAp.getItems().addAll(calResultDataFieldApList);
        // Each item is a map holding the entry id and its generated columns. The ids must match
        // the keys used in getEntityType and beforeBindData, or the columns and data properties
        // will not line up.
        e.getItems().add(getEntryMap(entryAp, "entryentity"));
        e.getItems().add(getEntryMap(calResultEntityAp, CALRESULTENTITY));
    }

    /**
     * 爆炸数据模型
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The original type is cloned so the dynamic properties are added to a private copy, and
        // the shared type stays as it was.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // Clone failure is rethrown as a KDException so that the form load fails instead of
            // running on without its columns.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        // 根据缓存的成本结构ID构建数据模型
        String parentPageId = this.getView().getParentView().getPageId();
        // Reads the id that loadCustomControlMetas cached under the same parent page id. The two
        // methods therefore share state only when they run for the same parent page.
        IAppCache appCache = AppCache.get("cache_coststruid_key" + parentPageId);
        Long costStruId = appCache.get("cache_coststruid_key" + parentPageId, Long.class);
        // With no cached id, setNewEntityType is never called and the form keeps its original data
        // model, which has no dimension properties.
        if (costStruId == null || costStruId ==0){
            return  ;
        }
        // Uses the same sorted dimensions and the same type flags as batchDynamicCreateFieldAp, so
        // every generated column has a property with the same key.
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, null, "");
        List<DynamicObject> pcsColumnList = CostSetUpHelper.addNewFixColumn(dimensionObjList, "0");
        for (DynamicObject dimensionObj : pcsColumnList) {
            CostSetUpHelper.createPropByType(newMainType, dimensionObj, "entryentity");
        }
        List<DynamicObject> calResultColumnList=CostSetUpHelper.addNewFixColumn(dimensionObjList, "1");
        for(DynamicObject dimensionObj : calResultColumnList ){
            CostSetUpHelper.createPropByType(newMainType, dimensionObj,CALRESULTENTITY);
        }
        // From here on, new DynamicObject(getModel().getDataEntityType()) in createNewData carries
        // the dimension properties that the rows are filled with.
        e.setNewEntityType(newMainType);
    }

    /**
     * 绑定前
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        // The runtime controls start from two fresh entry layouts taken from
        // CostCustomCreateEntryHelper. They are filled with the same structure's fields as the
        // metadata columns.
        EntryAp dynamicEntryAp = CostCustomCreateEntryHelper.createDynamicEntryAp();
        EntryAp calDynamicEntryAp=CostCustomCreateEntryHelper.createCalDynamicEntryAp();
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("pcs_calculatechain", MetaCategory.Entity), MetaCategory.Entity);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costSetUpIdStr = (String)formShowParameter.getCustomParam("costsetupid");
        // The same zero-id guards as loadCustomControlMetas apply, so controls are added only when
        // columns were declared.
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        if (costSetUpId == 0L) {
            return;
        }
        DynamicObject setUpRstQueryResult = CostSetUpHelper.queryCostSetUpByPkId(costSetUpId);
        long costStruId = setUpRstQueryResult.getLong("costadapter.coststru.id");
        if (costStruId == 0L) {
            return;
        }
        // Builds the field layouts into dynamicEntryAp, which buildRuntimeControl then turns into
        // a container whose items are the field controls.
        CostSetUpHelper.dynamicCreateEntryApItem(dynamicEntryAp, entityMetadata, costStruId,"0");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        List<Control> fieldEdits = ((Container) dynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            // Each control is bound to this view before it joins the grid, so that it renders and
            // reads data in this form.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // Repeats the same binding for the calculation-result grid, using type flag "1" to match
        // the calresultentity columns.
        CostSetUpHelper.dynamicCreateEntryApItem(calDynamicEntryAp, entityMetadata, costStruId,"1");
        EntryGrid calResultEntityGrid = (EntryGrid) this.getView().getControl(CALRESULTENTITY);
        List<Control> calResultFieldEdits = ((Container) calDynamicEntryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : calResultFieldEdits) {
            fieldEdit.setView(this.getView());
            calResultEntityGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * 生成计算链数据
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String costSetUpIdStr = (String)formShowParameter.getCustomParam("costsetupid");
        long costSetUpId = Long.parseLong(costSetUpIdStr);
        if (costSetUpId == 0L) {
            return;
        }
        // Loads the full setup object, including the salary file, item, adapter, task and
        // entryentity, which supplies every source id used below.
        DynamicObject costSetupRstObj = CostSetUpHelper.queryCostSetUpObjBykId(costSetUpId);
        long salaryFileId = costSetupRstObj.getLong("salaryfile.id");
        long salaryItemId = costSetupRstObj.getLong("salaryitem.id");
        long costAdapterId = costSetupRstObj.getLong("costadapter.id");
        long costStruId = costSetupRstObj.getLong("costadapter.coststru.id");
        Date calTaskEndDate =costSetupRstObj.getDate("caltask.enddate");
        // The task end date is normalised by CostSetUpHelper.convertDate. It is then the effective
        // date for history queries and for the department lookup.
        calTaskEndDate =CostSetUpHelper.convertDate(calTaskEndDate);
        long calTaskId=costSetupRstObj.getLong("caltask.id");
        DynamicObject salaryFileObj = CostSetUpHelper.querySalaryFile(salaryFileId);
        long empId = salaryFileObj.getLong("employee.id");
        // The person record for this task and salary file supplies the department and position.
        // Without it the method returns before setDataEntity, so no chain data is produced.
        DynamicObject calPersonDy=CostSetUpHelper.getCalPersonDyByTaskFileId(calTaskId,salaryFileId);
        if (calPersonDy==null){
            return;
        }
        long deptId =calPersonDy.getLong("empposorgrelsndet.adminorg.id");
        long posId = calPersonDy.getLong("empposorgrelsndet.position.id");
        long payrollGroupVId =costSetupRstObj.getLong("caltask.payrollgroupv.id");
        // Climbs from the person's department to the nearest department that has an enabled cost
        // configuration. A non-zero result replaces deptId everywhere below, including in
        // sourceIdMap.
        long queryAdminOrgId=queryParentAdminOrgId(deptId, costAdapterId, calTaskEndDate,payrollGroupVId);
        logger.info("CalculateChainPlugin createNewData deptId={},queryAdminOrgId={}",deptId,queryAdminOrgId);
        if(queryAdminOrgId != 0 ){
            deptId = queryAdminOrgId;
        }
        // Only non-zero ids are used as configuration sources. If all five ids are zero, no data
        // entity is set.
        List<Long> sourceIdList = mergeResult(salaryFileId, salaryItemId, deptId, posId, empId);
        if (CollectionUtils.isEmpty(sourceIdList)) {
            return;
        }
        // Maps each source type to the id used to evaluate default rules. Both salary file types
        // map to the salary file id, because salary-file-item configurations are also matched
        // through the salary file.
        Map<Long, Long> sourceIdMap = new HashMap<>(16);
        sourceIdMap.put(SWCCostConstants.COST_TYPE_EMP, empId);
        sourceIdMap.put(SWCCostConstants.COST_TYPE_DEPT, deptId);
        sourceIdMap.put(SWCCostConstants.COST_TYPE_POST, posId);
        sourceIdMap.put(SWCCostConstants.COST_TYPE_ITEM, salaryItemId);
        sourceIdMap.put(SWCCostConstants.COST_TYPE_SALARYFILE, salaryFileId);
        sourceIdMap.put(SWCCostConstants.COST_TYPE_SALARYFILEITEM, salaryFileId);
        Long[] sourceIdArr = sourceIdList.toArray(new Long[0]);
        // Current configurations for these sources are filtered by business-unit control for the
        // payroll group version. Their boid values then limit the history query to configurations
        // that are still enabled on the task end date.
        DynamicObject[] costCfgHisCurrentArray = CostSetUpHelper.queryCostCfgCurrent(costAdapterId,sourceIdArr);
        DynamicObject[] filterResult=CostHelper.filterCostCfgByBuCtrl(payrollGroupVId, costCfgHisCurrentArray);
        List<Long> enableBoIdList = getEnableIdList(filterResult);
        DynamicObject[] costCfgHisArr = CostSetUpHelper.queryCostCfgHis(costAdapterId, sourceIdArr, calTaskEndDate, enableBoIdList);
        List<Long> costBizObjIdList =new ArrayList<>(costCfgHisArr.length);
        List<Long> segmentIdList =  new ArrayList<>(10);
        // Fills costBizObjIdList with each history record's source type and segmentIdList with all
        // segment ids, so that the segment objects are fetched in one batch later.
        initSegmentIdList(enableBoIdList, costCfgHisArr, costBizObjIdList, segmentIdList);
        DynamicObject costStruObj = CostAllocationHelper.queryCostStruObjById(costStruId);
        // 成本维度ID与成本段序号的映射
        Map<String, String> dimensionRefSegmentIndexMap = getDimensionIdRefSegmentIndexMap(costStruObj);
        // 成本维度ID与成本维度对象的映射
        Map<String, DynamicObject> dimensionIdRefMap= getDimensionIdRefMap(costStruObj);
        // 构建取费用成本配置以及取兜底成本配置
        Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap = packageCostCfgInfo(costCfgHisArr,segmentIdList, dimensionRefSegmentIndexMap, salaryFileId);
        // 构建数据包模型
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        // Rows are added to this collection in source-type order by the helpers. The collection's
        // row type has the dynamic dimension properties that getEntityType added.
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");

        insertCostCfgInfoIntoEntity(costStruId, costBizObjIdList, costCfgInfoMap, rows,sourceIdMap);
        //取成本设置中计算链分录信息
        DynamicObjectCollection setUpEntity = costSetupRstObj.getDynamicObjectCollection("entryentity");
        // Collects the constant id of each setup entry so that the constants are fetched in one
        // query rather than one query per row.
        List<Long> setupConstIdList = new ArrayList<Long>(setUpEntity.size());
        setUpEntity.forEach(entity ->
                setupConstIdList.add(entity.getLong("aotucostsetupconst.id"))
        );
        DynamicObjectCollection calResultEntityRows= dataEntity.getDynamicObjectCollection("calresultentity");//计算结果出处
        // Writes one result row per setup entry, in setup entry order, after all cost
        // configuration rows are in place.
        insertCalResultIntoEntity(costSetupRstObj, dimensionRefSegmentIndexMap, calResultEntityRows,setUpEntity,setupConstIdList,dimensionIdRefMap);
        e.setDataEntity(dataEntity);
    }

    /**
     * Collects the boid of each configuration in order, keeping duplicates. Empty input gives an
     * empty list, which the callers use as the enabled-id filter.
     */
    private List<Long> getEnableIdList(DynamicObject[] costCfgHisCurrentArray) {
        List<Long> enableBoIdList = new ArrayList<>(10);
        for (DynamicObject costCfgHisCurrentDy : costCfgHisCurrentArray) {
            enableBoIdList.add(costCfgHisCurrentDy.getLong("boid"));
        }
        return enableBoIdList;
    }

    /**
     * 初始化成本设置中的成本段ID，准备查询成本段对应的名称
     * @param enableBoIdList
     * @param costCfgHisArr
     * @param costBizObjIdList
     * @param segmentIdList
     */
    private void initSegmentIdList(List<Long> enableBoIdList, DynamicObject[] costCfgHisArr, List<Long> costBizObjIdList, List<Long> segmentIdList) {
        // When no configuration is enabled, both output lists stay empty, so no source types or
        // segments are collected.
        if (!CollectionUtils.isEmpty(enableBoIdList)) {
            for (DynamicObject costCfgHis : costCfgHisArr) {
                costBizObjIdList.add(costCfgHis.getLong("sourcetype.id"));
                DynamicObjectCollection costCfgEntry=costCfgHis.getDynamicObjectCollection("costcfgentryentity");
                // Segment ids from the cost entries and from the cost-type entries go into one
                // list. packageCostCfgInfo resolves both kinds of entry through the same id-keyed
                // map.
                costCfgEntry.forEach(costCfg->
                    segmentIdList.add(costCfg.getLong("costsegstore.id"))
                );
                DynamicObjectCollection costCfgTypeEntry = costCfgHis.getDynamicObjectCollection("costcfgtypeentryentity");
                costCfgTypeEntry.forEach(costCfg ->
                    segmentIdList.add(costCfg.getLong("costtypesegstore.id"))
                );
            }
        }
    }

    /**
     * 构建成本维度ID与成本维度对象之间的关系
     *
     * @param costStruObj
     * @return
     */
    private Map<String, DynamicObject> getDimensionIdRefMap(DynamicObject costStruObj) {
        // Keyed by the dimension id as a string, which matches the column keys and the keys of
        // dimensionRefSegmentIndexMap. The value is the costdimension object, which holds the
        // value type, value source and display property.
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        Map<String, DynamicObject> dimensionIdRefMap = new HashMap<>(dimensionEntry.size());
        dimensionEntry.forEach(
                entry -> dimensionIdRefMap.put(entry.getString("costdimension.id"),entry.getDynamicObject("costdimension"))
        );
        return dimensionIdRefMap;
    }

    /**
     * Returns the id of the closest department on the person's organisation path that has an
     * enabled cost configuration effective at the task end date. It returns 0 when the department
     * is 0, when no such configuration exists, or when the organisation data cannot be resolved.
     */
    private long queryParentAdminOrgId(long deptId, long costAdapterId, Date calTaskEndDate, long payrollGroupVId) {
        long queryAdminOrgId=0;
        if(deptId == 0) {
            return queryAdminOrgId;
        }
        // Enabled department configurations for the adapter are filtered by business-unit control.
        // Their boid values then select the history records effective on the task end date.
        DynamicObject[] enableDeptDefaultCostCfgArr= CostSetUpHelper.getEnableCostDeptCfgByAdapterId(costAdapterId);
        DynamicObject[] filterEnableDeptDefaultCostCfgArr=CostHelper.filterCostCfgByBuCtrl(payrollGroupVId, enableDeptDefaultCostCfgArr);
        List<Long> enableIdList = getEnableIdList(filterEnableDeptDefaultCostCfgArr);
        DynamicObject[] adminOrgCostCfgHisArr=CostSetUpHelper.queryAdminOrgCostCfgHisByBoId(costAdapterId,calTaskEndDate,enableIdList);
        List<Long> adminOrgIdList = new ArrayList<Long>(10);
        //是否维护了部门的成本配置
        if(adminOrgCostCfgHisArr.length ==0){
            return queryAdminOrgId;
        }
        //获取部门的成本配置对应的原始成本配置ID
        Map<Long,Long> costCfgDeptMap = new HashMap<Long,Long>(16);
        // source.id is the configured department. costCfgDeptMap links that department to its
        // history record id, and a later record for the same department overwrites an earlier one.
        for (DynamicObject adminOrgCostCfgDy : adminOrgCostCfgHisArr) {
            adminOrgIdList.add(adminOrgCostCfgDy.getLong("source.id"));
            costCfgDeptMap.put(adminOrgCostCfgDy.getLong("source.id"),adminOrgCostCfgDy.getLong("id"));
        }
        if (adminOrgIdList.isEmpty()){
            return queryAdminOrgId;
        }
        // Org info comes back keyed by org id. It is inverted below into a map from structnumber
        // to org id string, so that the path segments can be looked up by their number.
        Map<String, Map<String, Object>> costCfgAdminOrgMap = getAdminOrgInfo(adminOrgIdList);
        Map<String, String> adminOrgStructNumberMap = new HashMap<String, String>(16);
        if (costCfgAdminOrgMap != null && !costCfgAdminOrgMap.isEmpty()) {
            Iterator<Map.Entry<String, Map<String, Object>>> iterator = costCfgAdminOrgMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Map<String, Object>> next = iterator.next();
                String key = next.getKey();
                Map<String, Object> value = next.getValue();
                Object structNumber = value.get("structnumber");
                adminOrgStructNumberMap.put(String.valueOf(structNumber), key);
            }
        }
        //获取人员所在部门的组织信息
        Map<String, Object> adminOrgDataMap = AdminOrgHelper.getAdminOrgDataMap(deptId);
        logger.info("CalculateChainPlugin queryParentAdminOrgId adminOrgDataMap={}",adminOrgDataMap);
        if( adminOrgDataMap == null || adminOrgDataMap.isEmpty()){
            return queryAdminOrgId;
        }
        Object structNumberObj = adminOrgDataMap.get("structnumber");
        Object boIdObj = adminOrgDataMap.get("boid");
        // Adds the person's own department to the lookup even if it has no configuration, so the
        // last path segment always resolves to an id.
        adminOrgStructNumberMap.put(String.valueOf(structNumberObj), String.valueOf(boIdObj));
        // 外层循环部门编码，如果部门编码能查询到对应的部门ID与List中的部门ID相同，则找到对应的部门
        String longNumber = String.valueOf(adminOrgDataMap.get("longnumber"));
        if (SWCStringUtils.isEmpty(longNumber)) {
            return queryAdminOrgId;
        }
        // 生成动态代理插件
        CostSetUpDeptCfgExtPlugin plugin = new CostSetUpDeptCfgExtPlugin();
        CostCfgTypeDeptEventArgs costCfgTypeDeptArgs = new CostCfgTypeDeptEventArgs();
        // Extension callbacks receive the ids of all candidate department configurations.
        // beforeCheckCostTypeDept later receives the one being checked through setSelectedId.
        costCfgTypeDeptArgs.setCostCfgIdList(
                costCfgDeptMap.values().stream().collect(Collectors.toList())
        );
        HRPluginProxy<ICostSetUpDeptCfgExtPlugin> hrPluginProxy = HRPlugInProxyFactory
                .create(plugin, ICostSetUpDeptCfgExtPlugin.class, "kd.sdk.swc.hscs.business.extpoint.ICostSetUpDeptCfgExtPlugin", null);
        //由扩展插件设置部门成本配置信息
        hrPluginProxy.callReplaceIfPresent(proxy -> {
            proxy.onSetCostTypeDeptInfo(costCfgTypeDeptArgs);
            return null;
        });
        // 从人员直接所在部门逐级向上查找维护了成本配置的部门
        List<String> splitList;
        // The last segment of the "!"-separated long number is the person's own department, and
        // earlier segments are higher ancestors. Example: for "A!B!C", C is checked first without
        // an extension check, then B and then A with the extension check, and the loop stops at
        // the first one that is in adminOrgIdList.
        splitList = Arrays.asList(longNumber.split("!"));
        logger.info("cal longNumber={}",splitList);
        for (int i = splitList.size() - 1; i >= 0; i--) {
            String splitSourceId = adminOrgStructNumberMap.get(splitList.get(i));
            // A segment whose structnumber has no known org is skipped, and the search moves one
            // level up.
            if (SWCStringUtils.isEmpty(splitSourceId)) {
                logger.info("splitSourceId is continue");
                continue;
            }
            queryAdminOrgId = Long.parseLong(splitSourceId);
            //不是计算链人员直接所在部门时由扩展插件校验，校验失败继续向上查找
            if (i < splitList.size() - 1) {
                // setCheckPass(TRUE) resets the flag before every candidate, so a failed check on
                // a lower level does not reject the next ancestor unless the extension rejects it
                // again.
                costCfgTypeDeptArgs.setSelectedId(costCfgDeptMap.get(queryAdminOrgId));
                costCfgTypeDeptArgs.setCheckPass(Boolean.TRUE);
                hrPluginProxy.callReplaceIfPresent(proxy -> {
                    proxy.beforeCheckCostTypeDept(costCfgTypeDeptArgs);
                    return null;
                });
                if (!costCfgTypeDeptArgs.getCheckPass()){
                    // A rejected ancestor clears the result, so the method returns 0 unless a
                    // higher level later passes.
                    queryAdminOrgId = 0L;
                    continue;
                }
            }
            if (adminOrgIdList.contains(queryAdminOrgId)) {
                logger.info("isEnable is break and is contains");
                break;
            }
        }
        return queryAdminOrgId;
    }

    private  boolean isEnable(List<Long> enableIdList, long id){
        return !CollectionUtils.isEmpty(enableIdList) && enableIdList.contains(Long.valueOf(id)) ;
    }

    /**
     * 合并成本配置的来源ID，为0的不加入
     * @param salaryFileId
     * @param salaryItemId
     * @param deptId
     * @param posId
     * @param empId
     * @return
     */
    private List<Long> mergeResult(long salaryFileId, long salaryItemId, long deptId, long posId, long empId) {
        // Example: with salaryFileId 5, salaryItemId 7, deptId 9, posId 0 and empId 11, the list
        // is [5, 7, 9, 11]. The zero position is dropped so it is never used as a query key.
        List<Long> sourceIdList =new ArrayList<Long>(10);
        addSourceId(salaryFileId, sourceIdList);
        addSourceId(salaryItemId, sourceIdList);
        addSourceId(deptId, sourceIdList);
        addSourceId(posId, sourceIdList);
        addSourceId(empId, sourceIdList);
        return  sourceIdList;
    }

    private void addSourceId(long sourceId, List<Long> sourceIdList) {
        if (sourceId !=0){
            sourceIdList.add(sourceId);
        }
    }

    /**
     * 初始化计算链上的自定义计算结果
     * @param costSetupRstObj
     * @param dimensionRefSegmentIndexMap
     * @param rows
     */
    private void insertCalResultIntoEntity(DynamicObject costSetupRstObj, Map<String, String> dimensionRefSegmentIndexMap, DynamicObjectCollection rows,DynamicObjectCollection setUpEntity,List<Long> setupConstIdList,Map<String, DynamicObject> dimensionIdRefMap) {
        // Constants are keyed by their id as a string, which matches
        // entity.getString("aotucostsetupconst.id") below.
        Map<String, DynamicObject> setUpConstObjMap = CostSetUpHelper.querySetUpConstObjByIdList(setupConstIdList);
        costSetupRstObj.getString("salaryitem.name");
        // Exactly one row is added per setup entry, in entry order. If the entry's constant cannot
        // be found, the row carries only the percentage.
        setUpEntity.forEach(entity -> {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            //获取分配比例
            BigDecimal percentDecimal=entity.getBigDecimal("percentage");
            // The setup percentage is written to column 10002 as its plain BigDecimal string,
            // without the scale-2 rounding used for configuration rows.
            newRow.set("10002", percentDecimal.toString());
            Set dimensionSet = dimensionRefSegmentIndexMap.keySet();
            DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
            String constId =  entity.getString("aotucostsetupconst.id");
            DynamicObject constSetUpObj = setUpConstObjMap.get(constId);
            if(constSetUpObj != null){
                dimensionSet.forEach(dimension -> {
                    String field = (String)dimension;
                    // Dimensions without a matching property on the row type are skipped. Setting
                    // a key that the row type lacks would fail.
                    if (!properties.containsKey(field)) {
                        return;
                    }
                    //维度对应的因子进行赋值
                    DynamicObject dimensionDy=dimensionIdRefMap.get(dimension);
                    String valueType=dimensionDy.getString("valuetype");
                    String baseDataNumber;
                    // A valuetype of "2" takes display values from bos_assistantdata_detail. Any
                    // other valuetype uses the dimension's valuesource.id as the entity number to
                    // query.
                    if ("2".equals(valueType)){
                        baseDataNumber ="bos_assistantdata_detail";
                    }else{
                        baseDataNumber=dimensionDy.getString("valuesource.id");
                    }
                    // The stored segment text is turned into an id by CostSetUpHelper.getNameVal.
                    // It must parse as a long for the lookup below, because Long.valueOf throws
                    // otherwise.
                    String idValue=CostSetUpHelper.getNameVal(constSetUpObj.getString(
                            "segment" + dimensionRefSegmentIndexMap.get(field)));
                    if(SWCStringUtils.isNotEmpty(baseDataNumber)){
                        if(SWCStringUtils.isNotEmpty(idValue)){
                            SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(baseDataNumber);
                            QFilter qFilter = new QFilter("id", "=", Long.valueOf(idValue));
                            DynamicObject dynamicObject = swcDataServiceHelper.queryOne("name,number", new QFilter[] {qFilter});
                            if (dynamicObject != null){
                                String displayProperty = dimensionDy.getString("displayproperty");
                                // displayproperty "1" shows the record's number and any other
                                // value shows its name. If no record matches the id, the cell
                                // stays empty.
                                if ("1".equals(displayProperty)){
                                    newRow.set(field, dynamicObject.getString("number"));
                                }else {
                                    newRow.set(field, dynamicObject.getString("name"));
                                }
                            }
                        }
                    }else{
                        // With no entity number to resolve against, the raw segment value is shown
                        // as it is.
                        newRow.set(field,idValue);
                    }
                });
            }
            rows.add(newRow);
        });
    }

    private void insertCostCfgInfoIntoEntity(long costStruId, List<Long> costBizObjIdList, Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap, DynamicObjectCollection rows,Map<Long, Long> sourceIdMap) {
        // Names are keyed by source type id as a string. If no names come back, every one of the
        // six source types is filled with default-value rows only.
        Map<String, String> costBizObjIdRefNameMap = CostSetUpHelper.queryCostBizObjMap(costBizObjIdList);
        if (costBizObjIdRefNameMap.isEmpty()) {
            List<Long> costTypesIdList = getAllCostTypeIdList();
            costCfgEmptyFillDefaultValue(costStruId, sourceIdMap, costTypesIdList, rows);
        } else {
            costCfgNotEmptyFillDefaultValue(costStruId, sourceIdMap, rows, costBizObjIdRefNameMap, costCfgInfoMap);
        }
    }

    /**
     * 取费用成本配置不为空
     *
     * @param costStruId
     * @param sourceIdMap
     * @param rows
     * @param costBizObjIdRefNameMap
     * @param costCfgInfoMap
     */
    private void costCfgNotEmptyFillDefaultValue(long costStruId, Map<Long, Long> sourceIdMap, DynamicObjectCollection rows, Map<String, String> costBizObjIdRefNameMap, Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap) {
        // Loads the structure with its default rules once. The rule map, the dimension map and the
        // entity-number map built here are shared by every source type in the loop.
        DynamicObject costStru = getCostStruObj(costStruId);
        List<Long> costTypesIdList = getAllCostTypeIdList();
        Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap = getCostBizObjIdAndDefaultValueMap(costStru, costTypesIdList);
        DynamicObjectCollection costStruDimColl = costStru.getDynamicObjectCollection("dimensionentry");
        Map<Long, DynamicObject> dimIdAndDimensionDyMap = getColumnKeyAndDimensionDyMap(costStruDimColl);
        Map<Long, String> costTypeSourceEntityNumberMap = getCostTypeSourceEntityNumberMap();
        // Rows follow the fixed order of getAllCostTypeIdList: salary file item, salary file,
        // employee, position, department, then salary item.
        for (Long costTypesId : costTypesIdList) {
            String costBizObjIdStr = String.valueOf(costTypesId);
            if(costBizObjIdRefNameMap.containsKey(costBizObjIdStr))
            {
                String costBizObjName = costBizObjIdRefNameMap.get(costBizObjIdStr);
                Map<String, List<Map<String, String>>> sourceTypeInfoMap = costCfgInfoMap.get(costBizObjIdStr);
                // A source type that has a name but no collected configuration info gets default
                // rows alone, the same as a type with no name.
                if( sourceTypeInfoMap == null ){
                    List<Long> costTypesIdOneList = new ArrayList<Long>(1);
                    costTypesIdOneList.add(costTypesId);
                    costCfgEmptyFillDefaultValue(costStruId, sourceIdMap, costTypesIdOneList, rows);
                    continue;
                }
                // The returned count is how many configuration rows were written. The priority
                // rows continue from it, so the type name appears only on the type's first
                // configuration or priority row.
                int count = fillCostCfgEntryAndDefaultValue(costStruId, costBizObjIdStr, costBizObjName, rows, sourceIdMap, costTypeSourceEntityNumberMap, dimIdAndDimensionDyMap, costBizObjIdAndDefaultValueMap, sourceTypeInfoMap);
                fillCostCfgTypeEntryAndDefaultValue(costBizObjIdStr, costBizObjName, count, rows, sourceTypeInfoMap);
            }else{
                List<Long> costTypesIdOneList = new ArrayList<Long>(1);
                costTypesIdOneList.add(costTypesId);
                costCfgEmptyFillDefaultValue(costStruId, sourceIdMap, costTypesIdOneList, rows);
            }
        }
    }

    private void fillCostCfgTypeEntryAndDefaultValue(String costBizObjIdStr, String costBizObjName, int count, DynamicObjectCollection rows, Map<String, List<Map<String, String>>> sourceTypeInfoMap) {
        // Takes the cost-type ("PRIORITY") configurations for this source type. A null or empty
        // list adds nothing.
        List<Map<String,String>> costTypeCfgList = sourceTypeInfoMap.get("PRIORITY");
        if (costTypeCfgList != null && !costTypeCfgList.isEmpty()) {
            for (Map costCfg : costTypeCfgList) {
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                // Example: with two cost rows already written, count is 2, so every priority row
                // leaves column 10001 blank. With no cost rows, the first priority row carries the
                // name.
                newRow.set("10001", count == 0 ? costBizObjName : "");
                count++;
                String costProportion = (String) costCfg.get("costProportion");
                // The proportion is a string already rounded to two places. Only positive values
                // are shown, and a zero proportion leaves 10002 empty.
                BigDecimal costProportionDecimal = new BigDecimal(costProportion);
                if(costProportionDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    newRow.set("10002", costProportion);
                }
                // Salary item priority rows are labelled with resource CalculateChainPlugin_2 and
                // all other source types with CalculateChainPlugin_3.
                if (SWCCostConstants.COST_TYPE_ITEM.toString().equals(costBizObjIdStr)) {
                    newRow.set("10004", ResManager.loadKDString("优先", "CalculateChainPlugin_2", SWC_PCS_FORMPLUGIN, new Object[0]));
                }else{
                    newRow.set("10004", ResManager.loadKDString("兜底", "CalculateChainPlugin_3", SWC_PCS_FORMPLUGIN, new Object[0]));
                }
                // The map also holds costProportion and costStruCfgValue. Only keys that are row
                // properties, that is the dimension ids, are copied into the row.
                Set dimensionSet = costCfg.keySet();
                dimensionSet.forEach(dimension -> {
                    String field = (String)dimension;
                    if (properties.containsKey(field)) {
                        newRow.set(field, costCfg.get(dimension));
                    }
                });
                rows.add(newRow);
            }
        }
    }

    /**
     * Writes one row per "COST" configuration of the source type, with the name on the first row,
     * and returns the number of rows written. When the list is null or empty, it writes default
     * rows for this type instead and returns 0.
     */
    private int fillCostCfgEntryAndDefaultValue(long costStruId, String costBizObjIdStr, String costBizObjName, DynamicObjectCollection rows, Map<Long, Long> sourceIdMap, Map<Long, String> costTypeSourceEntityNumberMap, Map<Long, DynamicObject> dimIdAndDimensionDyMap, Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap, Map<String, List<Map<String, String>>> sourceTypeInfoMap) {
        int count =0;
        List<Map<String, String>> costCfgList = sourceTypeInfoMap.get("COST");
        if (costCfgList != null && !costCfgList.isEmpty()) {
            for (int i=0; i<costCfgList.size(); i++) {
                Map<String, String> costCfg = costCfgList.get(i);
                DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
                newRow.set("10001", count == 0 ? costBizObjName : "");
                count++;
                String costProportion = costCfg.get("costProportion");
                BigDecimal costProportionDecimal = new BigDecimal(costProportion);
                if (costProportionDecimal.compareTo(BigDecimal.ZERO) > 0) {
                    newRow.set("10002", costProportion);
                }
                newRow.set("10004", ResManager.loadKDString("成本设置", "CalculateChainPlugin_1", SWC_PCS_FORMPLUGIN, new Object[0]));
                Set dimensionSet = costCfg.keySet();
                DataEntityPropertyCollection properties = newRow.getDataEntityType().getProperties();
                dimensionSet.forEach(dimension -> {
                    String field = (String) dimension;
                    if (!properties.containsKey(field)) {
                        return;
                    }
                    newRow.set(field, costCfg.get(field));
                });
                rows.add(newRow);
                // After the last configuration row, one default-value row is added for the type.
                // The last row's key set contains every dimension id, because putNameValue fills
                // all dimensions into each map.
                if (i == costCfgList.size()-1) {
                    fillDefaultValue(costBizObjIdStr, dimensionSet, rows, sourceIdMap, costTypeSourceEntityNumberMap, dimIdAndDimensionDyMap, costBizObjIdAndDefaultValueMap);
                }
            }
        }else {
            // A null COST list also reaches this branch, for example for the salary item entry
            // that updateCostItemValue adds when no item configuration matched.
            List<Long> costTypesIdOneList = new ArrayList<Long>(1);
            costTypesIdOneList.add(Long.valueOf(costBizObjIdStr));
            costCfgEmptyFillDefaultValue(costStruId, sourceIdMap, costTypesIdOneList, rows);
        }
        return count;
    }

    /**
     * 补录默认取值
     *
     * @param costBizObjIdStr
     * @param dimensionSet
     * @param rows
     * @param sourceIdMap
     * @param costTypeSourceEntityNumberMap
     * @param dimIdAndDimensionDyMap
     * @param costBizObjIdAndDefaultValueMap
     */
    private void fillDefaultValue(String costBizObjIdStr, Set dimensionSet, DynamicObjectCollection rows, Map<Long, Long> sourceIdMap, Map<Long, String> costTypeSourceEntityNumberMap, Map<Long, DynamicObject> dimIdAndDimensionDyMap, Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap) {
        // Builds one default-value row for a source type that also has configured rows. It leaves
        // 10001 unset, so the type name is not repeated, fixes the proportion at 100.00 and fills
        // each dimension from its default rule.
        DynamicObject defaultRow = new DynamicObject(rows.getDynamicObjectType());
        DataEntityPropertyCollection properties = defaultRow.getDataEntityType().getProperties();
        defaultRow.set("10002", "100.00");
        defaultRow.set("10004", ResManager.loadKDString("默认取值", "CalculateChainPlugin_4", SWC_PCS_FORMPLUGIN, new Object[0]));
        boolean hasDefaultValue=false;
        for (Object dimensionIdObj : dimensionSet) {
            String dimensionIdStr = String.valueOf(dimensionIdObj);
            if (!properties.containsKey(dimensionIdStr)) {
                continue;
            }
            Long costBizObjId = Long.valueOf(costBizObjIdStr);
            // Every type passed to getCostBizObjIdAndDefaultValueMap has a map entry, possibly
            // empty. A dimension with no rule is skipped.
            Map<Long, JSONArray> defaultValueMap = costBizObjIdAndDefaultValueMap.get(costBizObjId);
            Long dimensionId = Long.valueOf(dimensionIdStr);
            JSONArray defaultValArr = defaultValueMap.get(dimensionId);
            if (defaultValArr == null ) {
                continue;
            }
            String entityNumber = costTypeSourceEntityNumberMap.get(costBizObjId);
            DynamicObject costDimensionDy = dimIdAndDimensionDyMap.get(dimensionId);
            Long sourceId = sourceIdMap.get(costBizObjId);
            // 取维度取值配置
            String defaultValue = CalculateChainDefaultValueHelper.getCalculateChainDefaultValue(sourceId, entityNumber, costDimensionDy, defaultValueMap);
            if (SWCStringUtils.isNotEmpty(defaultValue)) {
                hasDefaultValue = true;
                defaultRow.set(dimensionIdStr, defaultValue);
            }
        }
        // The row is added only when at least one dimension received a value, so no row carrying
        // only the 100.00 proportion is ever added.
        if(hasDefaultValue) {
            rows.add(defaultRow);
        }
    }
    /**
     * 补录费用成本配置与费用成本配置类型为空
     *
     * @param costStruId
     * @param sourceIdMap
     * @param costTypesIdList
     * @param rows
     */
    private void costCfgEmptyFillDefaultValue(long costStruId, Map<Long, Long> sourceIdMap , List<Long> costTypesIdList, DynamicObjectCollection rows) {
        // Each call queries the cost structure again. costCfgNotEmptyFillDefaultValue can call
        // this once per source type with a one-element list.
        DynamicObject costStru = getCostStruObj(costStruId);
        // 为了效率查询出成本对象与取值规则值之间的映射关系
        Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap = getCostBizObjIdAndDefaultValueMap(costStru, costTypesIdList);
        DynamicObjectCollection costStruDimColl = costStru.getDynamicObjectCollection("dimensionentry");
        Map<Long, DynamicObject> dimIdAndDimensionDyMap = getColumnKeyAndDimensionDyMap(costStruDimColl);
        Map<Long, String> costTypeSourceEntityNumberMap = getCostTypeSourceEntityNumberMap();
        Map<String, String> costBizObjIdRefNameMap =CostSetUpHelper.queryCostBizObjMap(costTypesIdList);
        // One candidate row per source type, named from the cost business object lookup. It is
        // added only if some dimension gets a default value.
        for (Long costBizObjId : costTypesIdList) {
            DynamicObject defaultRow = new DynamicObject(rows.getDynamicObjectType());
            String costBizObjName = costBizObjIdRefNameMap.get(String.valueOf(costBizObjId));
            defaultRow.set("10001", costBizObjName);
            defaultRow.set("10002", "100.00");
            defaultRow.set("10004", ResManager.loadKDString("默认取值", "CalculateChainPlugin_4", SWC_PCS_FORMPLUGIN, new Object[0]));
            boolean hasDefaultValue=false;
            DataEntityPropertyCollection properties = defaultRow.getDataEntityType().getProperties();
            for (Map.Entry<Long, DynamicObject> entry : dimIdAndDimensionDyMap.entrySet()) {
                Long dimensionId = entry.getKey();
                DynamicObject costDimensionDy = entry.getValue();
                String dimensionIdStr = String.valueOf(dimensionId);
                if (!properties.containsKey(dimensionIdStr)) {
                    continue;
                }
                Map<Long, JSONArray> defaultValueMap = costBizObjIdAndDefaultValueMap.get(costBizObjId);
                JSONArray defaultValArr = defaultValueMap.get(dimensionId);
                // Unlike fillDefaultValue, this also skips an empty rule array, so a dimension
                // with "[]" as its rule is never evaluated here.
                if (defaultValArr == null || defaultValArr.size() == 0) {
                    continue;
                }
                String entityNumber = costTypeSourceEntityNumberMap.get(costBizObjId);
                Long sourceId = sourceIdMap.get(costBizObjId);
                // 取维度取值配置
                String defaultValue = CalculateChainDefaultValueHelper.getCalculateChainDefaultValue(sourceId, entityNumber, costDimensionDy, defaultValueMap);
                if (SWCStringUtils.isNotEmpty(defaultValue)) {
                    hasDefaultValue = true;
                    defaultRow.set(dimensionIdStr, defaultValue);
                }
            }
            if (hasDefaultValue) {
                rows.add(defaultRow);
            }
        }
    }

    /**
     * 取成本对象与各成本维度默认取值规则的关系
     *
     * @param costStru
     * @param costTypesIdList
     * @return
     */
    private Map<Long, Map<Long, JSONArray>> getCostBizObjIdAndDefaultValueMap(DynamicObject costStru, List<Long> costTypesIdList) {
        // For each requested source type, maps each dimension id to the parsed JSON array of the
        // first default sub-entry whose defcostbizobj is that type and whose rule is non-empty.
        // Example: if dimension 1 has sub-entries for types A and B and only B has a rule, then
        // the lookup for A maps nothing for dimension 1 and the lookup for B maps it.
        Map<Long, Map<Long, JSONArray>> costBizObjIdAndDefaultValueMap = new HashMap<Long, Map<Long, JSONArray>>(16);
        for (Long costTypesId : costTypesIdList) {
            DynamicObjectCollection costStruEnt = costStru.getDynamicObjectCollection("dimensionentry");
            Map<Long, JSONArray> costDimensionIdRefDefRuleMap = new HashMap<Long, JSONArray>(16);

            costStruEnt.forEach(costStruEntObj -> {
                Long costDimensionId = costStruEntObj.getLong("costdimension.id");
                DynamicObjectCollection subEntryEntity = costStruEntObj.getDynamicObjectCollection("defsubentryentity");
                for (DynamicObject subEntryEntityObj : subEntryEntity) {
                    long subCostBizObjId = subEntryEntityObj.getLong("defcostbizobj.id");
                    String defaultRule = subEntryEntityObj.getString("defaultrule");
                    if (costTypesId != null
                            && costTypesId.longValue() == subCostBizObjId
                            && SWCStringUtils.isNotEmpty(defaultRule)) {
                        JSONArray defaultRuleArr = JSONObject.parseArray(defaultRule);
                        costDimensionIdRefDefRuleMap.put(costDimensionId, defaultRuleArr);
                        // Only the first matching sub-entry per dimension is used, and any later
                        // duplicates for the same type are ignored.
                        break;
                    }
                }
            });
            costBizObjIdAndDefaultValueMap.put(costTypesId, costDimensionIdRefDefRuleMap);
        }
        return costBizObjIdAndDefaultValueMap;
    }
    /**
     * 取固定的六种成本类型
     *
     * @return
     */
    private List<Long> getAllCostTypeIdList() {
        // The order here sets the order of the rows on the chain.
        List<Long> allCostTypeList = Arrays.asList(
                SWCCostConstants.COST_TYPE_SALARYFILEITEM,
                SWCCostConstants.COST_TYPE_SALARYFILE,
                SWCCostConstants.COST_TYPE_EMP,
                SWCCostConstants.COST_TYPE_POST,
                SWCCostConstants.COST_TYPE_DEPT,
                SWCCostConstants.COST_TYPE_ITEM);
        // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
        return new ArrayList<>(allCostTypeList);
    }

    // 获取六种来源类型对应的实体编码
    public Map<Long, String> getCostTypeSourceEntityNumberMap() {
        // Gives the entity each source type's id belongs to, for use in default-rule evaluation.
        // Both salary file types resolve against hsas_salaryfile.
        Map<Long, String> costTypeSourceEntityNumberMap = new HashMap<Long, String>(16);
        costTypeSourceEntityNumberMap.put(SWCCostConstants.COST_TYPE_ITEM, "hsbs_salaryitem");
        costTypeSourceEntityNumberMap.put(SWCCostConstants.COST_TYPE_DEPT, "haos_adminorghrf7");
        costTypeSourceEntityNumberMap.put(SWCCostConstants.COST_TYPE_POST, "hbpm_positionhrf7");
        costTypeSourceEntityNumberMap.put(SWCCostConstants.COST_TYPE_EMP, "hsbs_employeequery");
        costTypeSourceEntityNumberMap.put(SWCCostConstants.COST_TYPE_SALARYFILE, "hsas_salaryfile");
        costTypeSourceEntityNumberMap.put(SWCCostConstants.COST_TYPE_SALARYFILEITEM, "hsas_salaryfile");
        return  costTypeSourceEntityNumberMap;
    }

    /**
     * 按来源类型构造费用成本配置信息
     *
     * @param costCfgHisArr
     * @param segmentIdList
     * @param dimensionRefSegmentIndexMap
     * @param salaryFileId
     * @return Map<来源类型ID, Map<String,List<Map<String,String>>>>
     * <p>
     * Map<String,List<...>>:
     * 1、COST：费用成本配置
     * 2、PRIORITY: 费用成本类型配置
     * <p>
     * Map<String,String>:
     * 成本维度ID=成本段名称值，另含costProportion与costStruCfgValue
     */
    private Map<String, Map<String, List<Map<String, String>>>> packageCostCfgInfo(DynamicObject[] costCfgHisArr, List<Long> segmentIdList, Map<String, String> dimensionRefSegmentIndexMap, long salaryFileId) {
        // All segment objects, for cost entries and cost-type entries alike, are fetched in one
        // call and looked up by id string.
        Map<String, DynamicObject> segmentObjMap = CostSetUpHelper.querySegmentObjByIdList(segmentIdList);
        Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap = new HashMap<String, Map<String, List<Map<String, String>>>>(16);
        Map<String, List<Map<String, String>>> costItemCfgEntryMap = new HashMap<String, List<Map<String, String>>>(16);
        // key, qualityKey and qualityMatched are shared across all loop iterations and feed
        // updateCostItemValue after the loop. The last salary item configuration processed decides
        // which stored lists become the salary item entry.
        String key="";
        String qualityKey = "";
        boolean qualityMatched =false;
        for (DynamicObject costCfgHis : costCfgHisArr) {
            String sourceType = costCfgHis.getString("sourcetype.id");
            // Salary-file-item configurations are kept only when they were created for this salary
            // file. Configurations for other files are skipped entirely.
            if(SWCCostConstants.COST_TYPE_SALARYFILEITEM.toString().equals(sourceType)){
                long creatorObjId = costCfgHis.getLong("creatorobj.id");
                if(salaryFileId != creatorObjId){
                    continue;
                }
            }
            //费用成本配置
            boolean isCostItemCfg = SWCCostConstants.COST_TYPE_ITEM.toString().equals(sourceType);
            if (isCostItemCfg){
                long boId = costCfgHis.getLong("boid");
                // Salary item configurations are read again from pcs_costitemcfg by boid to get
                // their quality settings and source.
                DynamicObject costItemCfgDy=queryCostCfgById(boId);
                //费用成本配置是否按照关联档案的字段进行配置的
                String qualityNumber = costItemCfgDy.getString("qualitynumber");
                Long sourceId = costItemCfgDy.getLong("source.id");
                // When qualitynumber is set, the configuration applies only if the salary file's
                // configured field equals groupvalue. Example: with source 12, field f and
                // groupvalue "5", a file value of 5L gives the key "12_f_5", and any other value
                // skips the configuration.
                if(SWCStringUtils.isNotEmpty(qualityNumber)){
                    //费用成本配置是的按照关联档案的字段进行配置了
                    // 获取配置的字段对应档案上的值
                    //然后判断是否拼字段
                    String groupValue=costItemCfgDy.getString("groupvalue");
                    String salaryFileField = costItemCfgDy.getString("qualitydim.salaryfilefield");
                    DynamicObject salaryFileDy= querySalaryFile(salaryFileId,salaryFileField);
                    //取薪资档案上配置字段的值
                    Object costCfgQualityValue = salaryFileDy.get(salaryFileField);
                    if(costCfgQualityValue instanceof Long){
                        Long longVal = (Long)costCfgQualityValue;
                        if(!SWCStringUtils.equals(groupValue,String.valueOf(longVal))){
                            continue;
                        }
                        qualityMatched =true;
                        key=String.join("_", sourceId.toString(), salaryFileField,groupValue);
                        qualityKey = key;
                    }else{
                        continue;
                    }
                }else{
                    key=sourceId.toString();
                }
            }

            // Each configuration replaces the whole entry for its source type in costCfgInfoMap,
            // so when several histories share a source type, the last one processed wins.
            DynamicObjectCollection costCfgEntryColl = costCfgHis.getDynamicObjectCollection("costcfgentryentity");
            Map<String,List<Map<String,String>>> costSourceTypeRefObjMap=new HashMap<String,List<Map<String,String>>>(costCfgEntryColl.size());
            List<Map<String, String>> costSegStoreList = getCostSegStoreList(dimensionRefSegmentIndexMap, segmentObjMap, costCfgEntryColl);
            if(isCostItemCfg){
                if(qualityMatched) {
                    // Salary item lists are also kept under prefixed keys, so that
                    // updateCostItemValue can pick the quality-matched or plain set by key.
                    costItemCfgEntryMap.put("costqualitycfg" + key, costSegStoreList);
                }else{
                    costItemCfgEntryMap.put("costcfg" + key, costSegStoreList);
                }
            }
            costSourceTypeRefObjMap.put( "COST", costSegStoreList);

            DynamicObjectCollection costPriorityCfgEntryColl = costCfgHis.getDynamicObjectCollection("costcfgtypeentryentity");
            List<Map<String, String>> costPrioritySegStoreList = getCostPrioritySegStoreList(dimensionRefSegmentIndexMap, segmentObjMap, costPriorityCfgEntryColl);
            if(isCostItemCfg) {
                if (qualityMatched) {
                    costItemCfgEntryMap.put("costqualitycfgtype" + key, costPrioritySegStoreList);
                } else {
                    costItemCfgEntryMap.put("costcfgtype" + key, costPrioritySegStoreList);
                }
            }
            costSourceTypeRefObjMap.put(  "PRIORITY", costPrioritySegStoreList);
            costCfgInfoMap.put(sourceType, costSourceTypeRefObjMap);
        }
        // Always replaces the salary item entry. If no salary item configuration was processed,
        // the lists it stores are null, and the fill methods treat that as no configuration.
        updateCostItemValue(key, qualityKey, qualityMatched, costCfgInfoMap, costItemCfgEntryMap);
        return costCfgInfoMap;
    }

    private DynamicObject queryCostCfgById(long boId) {
        // Selects only the fields packageCostCfgInfo reads. qualitydim is included so that
        // qualitydim.salaryfilefield can be read from the result.
        SWCDataServiceHelper costItemCfgHelper = new SWCDataServiceHelper("pcs_costitemcfg");
        QFilter filter = new QFilter("id", "=", boId);
        return costItemCfgHelper.queryOne(
                "id,source,qualitynumber,qualitydim,groupvalue",
                new QFilter[] {filter});
    }

    /**
     * Builds one map per cost-type entry whose segment object was found. Entries with an unknown
     * segment id are dropped.
     */
    private List<Map<String, String>> getCostPrioritySegStoreList(Map<String, String> dimensionRefSegmentIndexMap, Map<String, DynamicObject> segmentObjMap, DynamicObjectCollection costPriorityCfgEntryColl) {
        List<Map<String, String>> costPrioritySegStoreList=new ArrayList<Map<String,String>>(10);
        for (DynamicObject costPriorityCfgEntry : costPriorityCfgEntryColl) {
            Long costSegStoreId = costPriorityCfgEntry.getLong("costtypesegstore.id");
            BigDecimal costProportion = costPriorityCfgEntry.getBigDecimal("costcfgtypeproportion");
            DynamicObject costSegStoreObj = segmentObjMap.get(costSegStoreId.toString());
            if (costSegStoreObj == null) {
                continue;
            }
            // Example: 33.335 becomes "33.34" with HALF_UP at two places. The row writers show
            // only values above zero.
            BigDecimal resultCostProportion = costProportion.setScale(2, RoundingMode.HALF_UP);
            Map<String, String> costCfgMap = new HashMap<String, String>(16);
            costCfgMap.put("costProportion", resultCostProportion.toString());
            costCfgMap.put("costStruCfgValue", costPriorityCfgEntry.getString("coststrutypecfgvalue"));
            putNameValue(dimensionRefSegmentIndexMap, costSegStoreObj, costCfgMap);
            costPrioritySegStoreList.add(costCfgMap);
        }
        return costPrioritySegStoreList;
    }

    /**
     * Same shape as getCostPrioritySegStoreList, but it reads the cost entries, their costsegstore
     * segment and calcostproportion.
     */
    private List<Map<String, String>> getCostSegStoreList(Map<String, String> dimensionRefSegmentIndexMap, Map<String, DynamicObject> segmentObjMap, DynamicObjectCollection costCfgEntryColl) {
        List<Map<String, String>> costSegStoreList=new ArrayList<Map<String,String>>(10);
        for (DynamicObject costCfgEntry : costCfgEntryColl ) {
            Long costSegStoreId = costCfgEntry.getLong("costsegstore.id");
            BigDecimal costProportion = costCfgEntry.getBigDecimal("calcostproportion");
            DynamicObject costSegStoreObj = segmentObjMap.get(costSegStoreId.toString());
            if(costSegStoreObj == null){
                continue;
            }
            BigDecimal resultCostProportion =costProportion.setScale(2, RoundingMode.HALF_UP);
            Map<String,String> costCfgMap=new HashMap<String,String>(16);
            costCfgMap.put("costProportion",resultCostProportion.toString());
            costCfgMap.put("costStruCfgValue",costCfgEntry.getString("coststrucfgvalue"));
            //以成本维度ID=成本段名称
            putNameValue(dimensionRefSegmentIndexMap, costSegStoreObj, costCfgMap);
            costSegStoreList.add(costCfgMap);
        }
        return costSegStoreList;
    }

    /**
     * Rebuilds the salary item entry of costCfgInfoMap from the prefixed lists. When qualityMatched
     * is set, qualityKey selects the quality-matched lists, and otherwise key selects the plain
     * ones.
     */
    private void updateCostItemValue(String key, String qualityKey, boolean qualityMatched,Map<String, Map<String, List<Map<String, String>>>> costCfgInfoMap, Map<String, List<Map<String, String>>> costItemCfgEntryMap) {
        Map<String,List<Map<String,String>>> costSourceTypeRefObjMap=new HashMap<String,List<Map<String,String>>>(16);
        if (qualityMatched) {
            costSourceTypeRefObjMap.put("COST", costItemCfgEntryMap.get("costqualitycfg" + qualityKey));
            costSourceTypeRefObjMap.put("PRIORITY", costItemCfgEntryMap.get("costqualitycfgtype" + qualityKey));
        }else{
            costSourceTypeRefObjMap.put("COST", costItemCfgEntryMap.get("costcfg" + key));
            costSourceTypeRefObjMap.put("PRIORITY", costItemCfgEntryMap.get("costcfgtype" + key));
        }
        costCfgInfoMap.put(SWCCostConstants.COST_TYPE_ITEM.toString(), costSourceTypeRefObjMap);
    }

    /**
     * 查询薪资档案的指定字段
     *
     * @param salaryFileId
     * @param salaryFileField
     * @return
     */
    public static DynamicObject querySalaryFile(Long salaryFileId,String salaryFileField) {
        // Reads only the requested field of the salary file, so the caller reads the value back
        // with get(salaryFileField).
        SWCDataServiceHelper serviceHelper=new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter=new QFilter("id","=",salaryFileId);
        return serviceHelper.queryOne(salaryFileField,new QFilter[]{idFilter});
    }

    /**
     * 设置成本维度ID=成本段名称值到Map<String,String>
     *
     * @param dimensionRefSegmentIndexMap
     * @param costSegStoreObj
     * @param costCfgMap
     */
    private void putNameValue(Map<String, String> dimensionRefSegmentIndexMap, DynamicObject costSegStoreObj, Map<String, String> costCfgMap) {
        // Example: a dimension id mapped to storage index 3 stores getNameVal(segment3) under that
        // dimension id, which is the row property key the fill methods set.
        for (Map.Entry<String, String> entry : dimensionRefSegmentIndexMap.entrySet()) {
            costCfgMap.put(entry.getKey(), CostSetUpHelper.getNameVal(costSegStoreObj.getString("segment" + entry.getValue())));
        }
    }

    //构建成本维度Id与对应的成本段index之间的关系
    private Map<String, String> getDimensionIdRefSegmentIndexMap(DynamicObject costStruObj) {
        // storageset.number is the suffix of the segmentN field on segment objects and constants
        // that holds each dimension's value.
        DynamicObjectCollection dimensionEntry = costStruObj.getDynamicObjectCollection("dimensionentry");
        Map<String, String> dimensionRefSegmentIndexMap = new HashMap<String, String>(dimensionEntry.size());
        dimensionEntry.forEach(entry -> {
            dimensionRefSegmentIndexMap.put(entry.getString("costdimension.id"),
                    entry.getString("storageset.number"));
        });
        return dimensionRefSegmentIndexMap;
    }


    /**
     * 动态生成字段
     *
     * @param entityMetadata
     * @param type
     * @param costStruId
     * @return
     */
    private List<EntryFieldAp> batchDynamicCreateFieldAp(EntityMetadata entityMetadata, Long costStruId, String type) {
        // Dimensions are read in the order given by CostCfgHelper.getSortedDimensionList, so
        // column order follows the structure. Dimensions for which the helper returns no field
        // layout are left out.
        List<EntryFieldAp> fieldApList = new ArrayList<>(10);
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, null, "");
        List<DynamicObject> newColumnList = CostSetUpHelper.addNewFixColumn(dimensionObjList, type);
        for (DynamicObject dimensionObj : newColumnList) {
            EntryFieldAp fieldAp = CostSetUpHelper.createEntryFieldByType(entityMetadata, dimensionObj);
            if (fieldAp != null) {
                fieldApList.add(fieldAp);
            }
        }
        return fieldApList;
    }

    /**
     * Only the entry id and the generated "columns" part of the control definition are passed on.
     * This is the shape each item of LoadCustomControlMetasArgs receives here.
     */
    private Map<String, Object> getEntryMap(EntryAp entryAp, String entryKey) {
        Map<String, Object> entryMap = new HashMap<String, Object>(2);
        entryMap.put("id", entryKey);
        entryMap.put("columns", entryAp.createControl().get("columns"));
        return entryMap;
    }

    /**
     * Queries the organisation structure for the ids as of now, in batches of 1000 through the
     * haos IHAOSBatchAdminOrgInfoQueryService. Example: 2500 ids make three calls of 1000, 1000
     * and 500. An empty or null list makes no call and returns an empty map.
     */
    public static Map<String, Map<String, Object>> getAdminOrgInfo(List<Long> orgIdList) {
        Map<String, Map<String, Object>> adminOrgInfoMap = new HashMap<>(16);
        if (!CollectionUtils.isEmpty(orgIdList)) {
            // 分割处理组织id列表
            List<List<Long>> partitionList = SWCListUtils.split(orgIdList, 1000);
            // 根据拆分多批处理，查询组织机构管理信息
            for (List<Long> subOrgIdList : partitionList) {
                Map<String, Map<String, Object>> subAdminOrgInfoMap = (Map<String, Map<String, Object>>)SWCMServiceUtils
                        .invokeHRMPService("haos","IHAOSBatchAdminOrgInfoQueryService","queryOrgStructToMap",
                                new Object[] {subOrgIdList, new Date(), Boolean.TRUE});
                // Results are merged by key, so an org returned by two batches keeps the later
                // batch's data.
                adminOrgInfoMap.putAll(subAdminOrgInfoMap);
            }
        }
        return adminOrgInfoMap;
    }

    private static DynamicObject getCostStruObj(Long costStruId) {
        // The property list includes defsubentryentity.defaultrule and the costdimension fields,
        // which the default-rule and default-value code reads from the result.
        String properties = "id,dimensionentry,costdimension,isrequired,storageset,costdimension.valuetype,costdimension.assistant,costdimension.valuesource,costdimension.valuesource.number,costdimension.displayproperty,costdimension.importproperty,dimensionentry.seq,subentryentity.costbizobj,defsubentryentity.defcostbizobj,defsubentryentity.defaultrule";
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_coststru");
        QFilter idFilter = new QFilter("id", "=", costStruId);
        return serviceHelper.queryOne(properties, new QFilter[] {idFilter});
    }

    /**
     * Keys each dimension object by its long id. The callers turn this key into a string to match
     * the row property names.
     */
    public static Map<Long, DynamicObject> getColumnKeyAndDimensionDyMap(DynamicObjectCollection costStruDimColl) {
        Map<Long, DynamicObject> columnKeyAndDimensionDy = new HashMap<Long, DynamicObject>(16);
        for(DynamicObject costStruDimEntryDy : costStruDimColl) {
            DynamicObject costDimensionDy = costStruDimEntryDy.getDynamicObject("costdimension");
            long costDimensionId = costDimensionDy.getLong("id");
            columnKeyAndDimensionDy.put(costDimensionId,costDimensionDy);
        }
        return columnKeyAndDimensionDy;
    }
}
