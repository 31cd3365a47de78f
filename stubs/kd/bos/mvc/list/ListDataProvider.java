/*
 * Stand-in for the platform's list data provider: it reads the list's page of rows from the store
 * with the filters and order the list's plug-ins set. A list that shows an entry's rows gets one row
 * per entry row, its fields read by paths such as "entry.field" and "entry.basedata.name".
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.host.FormMeta;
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
        FormMeta meta = FormMeta.find(entityName);
        if (meta != null && meta.getListEntry() != null) {
            rows = entryRows(rows, meta.getListEntry());
            rows.sort(QFilter.orderBy(orderBy));
        }
        List<DynamicObject> page = rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()));
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), page);
    }

    /** One row per entry row: the record's values and the entry row under the entry's key; a record without rows gives one. */
    private static List<DynamicObject> entryRows(List<DynamicObject> records, String entryKey) {
        List<DynamicObject> rows = new ArrayList<>();
        DynamicObjectType rowType = null;
        for (DynamicObject record : records) {
            if (rowType == null) {
                rowType = entryRowType(record.getDataEntityType(), entryKey);
            }
            DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entryKey);
            for (int i = 0; i < Math.max(1, entryRows.size()); i++) {
                DynamicObject row = new DynamicObject(rowType);
                record.valueNames().stream().filter(name -> !name.equals(entryKey)).forEach(name -> row.set(name, record.get(name)));
                if (i < entryRows.size()) {
                    row.set(entryKey, entryRows.get(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static DynamicObjectType entryRowType(DynamicObjectType type, String entryKey) {
        try {
            DynamicObjectType rowType = (DynamicObjectType) type.clone();
            DynamicProperty entry = type.getProperty(entryKey);
            for (IDataEntityProperty property : entry.getItemType().getProperties()) {
                DynamicProperty field = (DynamicProperty) property;
                rowType.addProperty(new DynamicProperty(entryKey + "." + field.getName(), field.getKind(), field.getRefEntity(), null));
            }
            return rowType;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
