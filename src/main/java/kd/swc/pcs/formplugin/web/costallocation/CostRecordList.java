/*
 * The generation records list (pcs_costrecord): narrows the rows to the record ids its opener gives
 * (recordids or recordid, a comma list or a JSON list); without ids the opener's filter stands.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 生成记录列表插件
 */
public class CostRecordList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object recordIds = parameter.getCustomParam("recordids") != null ? parameter.getCustomParam("recordids") : parameter.getCustomParam("recordid");
        List<Long> ids = Arrays.stream(String.valueOf(recordIds).split("\\D+")).filter(id -> !id.isEmpty()).map(Long::valueOf).toList();
        if (!ids.isEmpty()) {
            e.getQFilters().add(new QFilter("id", "in", ids));
        }
    }
}
