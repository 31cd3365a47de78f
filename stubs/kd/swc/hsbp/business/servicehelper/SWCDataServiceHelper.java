/*
 * Stand-in for the salary shared module's data service of one entity: queries against the host's
 * store. The select properties are not narrowed: each row is the whole record, read by path.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return DataStore.query(entityName, Arrays.asList(filters), null).toArray(new DynamicObject[0]);
    }

    /** The first record that meets the filters, or null. */
    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entityName, Arrays.asList(filters), null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The record with the id, or null. */
    public DynamicObject queryOriginalOne(String selectProperties, long id) {
        return queryOne(selectProperties, new QFilter[] {new QFilter("id", "=", id)});
    }

    public DynamicObject queryOriginalOne(String selectProperties, QFilter[] filters) {
        return queryOne(selectProperties, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return new DynamicObjectCollection(null, Arrays.asList(query(selectProperties, filters)));
    }

    /** Stores the records, giving new ones ids. */
    public void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            DataStore.save(record);
        }
    }

    /** Deletes the records that meet the filters. */
    public void deleteByFilter(QFilter[] filters) {
        DataStore.query(entityName, Arrays.asList(filters), null).forEach(record -> DataStore.delete(entityName, record.getPkValue()));
    }
}
