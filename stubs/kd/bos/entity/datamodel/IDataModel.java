/*
 * Stand-in for the platform's form data model: the form's one record and its values.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    /** Sets a value; a base data field takes its record or the record's id. Raises propertyChanged when the value changes. */
    void setValue(String key, Object value);

    /** Starts setting values without raising propertyChanged. */
    void beginInit();

    void endInit();

    /** Whether the user changed data since the form opened. */
    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** A description of the changes. */
    String getChangeDesc();
}
