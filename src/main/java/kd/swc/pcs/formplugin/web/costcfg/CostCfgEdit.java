/*
 * The edit page of every cost-setting type: a click on an entry row's combination value opens the
 * dimension dialog on the row's dimension values. The values it returns are saved as the row's new
 * cost segment, and their display text (left in this page's cache) becomes the row's combination
 * value; closing the dialog without values changes nothing.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本设置编辑页：分录行的人力成本维度值
 */
public class CostCfgEdit extends SWCDataBaseEdit {

    /**
     * 组合值字段 -> 分录、成本段字段、成本类型
     */
    private static final Map<String, String[]> VALUE_KEY_ENTRY = Map.of(
            "coststrucfgvalue", new String[] {"costcfgentryentity", "costsegstore", "COST"},
            "coststrutypecfgvalue", new String[] {"costcfgtypeentryentity", "costtypesegstore", "PRIORITY"});

    @Override
    public void registerListener(EventObject e) {
        // Only the two combination-value fields get click listeners; both are keys of
        // VALUE_KEY_ENTRY, so click finds their entry.
        super.registerListener(e);
        this.addClickListeners("coststrucfgvalue", "coststrutypecfgvalue");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // A key missing from the map, or an entry with no current row, gives -1, and nothing
        // opens.
        String valueKey = ((Control) evt.getSource()).getKey();
        String[] entry = VALUE_KEY_ENTRY.get(valueKey);
        int rowIndex = entry == null ? -1 : this.getModel().getEntryCurrentRowIndex(entry[0]);
        if (rowIndex < 0) {
            return;
        }
        DynamicObject costCfg = this.getModel().getDataEntity();
        DynamicObject costStru = costCfg.getDynamicObject("coststru");
        Long costStruId = costStru == null ? null : costStru.getLong("id");
        // The dialog gets the structure id (null when the setting has none), the source type, the
        // cost type from the map, the source entity and the source id.
        JSONObject paramData = new JSONObject();
        paramData.put("costStruId", costStruId);
        paramData.put("costBizObjId", costCfg.getLong("sourcetype.id"));
        paramData.put("costType", entry[2]);
        // The entity name comes from the source property's base data type, so each setting type
        // passes its own source entity.
        paramData.put("entityName", ((BasedataProp) this.getModel().getDataEntityType().getProperty("source")).getDynamicComplexPropertyType().getName());
        paramData.put("sourceId", costCfg.getLong("source.id"));
        DynamicObject segStore = this.getModel().getEntryRowEntity(entry[0], rowIndex).getDynamicObject(entry[1]);
        // The row's segment store is turned into values keyed by the structure's dimensions, so
        // the dialog opens prefilled with the row's current values.
        paramData.put("returnData", CostCfgHelper.getSegStoreDimensionValues(segStore, CostCommonHelper.getCostStruDimById(costStruId)));
        paramData.put("isShow", false);
        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramData);
        // The clicked field key is the action id; closedCallBack maps it back to the same entry
        // and fields.
        parameter.setCloseCallBack(new CloseCallBack(this, valueKey));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String[] entry = VALUE_KEY_ENTRY.get(e.getActionId());
        // 未确定关闭时返回的不是维度值
        if (entry == null || !(e.getReturnData() instanceof Map)) {
            return;
        }
        // The row written is the entry's current row when the dialog closes.
        DynamicObject row = this.getModel().getEntryRowEntity(entry[0], this.getModel().getEntryCurrentRowIndex(entry[0]));
        // A new segment store is saved for the setting's structure from the returned values, and
        // the row's reference is replaced with it.
        row.set(entry[1], CostCfgHelper.saveSegStore(this.getModel().getDataEntity().getLong("coststru.id"), (Map<?, ?>) e.getReturnData()));
        row.set(e.getActionId(), new SWCPageCache(this.getView()).get("dimensionNameValCache", String.class));
        // Refreshing the entry makes the new combination value show in the grid.
        this.getView().updateView(entry[0]);
    }
}
