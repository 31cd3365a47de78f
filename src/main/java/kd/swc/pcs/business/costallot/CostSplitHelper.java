/*
 * Reads for the cost split bill rules (pcs_splitbillrule): the audited rule of a cost adaption,
 * the adaptions that already have a rule, and the dimensions a rule may split by.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 费用摊分规则帮助类
 */
public class CostSplitHelper {

    /**
     * 人力成本维度方案的已审核费用摊分规则，没有时为null
     */
    public static DynamicObject getSplitBillRuleByAdaptionId(long costAdapterId) {
        return new SWCDataServiceHelper("pcs_splitbillrule").queryOne("id",
                new QFilter[] {new QFilter("costadapter.id", "=", costAdapterId), new QFilter("status", "=", "C")});
    }

    /**
     * 已有费用摊分规则的人力成本维度方案id（可修改的列表）
     */
    public List<Long> getExistCostAdapterList() {
        List<Long> costAdapterIds = new ArrayList<>(10);
        for (DynamicObject rule : new SWCDataServiceHelper("pcs_splitbillrule").query("costadapter", new QFilter[0])) {
            costAdapterIds.add(rule.getLong("costadapter.id"));
        }
        return costAdapterIds;
    }

    /**
     * 人力成本结构配置的成本维度id
     */
    public List<Long> getCostDimensionByCostStruId(long costStruId) {
        List<Long> dimensionIds = new ArrayList<>(10);
        CostCommonHelper.getCostStruDimById(costStruId).forEach(dimension -> dimensionIds.add(dimension.getLong("costdimension.id")));
        return dimensionIds;
    }
}
