/*
 * Stand-in for the platform's base data property: a property that refers to a record of another
 * entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata", baseEntityId, null);
    }

    /** The type of the entity the property refers to. */
    public DynamicObjectType getDynamicComplexPropertyType() {
        return EntityMetadataCache.getDataEntityType(getRefEntity());
    }
}
