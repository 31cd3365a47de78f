/*
 * Stand-in for the platform's entity type: a name and its declared properties. Records of a type
 * may also hold undeclared values, so data of outside entities can be seeded without metadata.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The declared properties, in declaration order. */
    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    /** The declared property, or null. */
    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** A copy with its own property lists (its entries' too), to which properties may be added. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new LinkedHashMap<>(properties);
        for (DynamicProperty property : properties.values()) {
            if (property.isCollection()) {
                copy.properties.put(property.getName(), new DynamicProperty(property.getName(), property.getKind(), property.getRefEntity(),
                        (DynamicObjectType) property.getItemType().clone()));
            }
        }
        return copy;
    }
}
