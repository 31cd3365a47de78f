/*
 * Host stand-in for the platform's database: records kept in memory by entity name and id. Saving
 * gives new records (and new entry rows) ids, and a new versioned record (one whose entity declares
 * boid) its own id as boid; reads return copies, whose references are copies of
 * the referenced records as stored now. A view (a form whose metadata names another entity) reads
 * and writes the records of that entity.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();
    /** New ids are 64-bit numbers beyond the int range, as the platform's are. */
    private static long lastId = 1_000_000_000_000L;

    private DataStore() {
    }

    /** Empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** Stores a new record of an entity with the given values (name, value, name, value...) and returns it. */
    public static DynamicObject seed(String entityName, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return save(record);
    }

    /** Stores a record, giving it and its rows ids where they have none; returns the record. */
    public static synchronized DynamicObject save(DynamicObject record) {
        assignIds(record);
        if (record.getDataEntityType().getProperty("boid") != null && record.getLong("boid") == 0) {
            record.set("boid", record.getLong("id"));
        }
        table(record.getDataEntityType().getName()).put(record.getLong("id"), record.copy());
        return record;
    }

    private static void assignIds(DynamicObject record) {
        long id = record.getLong("id");
        if (id == 0) {
            record.set("id", ++lastId);
        } else {
            lastId = Math.max(lastId, id);
        }
        for (String name : record.valueNames()) {
            Object value = record.get(name);
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::assignIds);
            }
        }
    }

    public static synchronized boolean delete(String entityName, Object pk) {
        return table(entityName).remove(toId(pk)) != null;
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject load(String entityName, Object pk) {
        DynamicObject stored = pk == null ? null : table(entityName).get(toId(pk));
        return stored == null ? null : refreshed(stored.copy());
    }

    /** Copies of the records that meet all filters (null filters are skipped), in the given order. */
    public static synchronized List<DynamicObject> query(String entityName, Collection<QFilter> filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : table(entityName).values()) {
            DynamicObject row = refreshed(stored.copy());
            if (filters == null || filters.stream().allMatch(filter -> filter == null || filter.test(row))) {
                rows.add(row);
            }
        }
        rows.sort(QFilter.orderBy(orderBy));
        return rows;
    }

    private static DynamicObject refreshed(DynamicObject record) {
        for (String name : new ArrayList<>(record.valueNames())) {
            Object value = record.get(name);
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                // A reference by a text id (an entity by its number) is not a stored record.
                DynamicObject current = ref.getPkValue() instanceof Number ? table(ref.getDataEntityType().getName()).get(ref.getLong("id")) : null;
                record.set(name, current == null ? ref : current.copy());
            } else if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(DataStore::refreshed);
            }
        }
        return record;
    }

    private static long toId(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
    }

    private static Map<Long, DynamicObject> table(String entityName) {
        return TABLES.computeIfAbsent(FormMeta.entityOf(entityName), name -> new LinkedHashMap<>());
    }
}
