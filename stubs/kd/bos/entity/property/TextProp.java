/*
 * Stand-in for the platform's text property.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public TextProp(String name) {
        super(name, "text", null, null);
    }
}
