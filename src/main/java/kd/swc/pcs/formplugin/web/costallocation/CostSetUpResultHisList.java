/*
 * Lists cost setup result history records newest first, since setFilter orders them by createtime
 * descending. A custom data provider then labels each row on the loaded page. Because of that
 * ordering, the last row of a page is the oldest record on it, and only that row gets the
 * "generated" label.
 */
package kd.swc.pcs.formplugin.web.costallocation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
* 成本分摊结构历史记录列表插件
**/
public final class CostSetUpResultHisList extends SWCDataBaseList{

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("createtime desc");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new CostSetUpResultHisListDataProvider());
    }

    static class CostSetUpResultHisListDataProvider extends ListDataProvider {

        /**
         * 取得最后一条数据，和每条数据进行对比，相同则标记为生成成本分摊结构，
         * 否则标记为自定义
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Labels are decided per page, not over all records. For example, a page with ids 30,
            // 20, 10 in that order gives the generated label to 10 only and the custom label to 30
            // and 20.
            DynamicObjectCollection rows = super.getData(start, limit);
            // An empty page is returned unchanged, so rows.size()-1 is never read when there are
            // no rows.
            if (rows.isEmpty()){
                return rows;
            }
            DynamicObject lastRow = rows.get(rows.size()-1);
            long lastRowId = lastRow.getLong("id");
            for(int i=0;i<rows.size();i++){
                long id = rows.get(i).getLong("id");
                if(lastRowId == id){
                    rows.get(i).set("costsetupafter", ResManager.loadKDString("生成成本分摊结构", "CostSetUpResultHisList_0", "swc-pcs-formplugin", new Object[0]));
                }
                else{
                    rows.get(i).set("costsetupafter", ResManager.loadKDString("自定义", "CostSetUpResultHisList_1", "swc-pcs-formplugin", new Object[0]));
                }
            }
            return rows;
        }
    }

}
