/*
 * Popup for adding a salary data dimension. On save it rejects a name or number that already
 * exists in pcs_costitemcfg. It then collects the new values plus keys from the parent form's
 * record into a map, sets that map as return data and closes. beforeClosed forwards the map to the
 * parent, so the parent receives data only after a save passes the checks.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostItemCfgQualityHelper;

/**
 * 薪酬数据维度新增插件
 */
public final class CostItemCfgQualityAddPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive the btnsave key.
        this.addClickListeners(new String[]{"btnsave"});
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        //处理自定义点击事件
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        if ("btnsave".equals(clkKey)) {
            clickSaveButton();
        }
    }

    /**
     * The return data is set only in clickSaveButton, so closing the popup any other way sends
     * nothing back.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }


    private void clickSaveButton() {
        //返回的数据使用键值对的方式传输。避免后续修改影响其他地方调用
        Object qualityName = this.getView().getModel().getValue("name");
        QFilter nameFilter = new QFilter("qualityname", "=", qualityName);
        // Both queries are narrowed by BaseDataHisHelper.addHisCurrFilter before they run, and
        // name and number are checked by separate queries.
        BaseDataHisHelper.addHisCurrFilter(nameFilter);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
        DynamicObject[] queryNameResult = helper.query(new QFilter[]{nameFilter});
        Object qualityNumber = this.getView().getModel().getValue("number");
        QFilter numberFilter = new QFilter("qualitynumber", "=", qualityNumber);
        BaseDataHisHelper.addHisCurrFilter(numberFilter);
        DynamicObject[] queryNumberResult = helper.query(new QFilter[]{numberFilter});

        // The checks run in order: both duplicated, number only, name only. Each shows one tip and
        // returns before any data is set. For example, a new number with a name already in use
        // gives only the name message, which quotes the name; the other two messages quote the
        // number.
        if (queryNumberResult.length > 0 && queryNameResult.length > 0) {
            String message = ResManager.loadKDString("{0}：“编码”和“名称”重复，请重新填写。",
                    "CostItemCfgQualityAddPlugin_2", "swc-pcs-formplugin",
                    new Object[]{qualityNumber});
            this.getView().showTipNotification(message);
            return;
        } else if (queryNumberResult.length > 0) {
            String message = ResManager.loadKDString("{0}：“编码”重复，请重新填写。",
                    "CostItemCfgQualityAddPlugin_1", "swc-pcs-formplugin",
                    new Object[]{qualityNumber});
            this.getView().showTipNotification(message);
            return;
        } else if (queryNameResult.length > 0) {
            String message = ResManager.loadKDString("{0}：名称重复，请重新填写。",
                    "CostItemCfgQualityAddPlugin_0", "swc-pcs-formplugin",
                    new Object[]{qualityName});
            this.getView().showTipNotification(message);
            return;
        }

        Object qualityBsed = this.getView().getModel().getValue("bsed");
        // An initial capacity of 16 holds the ten entries below without resizing, because the
        // default load factor of 0.75 gives a threshold of 12.
        Map<String, Object> returnData = new HashMap<>(16);
        // This needs a parent view; every value read from here on comes from that view's current
        // record.
        DynamicObject costItemCfgDy = this.getView().getParentView().getModel().getDataEntity();
        long costAdapterId = costItemCfgDy.getLong("costadapter.id");
        long sourceTypeId = costItemCfgDy.getLong("sourcetype.id");
        long sourceId = costItemCfgDy.getLong("source.id");
        long qualityDimId = this.getView().getParentView().getModel().getDataEntity().getLong("qualitydim.id");
        int qualityDimIndex=this.getView().getParentView().getModel().getDataEntity().getInt("qualitydim.index");
        long costStruId = this.getView().getParentView().getModel().getDataEntity().getLong("coststru.id");
        long orgId = this.getView().getParentView().getModel().getDataEntity().getLong("createorg.id");
        // Zero means the parent has no dimension yet. The records selected by the parent id are
        // scanned and the first nonzero qualitydim.id is kept with its index, so values 0, 7, 9
        // give 7. If all are zero or none are found, it stays 0.
        if (qualityDimId == 0) {
            //新增时，成本维度默认给到引用上一致的
            long id = this.getView().getParentView().getModel().getDataEntity().getLong("id");
            DynamicObject[] costItemCfgDys = CostItemCfgQualityHelper.selectCostItemCfgList(id);
            for (DynamicObject dy : costItemCfgDys) {
                qualityDimId = dy.getLong("qualitydim.id");
                if (qualityDimId != 0) {
                    qualityDimIndex = dy.getInt("qualitydim.index");
                    break;
                }
            }
        }
        // These key names are what the receiver of the returned map reads, so renaming a key
        // changes what it gets.
        returnData.put("costAdapter", costAdapterId);
        returnData.put("sourceType", sourceTypeId);
        returnData.put("source", sourceId);
        returnData.put("qualityName", qualityName);
        returnData.put("qualityNumber", qualityNumber);
        returnData.put("qualityBsed", qualityBsed);
        returnData.put("qualityDimId", qualityDimId);
        returnData.put("qualityDimIndex", qualityDimIndex);
        returnData.put("costStru", costStruId);
        returnData.put("createOrg", orgId);
        this.getView().setReturnData(returnData);
        this.getView().close();
    }

}
