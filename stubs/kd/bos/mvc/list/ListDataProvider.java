/*
 * Stand-in for the platform's list data provider: it reads the list's page of rows from the store
 * with the filters and order the list's plug-ins set.
 */
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters;
    private String orderBy;

    /** Set by the host before the rows are read. */
    public void setQuery(String entityName, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** Whether selecting all rows gives their primary keys only. */
    protected boolean isOnlyPK4SelectedAllRows() {
        return false;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = DataStore.query(entityName, filters, orderBy);
        List<DynamicObject> page = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), page);
    }
}
