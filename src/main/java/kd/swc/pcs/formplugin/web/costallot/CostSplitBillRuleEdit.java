/*
 * Backs the edit form of a cost split rule. It registers itself as the pre-lookup listener on
 * three basedata fields and narrows each lookup with a filter built from the current record. Field
 * changes clear dependents in the chain org → costadapter → costdimensionmul → costdimension, and
 * perioddatetype drives the single option and the enablement of postingdatesource. Audit writes
 * isaudit, which afterBindData reads to lock number and costadapter. afterBindData and
 * afterCreateNewData set the initial enablement.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costallot.CostSplitHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @description: 费用摊分规则-编辑
 */
public final class CostSplitBillRuleEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    // 折算成本成本维度字段(多选)
    private static final String KEY_COST_DIMENSION_MUL = "costdimensionmul";
    /**
     * The literal "costdimension" is also written out directly in several places below, so a
     * change of key must cover both forms.
     */
    private static final String KEY_COST_DIMENSION = "costdimension";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 人力成本维度方案
        BasedataEdit costAdapterBaseEdit = this.getView().getControl("costadapter");
        // Without these registrations beforeF7Select is never called for the field and its lookup
        // stays unfiltered.
        costAdapterBaseEdit.addBeforeF7SelectListener(this);

        // 折算成本成本维度字段(多选)
        BasedataEdit costDimensionMulBaseEdit = this.getView().getControl(KEY_COST_DIMENSION_MUL);
        costDimensionMulBaseEdit.addBeforeF7SelectListener(this);

        // 记账组织成本维度
        BasedataEdit costDimensionBaseEdit = this.getView().getControl(KEY_COST_DIMENSION);
        costDimensionBaseEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Dispatch is by field key; a lookup on any other registered field gets no extra filter.
        String fieldKey = event.getProperty().getName();
        if ("costadapter".equals(fieldKey)) {
            // 人力成本维度方案只显示未被引用过的方案
            this.addAdapterFilter(event);
        } else if (KEY_COST_DIMENSION_MUL.equals(fieldKey)) {
            // 折算成本成本维度字段(多选)维度过滤
            this.addDimensionFilter(event);
        } else if (KEY_COST_DIMENSION.equals(fieldKey)) {
            // 记账组织成本维度过滤
            this.addPostingOrgDimensionFilter(event);
        }
    }

    /**
     * 人力成本维度方案只显示未被引用过的方案
     *
     * @param event
     */
    private void addAdapterFilter(BeforeF7SelectEvent event) {
        CostSplitHelper costSplitHelper = new CostSplitHelper();
        // The returned list is appended to in place and then used as the "not in" set.
        List<Long> existCostAdapterList = costSplitHelper.getExistCostAdapterList();

        // 当前单据已录入的人力成本维度方案也加入排除列表
        long costAdapterId = this.getModel().getDataEntity().getLong("costadapter.id");

        // A zero id means no scheme is chosen, so nothing is added. The scheme already on this
        // record is excluded too, so the lookup offers only other unreferenced schemes.
        if (costAdapterId != 0L) {
            existCostAdapterList.add(costAdapterId);
        }

        // 不在被引用对象里的成本维度方案
        QFilter adapterFilter = new QFilter("id", "not in", existCostAdapterList);

        event.addCustomQFilter(adapterFilter);
    }

    /**
     * 记账组织成本维度过滤
     *
     * @param event
     */
    private void addPostingOrgDimensionFilter(BeforeF7SelectEvent event) {
        // 折算成本成本维度(多选)成本维度id集合
        List<Long> dimensionIdList = new ArrayList<>(10);
        // Selected entries of the multi-select field carry the dimension id in fbasedataid_id.
        DynamicObjectCollection mulBaseDataColl = this.getView()
                .getModel()
                .getDataEntity()
                .getDynamicObjectCollection(KEY_COST_DIMENSION_MUL);
        for (DynamicObject mulBaseDataDy : mulBaseDataColl) {
            dimensionIdList.add(mulBaseDataDy.getLong("fbasedataid_id"));
        }

        // 根据人力成本维度方案的成本核算结构查看配置的成本维度
        long costStruId = this.getView().getModel().getDataEntity().getLong("costadapter.coststru.id");
        // If no scheme is chosen, this path still reads the structure id, which is then zero, and
        // iterates whatever the helper returns for it.
        DynamicObjectCollection costStruDimColl = CostCommonHelper.getCostStruDimById(costStruId);

        // 记账组织成本维度
        List<Long> dimensionOrgIdList = new ArrayList<>(10);
        for (DynamicObject costStruDimDy : costStruDimColl) {
            long dimId = costStruDimDy.getLong("costdimension.id");
            String valueType = costStruDimDy.getString("costdimension.valuetype");
            // 只处理值类型为1的成本维度
            if ("1".equals(valueType)) {
                String billNumber = costStruDimDy.getString("costdimension.valuesource.id");
                // 已在多选维度中选中且值来源为组织的维度
                if (!CollectionUtils.isEmpty(dimensionIdList) && dimensionIdList.contains(dimId)
                        && "bos_org".equals(billNumber)) {
                    dimensionOrgIdList.add(dimId);
                }
            }
        }

        QFilter dimensionFilter;
        if (CollectionUtils.isEmpty(dimensionOrgIdList)) {
            // The condition 1 != 1 matches no row, so the lookup shows nothing rather than every
            // dimension when no dimension qualifies.
            dimensionFilter = new QFilter("1", "!=", 1);
        } else {
            dimensionFilter = new QFilter("id", "in", dimensionOrgIdList);
        }

        event.addCustomQFilter(dimensionFilter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        // Fields downstream of the scheme depend on its cost structure, so they are cleared to
        // avoid values that the new filters would no longer allow.
        if ("costadapter".equals(propertyName)) {
            // 人力成本维度方案发生改变时，清空已选择的“折算成本成本维度字段（多选）”和“记账组织成本维度”
            this.getView().getModel().setValue("costdimensionmul", null);
            this.getView().getModel().setValue("costdimension", null);
        } else if ("org".equals(propertyName)) {
            // 核算组织修改时，清空相关字段
            this.getView().getModel().setValue("costadapter", null);
            this.getView().getModel().setValue("costdimensionmul", null);
            this.getView().getModel().setValue("costdimension", null);
        } else if ("costdimensionmul".equals(propertyName)) {
            // 折算成本成本维度字段（多选）发生改变时，
            // 若“记账组织成本维度”不在新选择的成本维度中则清空
            boolean isNeedClear = this.isNeedClearCostDimension(e);
            // The current posting-org dimension must be one of the selected dimensions, or it is
            // cleared.
            if (isNeedClear) {
                this.getView().getModel().setValue("costdimension", null);
            }
            // This runs after the clear, so emptying the multi-select field also disables
            // costdimension.
            this.setCostDimensionOrgEnable();
        } else if ("perioddatetype".equals(propertyName)) {
            // 薪资取数语义发生变化时，清空“实际取数自”关联值
            this.getView().getModel().setValue("postingdatesource", null);
            // 修改实际取数自参考值
            this.setPostingDateSourceValue();
            // The old value is cleared first, because the rebuilt option list holds only the code
            // of the new type.
            this.setPostingDateSourceEnable();
        }
    }

    /**
     * Both fields start disabled. The enablement helpers turn them back on once costdimensionmul
     * or perioddatetype hold values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 新建时，“记账组织成本维度”和“实际取数自字段”设为不可录入
        this.getView().setEnable(false, "costdimension", "postingdatesource");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The flag is set on the model before the operation runs, so it is part of the data the
        // audit works on. afterBindData later reads it to lock fields.
        if ("audit".equals(operateKey)) {
            // 审核时将“是否审核”字段设为已审核
            this.getView().getModel().setValue("isaudit", 1);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 反审核时，将“编号”和“人力成本维度方案”设为不可编辑
        if ("unaudit".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setEnable(false, "number", "costadapter");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 已审核的单据，“编号”字段及“人力成本维度方案”字段均为只读
        boolean isAudit = this.getView().getModel().getDataEntity().getBoolean("isaudit");
        // An audited record keeps its number and scheme read-only on every load. The order of the
        // calls below matters: the option list is built before enablement is set.
        if (isAudit) {
            this.getView().setEnable(false, "number", "costadapter");
        }

        // 修改实际取数自参考值
        this.setPostingDateSourceValue();

        // 设置“实际取数自”是否可编辑
        this.setPostingDateSourceEnable();

        // 设置“记账组织成本维度”是否可编辑
        this.setCostDimensionOrgEnable();
    }

    /**
     * 折算成本成本维度字段(多选)维度过滤
     *
     * @param event
     */
    private void addDimensionFilter(BeforeF7SelectEvent event) {
        CostSplitHelper costSplitHelper = new CostSplitHelper();
        long costAdapterId = this.getModel().getDataEntity().getLong("costadapter.id");
        // Dimensions come from the scheme's cost structure, so with no scheme the lookup is
        // cancelled after a tip instead of opening.
        if (costAdapterId == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择“人力成本维度方案”。", "CostSplitBillRuleEdit_5",
                            "swc-pcs-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // 根据当前单据人力成本维度方案的成本核算结构查看维度
        long costStruId = this.getModel().getDataEntity().getLong("costadapter.coststru.id");
        // 根据成本核算结构查看配置的成本维度
        List<Long> costDimensionList = costSplitHelper.getCostDimensionByCostStruId(costStruId);
        // 成本核算结构引用的维度
        QFilter dimensionFilter = new QFilter("id", "in", costDimensionList);

        event.addCustomQFilter(dimensionFilter);
    }

    /**
     * 修改实际取数自参考值
     *
     */
    private void setPostingDateSourceValue() {
        // For a perioddatetype other than "1", "2" or "3", no caption text is loaded.
        String name = "";
        String periodDateType = this.getView().getModel().getDataEntity().getString("perioddatetype");
        if ("1".equals(periodDateType)) {
            // 薪资起始日期
            name = ResManager.loadKDString("薪资起始日期", "CostSplitBillRuleEdit_1", "swc-pcs-formplugin", new Object[0]);
        } else if ("2".equals(periodDateType)) {
            // 薪资结束日期
            name = ResManager.loadKDString("薪资结束日期", "CostSplitBillRuleEdit_2", "swc-pcs-formplugin", new Object[0]);
        } else if ("3".equals(periodDateType)) {
            // 预计支付日期
            name = ResManager.loadKDString("预计支付日期", "CostSplitBillRuleEdit_3", "swc-pcs-formplugin", new Object[0]);
        }

        ComboEdit postingDateSourceComboEdit = this.getControl("postingdatesource");
        List<ComboItem> data = new ArrayList<>(10);
        // The combo always gets exactly one option whose value is the perioddatetype code.
        // Example: type "2" yields one option, the salary end date caption, with value "2".
        data.add(new ComboItem(new LocaleString(name), periodDateType));
        postingDateSourceComboEdit.setComboItems(data);
    }

    /**
     * 设置“记账组织成本维度”是否可编辑
     *
     */
    private void setCostDimensionOrgEnable() {
        DynamicObjectCollection costDimensionMulColl =
            this.getModel().getDataEntity().getDynamicObjectCollection(KEY_COST_DIMENSION_MUL);
        // An empty multi-select leaves no dimension for the posting-org lookup to offer, so the
        // field is disabled.
        if (CollectionUtils.isEmpty(costDimensionMulColl)) {
            this.getView().setEnable(false, "costdimension");
        } else {
            this.getView().setEnable(true, "costdimension");
        }
    }

    /**
     * 设置“实际取数自”是否可编辑
     *
     */
    private void setPostingDateSourceEnable() {
        // Enablement depends on perioddatetype, not on postingdatesource's own value.
        String periodDateType = this.getModel().getDataEntity().getString("perioddatetype");
        if (SWCStringUtils.isEmpty(periodDateType)) {
            this.getView().setEnable(false, "postingdatesource");
        } else {
            this.getView().setEnable(true, "postingdatesource");
        }
    }

    /**
     * 是否需要清空“记账组织成本维度”字段
     *
     * @param e
     * @return 不需要返回false,需要返回true
     */
    private boolean isNeedClearCostDimension(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        // 新的值是一个集合
        MulBasedataDynamicObjectCollection newValueColl =
            (MulBasedataDynamicObjectCollection)changeData[0].getNewValue();
        // A null new value returns true and clears the field. Example: new selection {10, 20} with
        // costdimension 30 gives true; with 20 it gives false. An empty costdimension reads as id
        // 0, which is not in the list, so the result is true.
        if (newValueColl != null) {
            List<Long> newValueList = new ArrayList<>(10);
            for (DynamicObject mulDy : newValueColl) {
                newValueList.add(mulDy.getLong("fbasedataid_id"));
            }

            // 获取当前“记账组织成本维度”
            long accountOrgCostDimId = this.getModel().getDataEntity().getLong(KEY_COST_DIMENSION + ".id");
            if (newValueList.contains(accountOrgCostDimId)) {
                return false;
            }
        }
        return true;
    }

}
