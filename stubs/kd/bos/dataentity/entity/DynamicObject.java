/*
 * Stand-in for the platform's data record: values by property name on an entity type. Getters take
 * dotted paths through reference values ("salaryitem.country.id"); "xxx_id" gives the id of the
 * reference xxx; the typed getters read a missing value as the database default (0, false, null).
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * Reads the value stored under "id" whatever the type declares, where the platform's record
     * takes the value of the primary key property that its entity type declares; a record seeded
     * without an "id" value gives null here.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The value at a dotted path; null where a step is missing. */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        Object current = this;
        for (String step : path.split("\\.")) {
            if (!(current instanceof DynamicObject)) {
                return null;
            }
            current = ((DynamicObject) current).getOwn(step);
        }
        return current;
    }

    private Object getOwn(String name) {
        Object value = values.get(name);
        if (value != null || values.containsKey(name)) {
            return value;
        }
        DynamicProperty property = type.getProperty(name);
        if (property != null && property.isCollection()) {
            DynamicObjectCollection rows = "mulbasedata".equals(property.getKind())
                    ? new MulBasedataDynamicObjectCollection(property.getItemType(), this)
                    : new DynamicObjectCollection(property.getItemType(), this);
            values.put(name, rows);
            return rows;
        }
        if (property == null && name.endsWith("_id")) {
            Object ref = getOwn(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
        }
        return null;
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        return toNumber(get(path)).longValue();
    }

    public int getInt(String path) {
        return toNumber(get(path)).intValue();
    }

    public BigDecimal getBigDecimal(String path) {
        Number number = toNumber(get(path));
        return number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(number.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    /** The rows at the path; rows of an own property not given yet start empty (as a declared entry's would). */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        if (get(path) == null && !path.contains(".")) {
            values.put(path, new DynamicObjectCollection(null, this));
        }
        return (DynamicObjectCollection) get(path);
    }

    private static Number toNumber(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : new BigDecimal(value.toString().trim());
    }

    /** A copy of this record: entry and multi-base-data rows are copied too, references are shared. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copiedRows = rows instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copiedRows.add(row.copy()));
                value = copiedRows;
            }
            copy.values.put(entry.getKey(), value);
        }
        return copy;
    }

    /** The names of the values this record holds. */
    public java.util.Set<String> valueNames() {
        return values.keySet();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        values.forEach((name, value) -> text.append(name).append('=')
                .append(value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value).append(", "));
        return text.append('}').toString();
    }
}
