/*
 * Reads for the salary-data dimension dialog of the salary-item cost setting.
 */
package kd.swc.pcs.business.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬项目成本设置的薪酬数据维度帮助类
 */
public class CostItemCfgQualityHelper {

    /**
     * 同一人力成本维度方案下同一薪酬项目的其他薪酬项目成本设置；该设置不存在时为空
     */
    public static DynamicObject[] selectCostItemCfgList(long costItemCfgId) {
        // The setting itself and its siblings are both read from pcs_costitemcfg with this one
        // helper.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
        DynamicObject costItemCfg = helper.queryOne("source,costadapter", new QFilter[] {new QFilter("id", "=", costItemCfgId)});
        // An unknown id gives an empty array, not null, so callers can loop over the result
        // without a check.
        if (costItemCfg == null) {
            return new DynamicObject[0];
        }
        // Siblings must share both the source and the cost adapter of the given setting.
        QFilter filter = new QFilter("source.id", "=", costItemCfg.getLong("source.id"));
        filter.and(new QFilter("costadapter.id", "=", costItemCfg.getLong("costadapter.id")));
        // This drops the setting itself: three settings on one item and adapter give two rows
        // here.
        filter.and(new QFilter("id", "!=", costItemCfgId));
        return helper.query("id,qualitydim", new QFilter[] {filter});
    }
}
