/*
 * Stand-in for the platform's dynamic property: a name and a kind read from the form metadata
 * ("basedata" and "mulbasedata" with the entity they refer to, "entry" with its row type, or a
 * plain value kind such as "text", "long", "date", "boolean").
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The entity a base data property refers to, or null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or multi-base-data property, or null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return itemType != null;
    }
}
