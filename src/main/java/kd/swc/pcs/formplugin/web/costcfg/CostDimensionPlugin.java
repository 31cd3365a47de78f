/*
 * Runs a dialog where the user enters human-cost dimension values, one field per dimension of the
 * cost structure passed in the "paramData" custom parameter. At load, loadCustomControlMetas
 * builds the field controls and getEntityType adds matching properties to a cloned entity type.
 * Both use the same sorted dimension list and the per-"valuetype" creation strategy, and field
 * names carry a "basedata" or "text" prefix followed by the dimension id. onGetControl binds
 * editors to those keys, afterCreateNewData refills values returned earlier, and afterBindData
 * marks required dimensions. Confirm sends a JSON of dimension id to value back to the parent and
 * caches a dot-joined display string there; close asks first if data changed.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.strategy.CreateFieldApStrategy;
import kd.swc.pcs.business.costcfg.strategy.constants.StrategyConstants;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description: 人力成本维度值录入界面插件
 */
public final class CostDimensionPlugin extends AbstractFormPlugin {
    
    private static final Log LOGGER = LogFactory.getLog(CostDimensionPlugin.class);
    
    /**
     * 确定按钮标识
     */
    private static final String DONOTHING_CONFIRM = "donothing_confirm";
    /**
     * 关闭按钮标识
     */
    private static final String DONOTHING_CLOSE = "donothing_close";
    /**
     * 维度录入页面标识
     */
    private static final String PAGE_SHOWDIMENSION = "pcs_showdimension";
    /**
     * 基础资料前缀
     */
    private static final String KEY_PREFIXBASEDATA = "basedata";
    /**
     * 文本前缀
     */
    private static final String KEY_PREFIXTEXT = "text";
    
    @Override
    public void afterCreateNewData(EventObject e) {
        // 页面字段默认值
        initFieldDefaultData();
    }
    
    /**
     * 初始化字段的默认值
     */
    @SuppressWarnings({"null", "unchecked"})
    private void initFieldDefaultData() {
        // The model's entity type is the one set in getEntityType, so this collection includes the
        // dynamically added dimension properties along with the fixed ones.
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        // "paramData" is a precondition of this dialog; the lookups below dereference it without a
        // null check.
        JSONObject paramDataJSONObject = (JSONObject)getView().getFormShowParameter().getCustomParam("paramData");
        // "returnData" has the same shape this dialog returns on confirm: dimension id mapped to a
        // text value or to "id||display" for base data.
        JSONObject returnData = paramDataJSONObject.getJSONObject("returnData");
        // Previously entered values take priority, so default-value rules are only looked up when
        // nothing was passed back.
        if (returnData != null && !returnData.isEmpty()) {
            setReturnValue(properties, returnData);
            Boolean isShow = paramDataJSONObject.getBoolean("isShow");
            // 仅查看时禁用录入并只保留关闭按钮
            if (isShow != null && isShow) {
                // "contentpanel" is the panel that loadCustomControlMetas fills with the dimension
                // fields, so disabling it locks every dynamic field at once.
                getView().setEnable(Boolean.FALSE, new String[] {"contentpanel"});
                getView().setVisible(Boolean.FALSE, new String[] {"btnok"});
                
                // 修改为关闭
                Map<String, Object> ctrl = new HashMap<>(16);
                Map<String, String> name = new HashMap<>(16);
                // 获取当前用户的语言类型
                String langKey = RequestContext.get().getLang().name();
                name.put(langKey, ResManager.loadKDString("关闭", "CostDimensionPlugin_3", "swc-pcs-formplugin"));
                ctrl.put("text", name);
                getView().updateControlMetadata("btncancel", ctrl);
            }
            return;
        }
        // 查询维度默认值规则
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        Long costBizObjId = paramDataJSONObject.getLong("costBizObjId");
        // The map goes from dimension id to that dimension's JSON array of default-value rules; an
        // empty map means no dimension has a rule configured.
        Map<Long, JSONArray> costDimensionEntIdIdRefDefRuleMap = CostCfgHelper.getDimensionEntIdIdRefDefRuleMap(costStruId, costBizObjId);
        if (costDimensionEntIdIdRefDefRuleMap.isEmpty()) {
            return;
        }
    }
    
    @SuppressWarnings("unused")
    private void setDefaultValue(DataEntityPropertyCollection properties, Map<Long, JSONArray> costDimensionEntIdIdRefDefRuleMap,
        JSONObject paramDataJSONObject) {
        // For each dimension field, looks up its rules by dimension id, turns them into filter
        // maps, takes the first value they yield and writes it either as a base data id or as
        // plain text.
        for (IDataEntityProperty property : properties) {
            // 跳过与非维度字段相关字段
            String fieldName = property.getName();
            if (isSkipDefaultValue(fieldName)) {
                continue;
            }
            // 获取dataKey
            String dataKey = getDataKeyByPropType(property);
            // dataKey must be a numeric dimension id here, because Long.valueOf throws on anything
            // else.
            JSONArray defaultValArr = costDimensionEntIdIdRefDefRuleMap.get(Long.valueOf(dataKey));
            
            // 如果没有配置,跳过
            if (defaultValArr == null) {
                continue;
            }
            
            // 解析数组，获取defaultValRule匹配数组
            List<Map<String, Object>> propFilterMapList = getDefaultValRule(defaultValArr, paramDataJSONObject);

            // resultVal is a display value such as a number or name. It can be null or empty when
            // no rule produced anything.
            String resultVal = getDefaultValue(propFilterMapList, paramDataJSONObject);
            
            // 基础资料类型的字段
            if (property instanceof BasedataProp) {
                // Base data fields need a record id, so the display value is first resolved to an
                // id through the dimension's display property.
                setBasedataPropValue(fieldName, dataKey, resultVal);
            }
            // 文本类型的字段
            else {
                getModel().setValue(fieldName, resultVal);
            }
            getView().updateView(fieldName);
        }
    }
    
    /**
     * Rules are tried in list order and the first one that yields a value ends the search. A rule
     * without a filter returns its fixed value, or else reads a property of the parent form's
     * source record. A rule with a filter only counts when the record given by "sourceId" matches
     * the filter. Example: rules [{filter, propName "dept"}, {fixedValue "X"}] with sourceId 100:
     * if record 100 passes the filter and has a dept, that dept is returned; otherwise "X".
     */
    private String getDefaultValue(List<Map<String, Object>> propFilterMapList, JSONObject paramDataJSONObject) {
        String resultVal = null;
        String entityName = paramDataJSONObject.getString("entityName");
        if (SWCStringUtils.isEmpty(entityName)) {
            LOGGER.error("entityName is empty...");
            return resultVal;
        }
        // 按顺序取值,取到值即终止
        for (Map<String, Object> propFilterMap : propFilterMapList) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityName);
            String propName = (String)propFilterMap.get("propName");
            String fixedValue = (String)propFilterMap.get("fixedValue");
            QFilter qFilter = (QFilter)propFilterMap.get("qFilter");
            
            // 查询字段
            String prop = SWCStringUtils.isEmpty(propName) || "id".equals(propName) ? "id" : "id," + propName;
            // A filterless rule that has neither a fixed value nor a property name falls through
            // to the next rule.
            if (qFilter == null) {
                //优先级：指定值>来源单据字段
                //指定值
                if(SWCStringUtils.isNotEmpty(fixedValue)){
                    return fixedValue;
                }
                //来源单据字段
                if (SWCStringUtils.isNotEmpty(propName)) {
                    // The source record id comes from the parent view's data ("source.id"), not
                    // from "sourceId" in paramData.
                    DynamicObject sourceObj = serviceHelper.queryOriginalOne(prop, getView().getParentView().getModel().getDataEntity().getLong("source.id"));
                    // This returns even when the result is an empty string, so later rules are not
                    // tried once a property-only rule is reached.
                    return sourceObj == null ? "" : sourceObj.getString(propName);
                }
            } else {
                // 按过滤条件，依次取值
                DynamicObject[] sourceObjArr = serviceHelper.queryOriginalArray(prop, new QFilter[] {qFilter});
                // No record passes this filter, so the rule cannot apply and the next rule is
                // tried.
                if (sourceObjArr.length == 0) {
                    continue;
                }
                // "sourceId" is unboxed into a primitive, so it must be present whenever a filter
                // rule is evaluated.
                long sourceId = paramDataJSONObject.getLong("sourceId");
                for (DynamicObject sourceObj : sourceObjArr) {
                    if (sourceId == sourceObj.getLong("id")) {
                        //指定值
                        if(SWCStringUtils.isNotEmpty(fixedValue)){
                            return fixedValue;
                        }
                        if (SWCStringUtils.isNotEmpty(propName)) {
                            resultVal = sourceObj.getString(propName);
                            // Stops scanning the matching records once the source record is found.
                            // An empty property value still falls through to the next rule below.
                            break;
                        }
                    }
                }
                if (SWCStringUtils.isNotEmpty(resultVal)) {
                    return resultVal;
                }
            }
        }
        return resultVal;
    }
    
    private List<Map<String, Object>> getDefaultValRule(JSONArray defaultValArr, JSONObject paramDataJSONObject) {
        // Builds one map per rule object with keys "fixedValue", "propName" and, when a filter is
        // configured, "qFilter". getDefaultValue reads these maps.
        List<Map<String, Object>> propFilterMapList = new ArrayList<>(defaultValArr.size());
        String entityName = paramDataJSONObject.getString("entityName");
        // Without an entity name the filter conditions cannot be parsed, so no rules are returned.
        if (SWCStringUtils.isEmpty(entityName)) {
            LOGGER.error("entityName is empty...");
            return propFilterMapList;
        }
        for (Object defaultValObj : defaultValArr) {
            if (!(defaultValObj instanceof JSONObject)) {
                // The first element that is not a JSON object ends the whole conversion, and the
                // rules after it are dropped.
                break;
            }
            JSONObject defaultRuleObj = (JSONObject)defaultValObj;
            Map<String, Object> propFilterMap = new HashMap<>(3);
            // The map is added before it is filled, so a rule without "defaultvalruleentval" is
            // still kept, as a filterless rule.
            propFilterMapList.add(propFilterMap);
            // 指定值
            String fixedValue = defaultRuleObj.getString("fixedvalue");
            propFilterMap.put("fixedValue", fixedValue);
            // 指定字段
            propFilterMap.put("propName", defaultRuleObj.getString("objectproperties"));
            // 取值对象：过滤条件
            JSONObject defaultValRuleEntObj = defaultRuleObj.getJSONObject("defaultvalruleentval");
            if (defaultValRuleEntObj == null) {
                continue;
            }
            String filterCondition = defaultValRuleEntObj.getString("filterCondition");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            // The stored filter-grid JSON is parsed against the metadata of the entity named in
            // paramData, the same entity getDefaultValue queries.
            QFilter qFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, filterCondition);
            propFilterMap.put("qFilter", qFilter);
        }
        return propFilterMapList;
    }
    
    private void setBasedataPropValue(String fieldName, String dataKey, String displayValue) {
        // Resolves which base data form the dimension points to and which property its values are
        // displayed by, then looks up the record whose display value equals displayValue.
        DynamicObject dimensionObj = CostCfgHelper.queryDimensionById(dataKey);
        // 基础资料字段`显示属性`
        String displayProp = dimensionObj.getString("displayproperty");
        String entityNumber = CostCfgHelper.getFormNumber(dimensionObj);
        QFilter qFilter = getDisplayValueFilter(displayValue, displayProp);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
        // 按显示属性的值查询基础资料ID
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("id", new QFilter[] {qFilter});
        // 0L is set when no record has that display value.
        getModel().setValue(fieldName, dynamicObject == null ? 0L : dynamicObject.getLong("id"));
    }
    
    private QFilter getDisplayValueFilter(String displayValue, String displayProp) {
        // 按显示属性构造过滤条件：1编码，2名称，3编码或名称
        QFilter qFilter = null;
        switch (displayProp) {
            case "1":
                qFilter = new QFilter("number", "=", displayValue);
                break;
            case "2":
                qFilter = new QFilter("name", "=", displayValue);
                break;
            case "3":
                qFilter = new QFilter("number", "=", displayValue);
                qFilter.or(new QFilter("name", "=", displayValue));
                break;
            default:
                qFilter = new QFilter("number", "=", displayValue);
        }
        return qFilter;
    }
    
    private void setReturnValue(DataEntityPropertyCollection properties, JSONObject returnData) {
        // Writes values from "returnData" back into the dimension fields; fields whose name
        // contains "_id" are left untouched.
        for (IDataEntityProperty property : properties) {
            String fieldName = property.getName();
            // 跳过`单据id`字段
            if (fieldName.contains("_id")) {
                continue;
            }
            // 获取dataKey
            String dataKey = getDataKeyByPropType(property);
            // The cast assumes every returned value is a string, which is what
            // returnDataToParentPage stores for both field kinds. A dimension without an entry is
            // set to null.
            String dataVal = (String)returnData.get(dataKey);
            // 基础资料值为id||显示值，只取id
            if (dataVal != null && dataVal.contains("||")) {
                // Example: "123||Sales" becomes "123", the base data id the field is set to.
                dataVal = dataVal.substring(0, dataVal.indexOf("||"));
            }
            getModel().setValue(fieldName, dataVal);
            getView().updateView(fieldName);
        }
    }
    
    /**
     * 功能描述:加载自定义控件 <br>
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The field controls are created against the runtime metadata of the "pcs_showdimension"
        // form, the form this plugin serves.
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(
            MetadataDao.getIdByNumber(PAGE_SHOWDIMENSION, MetaCategory.Entity), MetaCategory.Entity);
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey("dimensionFlex");
        FormShowParameter parameter = (FormShowParameter)e.getSource();
        JSONObject paramDataJSONObject = (JSONObject)parameter.getCustomParam("paramData");
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        Long costBizObjId = paramDataJSONObject.getLong("costBizObjId");
        String costType = paramDataJSONObject.getString("costType");
        // 动态创建FieldAp
        List<FieldAp> baseDataFieldApList = batchDynamicCreateFieldAp(entityMetadata, costStruId, costBizObjId, costType);
        // null means no cost structure id was given; the panel is then sent with no fields.
        if (baseDataFieldApList != null) {
            flexPanelAp.getItems().addAll(baseDataFieldApList);
        }
        Map<String, Object> mapPanel = new HashMap<String, Object>(16);
        mapPanel.put("id", "contentpanel");
        // The flex panel only serves to generate control metadata. Only its generated items are
        // sent, as the contents of the existing "contentpanel".
        mapPanel.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapPanel);
    }
    
    /**
     * 按维度动态创建字段的实体类型
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Dimension properties are added to a clone of the original entity type, and the clone is
        // handed back through setNewEntityType.
        MainEntityType oldMainType = e.getOriginalEntityType();
        // 把实体类型克隆一份
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // The failure is logged and rethrown as a business exception, so form creation stops
            // instead of going on with the original type.
            LOGGER.error("getEntityType error", exp.getMessage());
            throw new KDBizException(exp, new ErrorCode("", exp.getMessage()));
        }
        JSONObject paramDataJSONObject = (JSONObject)getView().getFormShowParameter().getCustomParam("paramData");
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        Long costBizObjId = paramDataJSONObject.getLong("costBizObjId");
        String costType = paramDataJSONObject.getString("costType");
        // Must return the same dimensions, in the same order, as in batchDynamicCreateFieldAp, so
        // that properties and controls line up.
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, costBizObjId, costType);
        
        // 缓存`实体`类型的基础资料维度的`显示属性`
        setEntityNameRefDisplayPropToPageCache(dimensionObjList);
        
        // 遍历:创建字段
        for (DynamicObject dimensionObj : dimensionObjList) {
            // 录入方式
            String valueType = dimensionObj.getString("valuetype");
            // 获取录入方式对应的字段创建策略
            CreateFieldApStrategy createFieldApStrategy = StrategyConstants.getCreateFieldApStrategyMap().get(valueType);
            // 创建字段
            createFieldApStrategy.createPro(dimensionObj, newMainType);
        }
        // 实体类型赋值新的实体类型
        e.setNewEntityType(newMainType);
    }
    
    /**
     * 自定义控件的绑定事件
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Keys with the "basedata" or "text" prefix are the dynamic dimension fields. Any other
        // key keeps whatever the superclass supplied.
        String key = e.getKey();
        // 基础资料类型
        if (key.startsWith(KEY_PREFIXBASEDATA)) {
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(key);
            basedataEdit.setView(this.getView());
            basedataEdit.setFieldKey(key);
            // The selection filter is built from the field's current value and the dimension's
            // settings each time the control is requested.
            basedataEdit.setQFilter(getQFilter(key));
            // 行政组织维度不显示使用中
            boolean isAdminOrgHr = isAdminOrgHr(key);
            if(isAdminOrgHr){
                basedataEdit.setShowUsed(false);
            }
            e.setControl(basedataEdit);
        // 文本类型
        } else if (key.startsWith(KEY_PREFIXTEXT)) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setView(this.getView());
            e.setControl(textEdit);
        }
    }

    private boolean isAdminOrgHr(String key){
        // The key without its prefix is the dimension id. Only when it parses to a number is the
        // "lcs_costdimension" record looked up.
        String dimIdStr = key.replace(KEY_PREFIXBASEDATA, "");
        Long dimId = SWCJSONUtils.getLongValOfCustomParam(dimIdStr);
        if(dimId != null){
            SWCDataServiceHelper helper = new SWCDataServiceHelper("lcs_costdimension");
            QFilter filter = new QFilter("id", "=", dimId);
            DynamicObject dimensionDy = helper.queryOne("id,valuesource.number",
                    new QFilter[]{filter});
            if(dimensionDy != null){
                String number = dimensionDy.getString("valuesource.number");
                // The dimension counts as an administrative-organization dimension only when its
                // value source number equals "haos_adminorghrf7" exactly. That answer both hides
                // the in-use option and lifts the enabled-only filter in getQFilter.
                if("haos_adminorghrf7".equals(number)){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        JSONObject paramDataJSONObject = (JSONObject)getView().getFormShowParameter().getCustomParam("paramData");
        String costType = paramDataJSONObject.getString("costType");
        // Required marks are applied for any cost type other than "COST", including when costType
        // is absent.
        if (!"COST".equals(costType)) {
            setMustInput();
        }
    }
    
    private void setMustInput() {
        JSONObject paramDataJSONObject = (JSONObject)getView().getFormShowParameter().getCustomParam("paramData");
        Long costStruId = paramDataJSONObject.getLong("costStruId");
        // Ids of the required dimensions are compared as strings against each field's dataKey, so
        // they must use the same text form as the ids in the field names.
        List<String> dimensionIdList = CostAllotDetailHelper.queryIsRequiredDimensionIdList(costStruId);
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            // 跳过与非维度字段相关字段
            if (isSkipMustInput(propName)) {
                continue;
            }
            // 跳过非必录维度字段
            if (!dimensionIdList.contains(getDataKeyByPropType(prop))) {
                continue;
            }
            // The cast relies on onGetControl returning a BasedataEdit or TextEdit for every
            // dynamic key.
            FieldEdit fieldEdit = (FieldEdit)this.getControl(propName);
            fieldEdit.setMustInput(true);
        }
    }
    
    /**
     * 预处理:点击事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        
        // Closing with no changes returns Boolean.TRUE and closes at once. With changes, the
        // confirm dialog's callback does the same only after the user agrees.
        if (DONOTHING_CLOSE.equals(operateKey)) {
            // 如果有修改,弹出提示框
            boolean dataChanged = getModel().getDataChanged();
            if (dataChanged) {
                showCloseConfirmDialog();
            } else {
                // Unlike confirm, which returns a JSON object of values, closing returns
                // Boolean.TRUE.
                getView().returnDataToParent(Boolean.TRUE);
                getView().invokeOperation("close");
            }
        }
    }

    /**
     * 后处理:点击事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // 点击确定
            case DONOTHING_CONFIRM:
                // Confirm is handled after the operation runs, and returnDataToParentPage closes
                // the dialog only when at least one value is filled.
                returnDataToParentPage();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // 关闭确认回调
        switch (e.getCallBackId()) {
            case DONOTHING_CLOSE:
                // Only an affirmative answer discards the edits; any other answer leaves the
                // dialog open with its data.
                if (MessageBoxResult.Yes.equals(e.getResult())) {
                    // 不保存直接退出
                    this.getModel().setDataChanged(false);
                    getView().returnDataToParent(Boolean.TRUE);
                    getView().invokeOperation("close");
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * 返回填充框值
     */
    private void returnDataToParentPage() {
        // Walks the dimension fields in property order. Each filled field adds an entry to the
        // JSON and a segment to the display string. Each empty field adds only a " " segment, so
        // segment positions stay aligned with the dimensions. Example: values "A", empty and "B"
        // build "A. .B.", which is cached as "A. .B".
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        JSONObject pageFieldValJSON = new JSONObject(true);
        StringBuilder builder = new StringBuilder();
        boolean isAllNull = true;
        for (IDataEntityProperty prop : properties) {
            String propName = prop.getName();
            // 跳过与非维度字段相关字段
            if (isSkipMustInput(propName)) {
                continue;
            }
            // 取值
            Object value = getModel().getValue(propName);
            // A null value is an empty base data field, so it adds a blank segment and no JSON
            // entry.
            if (value == null) {
                builder.append(' ').append('.');
                continue;
            }
            // 作为key
            String dataKey = getDataKeyByPropType(prop);
            // 基础资料字段
            if (value instanceof DynamicObject) {
                isAllNull = false;
                DynamicObject baseDataVal = (DynamicObject)value;
                
                // 取与基础资料的显示属性相匹配的值
                String baseDataId = propName.replace(KEY_PREFIXBASEDATA, "");
                // The page cache key is the dimension id, as written by
                // setEntityNameRefDisplayPropToPageCache. A dimension with nothing cached falls
                // through to "name".
                String displayProp = getView().getPageCache().get(baseDataId);
                String entityName = baseDataVal.getDataEntityType().getName();
                // For "hsbs_employee" records the number is read from "empnumber"; all other base
                // data use "number".
                String numberKey = "hsbs_employee".equals(entityName) ? "empnumber" : "number";
                String displayField = "1".equals(displayProp) ? numberKey : "name";
                String displayVal = baseDataVal.getString(displayField);
                
                // value设置为id||displayVal
                String baseDataKeyVal = String.join("||", baseDataVal.getString("id"), displayVal);
                pageFieldValJSON.put(dataKey, baseDataKeyVal);
                builder.append(displayVal).append('.');
            }
            // 其他类型的字段,非空
            else if (!SWCStringUtils.isEmpty((String)value)) {
                isAllNull = false;
                pageFieldValJSON.put(dataKey, value);
                builder.append(value).append('.');
            } else {
                builder.append(' ').append('.');
            }
        }
        
        //对于isAllNull做特殊处理,提示并且阻止关闭
        if (isAllNull) {
            getView().showErrorNotification(ResManager.loadKDString("请至少填写一个人力成本维度值。", "CostDimensionPlugin_5", "swc-pcs-formplugin"));
            return;
        }
        
        // 返回给父页面
        getView().returnDataToParent(pageFieldValJSON);
        // 在父页面缓存维度显示值
        SWCPageCache parentViewPageCache = new SWCPageCache(getView().getParentView());
        // The last "." is cut off the display string; an empty builder caches an empty string.
        parentViewPageCache.put("dimensionNameValCache", builder.length() > 0 ? builder.substring(0, builder.lastIndexOf(".")) : "");
        getView().close();
    }
    
    private void showCloseConfirmDialog() {
        String changeDesc = getModel().getChangeDesc();
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
            "CostDimensionPlugin_0", "swc-pcs-formplugin");
        // The change description is shown as the dialog's detail, and the callback id routes the
        // answer to confirmCallBack.
        getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Default, new ConfirmCallBackListener(DONOTHING_CLOSE, this));
    }
    
    /**
     * 根据字段类型获取dataKey
     */
    private String getDataKeyByPropType(IDataEntityProperty property) {
        // String.replace removes every occurrence of the prefix, so "basedata123" yields "123".
        String fieldName = property.getName();
        if (property instanceof BasedataProp) {
            return fieldName.replace(KEY_PREFIXBASEDATA, "");
        } else {
            return fieldName.replace(KEY_PREFIXTEXT, "");
        }
    }

    /**
     * 功能描述:批量生成 FieldAp <br>
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    private List<FieldAp> batchDynamicCreateFieldAp(EntityMetadata entityMetadata, Long costStruId, Long costBizObjId, String costType) {
        // Without a cost structure id, an error is shown and null is returned, which
        // loadCustomControlMetas treats as no fields.
        if (SWCObjectUtils.isEmpty(costStruId)) {
            getView().showErrorNotification(ResManager.loadKDString("无维度组合信息。", "CostDimensionPlugin_1", "swc-pcs-formplugin"));
            return null;
        }
        List<FieldAp> fieldApList = new ArrayList<>(10);
        List<DynamicObject> dimensionObjList = CostCfgHelper.getSortedDimensionList(costStruId, costBizObjId, costType);
        
        // 遍历:创建字段
        for (DynamicObject dimensionObj : dimensionObjList) {
            // 录入方式
            String valueType = dimensionObj.getString("valuetype");
            // 获取录入方式对应的字段创建策略
            CreateFieldApStrategy createFieldApStrategy = StrategyConstants.getCreateFieldApStrategyMap().get(valueType);
            // 创建字段
            FieldAp fieldAp = createFieldApStrategy.createField(entityMetadata, dimensionObj);
            // A strategy may return null for a dimension, and that dimension then gets no control.
            if (fieldAp != null) {
                fieldApList.add(fieldAp);
            }
        }
        
        return fieldApList;
    }
    
    // 缓存`实体`类型的基础资料维度的`显示属性`
    private void setEntityNameRefDisplayPropToPageCache(List<DynamicObject> dimensionObjList) {
        // Only dimensions with "valuetype" "1" or "2" are cached, mapped from dimension id to its
        // "displayproperty". The page cache is untouched when none qualify.
        Map<String, String> entityNameRefDisplayPropMap = new HashMap<String, String>(dimensionObjList.size());
        for (DynamicObject dimensionObj : dimensionObjList) {
            String valueType = dimensionObj.getString("valuetype");
            if (!"1".equals(valueType) && !"2".equals(valueType)) {
                continue;
            }
            String displayProp = dimensionObj.getString("displayproperty");
            String dimensionObjId = dimensionObj.getString("id");
            entityNameRefDisplayPropMap.put(dimensionObjId, displayProp);
        }
        if (entityNameRefDisplayPropMap.isEmpty()) {
            return;
        }
        getView().getPageCache().put(entityNameRefDisplayPropMap);
    }
    
    /**
     * Builds the selection filter for a base data field: it starts from id != 0 and adds the
     * dimension's assistant filter. When the target type has these properties, it also excludes
     * blank names or numbers, requires status "C", and requires enable "1" except for the
     * administrative-organization dimension.
     */
    private QFilter getQFilter(String key) {
        DynamicObject value = (DynamicObject) getModel().getValue(key);
        QFilter qFilter = new QFilter("id", "!=", 0L);
        DataEntityPropertyCollection properties;
        // With no value selected yet, the target type is found through the dimension's configured
        // form. Otherwise it is taken from the selected record.
        if (value == null) {
            String dimensionId = key.replace(KEY_PREFIXBASEDATA, "");
            DynamicObject dimensionObj = CostCfgHelper.queryDimensionById(dimensionId);
            String pageNumber = CostCfgHelper.getFormNumber(dimensionObj);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(pageNumber);
            properties = dataEntityType.getProperties();
        } else {
            properties = value.getDataEntityType().getProperties();
        }
        // 设置维度值过滤条件
        QFilter assistantQFilter = CostCfgHelper.setAssistantQFilter(key);
        if (qFilter != null) {
            qFilter.and(assistantQFilter);
        }
        if (properties.containsKey("name")) {
            qFilter.and(new QFilter("name", "!=", " "));
        }
        if (properties.containsKey("number")) {
            qFilter.and(new QFilter("number", "!=", " "));
        }
        // The status and enable conditions are added only when the property exists and
        // CostCommonHelper.isExistDbFlag confirms it for that property.
        boolean statusDbFlag = CostCommonHelper.isExistDbFlag(properties, "status");
        if (properties.containsKey("status") && statusDbFlag) {
            qFilter.and(new QFilter("status", "=", "C"));
        }
        boolean enableDbFlag = CostCommonHelper.isExistDbFlag(properties, "enable");
        if (properties.containsKey("enable") && enableDbFlag) {
            // 行政组织维度允许选择禁用数据
            boolean isAdminOrgHr = isAdminOrgHr(key);
            if(!isAdminOrgHr) {
                qFilter.and(new QFilter("enable", "=", "1"));
            }
        }
        return qFilter;
    }

    
    /**
     * 功能描述: 跳过与非必录维度字段相关字段
     * @param propName 字段名
     * @return boolean
     */
    private boolean isSkipMustInput(String propName) {
        // True for names containing "_id" or lacking both the "basedata" and "text" prefixes. For
        // example, "basedata123_id" is skipped and "text45" is kept.
        return propName.contains("_id") || !(propName.startsWith(KEY_PREFIXBASEDATA) || propName.startsWith(KEY_PREFIXTEXT));
    }
    
    /**
     * 功能描述: 跳过与非默认值维度字段相关字段
     * @param fieldName 字段名
     * @return boolean
     */
    private boolean isSkipDefaultValue(String fieldName) {
        // Same rule as isSkipMustInput, applied when choosing which fields receive default values.
        return fieldName.contains("_id") || !(fieldName.startsWith(KEY_PREFIXBASEDATA) || fieldName.startsWith(KEY_PREFIXTEXT));
    }
}
