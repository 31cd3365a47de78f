/*
 * When the list page's filter panel opens a lookup on the scheme's id or name, CostItemMapService
 * receives the lookup's filter list with entity key pcs_splitbillrule to add scheme filters. Other
 * fields get only the base behaviour.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.List;

import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;
import kd.swc.pcs.business.costmap.service.CostItemMapService;

/**
 * 费用摊分规则-列表页
 *
 */
public final class CostSplitBillRuleList extends SWCDataBaseList {
    /**
     * F7前置过滤事件处理
     *
     * @param args filterContainerBeforeF7SelectEvent
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Both the id and the name filter columns resolve to the same scheme lookup.
        if ("costadapter.id".equals(fieldName) || "costadapter.name".equals(fieldName)) {
            CostItemMapService service = new CostItemMapService();
            // 人力成本维度方案过滤
            service.addCostAdapterFilter(filters, "pcs_splitbillrule", this.getView());
        }
    }
}
