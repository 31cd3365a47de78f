/*
 * Stand-in for the platform's form data model: the form's one record, its values and its entry rows.
 */
package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    /** Sets a value; a base data field takes its record or the record's id. Raises propertyChanged when the value changes. */
    void setValue(String key, Object value);

    /** The stored record of the entity type with the primary key, or null. */
    DynamicObject loadReferenceData(DynamicObjectType type, Object pk);

    /** The stored records of the entity type with the primary keys, by key. */
    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] pks);

    /** Starts setting values without raising propertyChanged. */
    void beginInit();

    void endInit();

    /** Whether the user changed data since the form opened. */
    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** A description of the changes. */
    String getChangeDesc();

    /** The index of the entry's current row (the one the user focused), or -1. */
    int getEntryCurrentRowIndex(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);
}
