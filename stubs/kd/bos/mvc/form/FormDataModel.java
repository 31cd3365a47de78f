/*
 * Stand-in for the platform's data model: the form's record, with base data values resolved from
 * the store and propertyChanged raised on the form's plug-ins when a value changes. It tracks
 * whether data changed since the form opened, and which fields. A multi-base-data field takes the
 * ids of the records picked; in init mode no propertyChanged is raised. Each entry has a current row.
 */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.DataStore;

public class FormDataModel implements IDataModel {
    private MainEntityType type;
    private final Consumer<PropertyChangedArgs> changeListener;
    private DynamicObject dataEntity;
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> changeListener) {
        this.type = type;
        this.changeListener = changeListener;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Gives the model a new entity type (a plug-in's getEntityType), with a new empty record. */
    public void setDataEntityType(MainEntityType type) {
        this.type = type;
        this.dataEntity = new DynamicObject(type);
    }

    @Override
    public DynamicObject loadReferenceData(DynamicObjectType type, Object pk) {
        return pk == null ? null : DataStore.load(type.getName(), pk);
    }

    @Override
    public Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pks) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject record = loadReferenceData(type, pk);
            if (record != null) {
                records.put(pk, record);
            }
        }
        return records;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public boolean getDataChanged() {
        return !changedKeys.isEmpty();
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        // Passing true has no effect in this stub, because the changed state comes only from the
        // set of changed keys, whereas the platform's model marks itself as changed.
        if (!dataChanged) {
            changedKeys.clear();
        }
    }

    /** The changed fields. */
    @Override
    public String getChangeDesc() {
        return String.join(", ", changedKeys);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty property = type.getProperty(key);
        if (property == null) {
            property = new DynamicProperty(key, "text", null, null);
        }
        Object newValue = value;
        if ("basedata".equals(property.getKind()) && value != null && !(value instanceof DynamicObject)) {
            long id = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            newValue = id == 0 ? null : DataStore.load(property.getRefEntity(), id);
        } else if ("mulbasedata".equals(property.getKind()) && !(value instanceof DynamicObjectCollection)) {
            newValue = pickedRows(property, value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value : new Object[] {value});
        }
        Object oldValue = dataEntity.get(key);
        dataEntity.set(key, newValue);
        if (!Objects.equals(pk(oldValue), pk(newValue))) {
            changedKeys.add(key);
            if (!initializing) {
                changeListener.accept(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(oldValue, newValue)}));
            }
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    /** The user focuses a row of the entry. */
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return dataEntity.getDynamicObjectCollection(entryKey).get(rowIndex);
    }

    /** The rows of a multi-base-data field for the picked records' ids. */
    private MulBasedataDynamicObjectCollection pickedRows(DynamicProperty property, Object[] ids) {
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(property.getItemType(), dataEntity);
        for (Object id : ids) {
            DynamicObject record = id == null ? null : DataStore.load(property.getRefEntity(), id);
            if (record != null) {
                rows.addNew().set("fbasedataid", record);
            }
        }
        return rows;
    }

    private static Object pk(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
