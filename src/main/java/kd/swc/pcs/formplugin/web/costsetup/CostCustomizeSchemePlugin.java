/*
 * Runs the customise dialog of a cost set-up result (pcs_costcustomizescheme, opened with
 * costsetupid): it shows the result's rows, each with its percentage and the display text of its
 * dimension values. A click on a row's values opens the dimension dialog on them, and the values it
 * confirms become the row's; rows are added and removed in the grid. OK returns costsetupid and the
 * rows (dimension id -> value, and percentage), as the list saves them, and closes.
 */
package kd.swc.pcs.formplugin.web.costsetup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 自定义成本分摊结构插件
 */
public final class CostCustomizeSchemePlugin extends AbstractFormPlugin {

    /**
     * ENTRY is the grid's key, the key of the set-up result's entries, and the key of the rows in
     * the returned data.
     */
    private static final String ENTRY = "entryentity";

    /**
     * 分录行维度值的显示值
     */
    private static final String VALUE_TEXT = "aotucostsetupconstval";

    /**
     * 分录行的维度值（维度id -> 值）JSON
     */
    private static final String VALUES = "dimensionvalues";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", VALUE_TEXT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The costsetupid parameter is parsed as a long; the result reaches its structure through
        // its adapter.
        DynamicObject costSetUp = CostSetUpHelper.queryCostSetUpObjBykId(Long.parseLong(getCostSetUpId()));
        long costStruId = costSetUp.getLong("costadapter.coststru.id");
        // The structure is kept on the model because showDimension reads coststru.id from it.
        this.getModel().setValue("coststru", costStruId);
        // Dimensions are read once and reused for every row's values and display text.
        List<DynamicObject> dimensions = CostCommonHelper.getCostStruDimById(costStruId);
        DynamicObjectCollection rows = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY);
        // Each result entry becomes one grid row: its percentage, its dimension values as JSON
        // (dimension id -> value), and their display text.
        for (DynamicObject entry : costSetUp.getDynamicObjectCollection(ENTRY)) {
            DynamicObject setUpConst = entry.getDynamicObject("aotucostsetupconst");
            DynamicObject row = rows.addNew();
            row.set("percentage", entry.get("percentage"));
            row.set(VALUES, CostCfgHelper.getSegStoreDimensionValues(setUpConst, dimensions).toJSONString());
            row.set(VALUE_TEXT, CostSetUpHelper.getCostSetUpConstDisplayVal(setUpConst, dimensions));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // A click on the display text opens the dimension dialog; OK returns the rows. Any other
        // key is left to the base class.
        if (VALUE_TEXT.equals(key)) {
            showDimension();
        } else if ("btnok".equals(key)) {
            returnCustomRows();
        }
    }

    /**
     * 打开当前行维度值的人力成本维度值录入界面
     */
    private void showDimension() {
        // With no current row there is no values field to open the dialog on.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY);
        if (rowIndex < 0) {
            return;
        }
        JSONObject paramData = new JSONObject();
        paramData.put("costStruId", this.getModel().getDataEntity().getLong("coststru.id"));
        // The row's JSON is parsed back to a map so the dialog opens with the row's values.
        paramData.put("returnData", JSON.parseObject(this.getModel().getEntryRowEntity(ENTRY, rowIndex).getString(VALUES)));
        paramData.put("isShow", false);
        FormShowParameter parameter = CostCfgHelper.getDimensionFormShowParameter(paramData);
        // The action id VALUE_TEXT is what closedCallBack checks before taking the returned
        // values.
        parameter.setCloseCallBack(new CloseCallBack(this, VALUE_TEXT));
        this.getView().showForm(parameter);
    }

    /**
     * 返回自定义的分录行（维度id -> 值，及比例）并关闭
     */
    private void returnCustomRows() {
        List<Map<String, Object>> customRows = new ArrayList<>(10);
        // Every grid row is returned, including rows added in the grid. A row holding {d1: v1} at
        // 60 becomes {d1: v1, percentage: 60}, and a row with no values yet carries only its
        // percentage.
        for (DynamicObject row : this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY)) {
            Map<String, Object> customRow = new HashMap<>(16);
            if (row.getString(VALUES) != null) {
                customRow.putAll(JSON.parseObject(row.getString(VALUES)));
            }
            customRow.put("percentage", row.get("percentage"));
            customRows.add(customRow);
        }
        // The id is returned as the string getCostSetUpId gives, together with the rows under the
        // entry key.
        this.getView().returnDataToParent(Map.of("costsetupid", getCostSetUpId(), ENTRY, customRows));
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 维度值界面未确定关闭时返回的不是维度值
        if (!VALUE_TEXT.equals(e.getActionId()) || !(e.getReturnData() instanceof Map)) {
            return;
        }
        DynamicObject row = this.getModel().getEntryRowEntity(ENTRY, this.getModel().getEntryCurrentRowIndex(ENTRY));
        // The returned map replaces the row's values as JSON; its display text is read from the
        // page cache key dimensionNameValCache.
        row.set(VALUES, JSON.toJSONString(e.getReturnData()));
        row.set(VALUE_TEXT, new SWCPageCache(this.getView()).get("dimensionNameValCache", String.class));
        // Refreshing the entry makes the new display text show in the grid.
        this.getView().updateView(ENTRY);
    }

    /**
     * The id is returned as a string; afterCreateNewData parses it as a long.
     */
    private String getCostSetUpId() {
        Object costSetUpId = this.getView().getFormShowParameter().getCustomParam("costsetupid");
        return String.valueOf(costSetUpId);
    }
}
