/*
 * A text dimension becomes a text field "text<dimension id>".
 */
package kd.swc.pcs.business.costcfg.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 文本维度字段创建策略
 */
public class TextCreateFieldApStrategy implements CreateFieldApStrategy {

    /**
     * The key is "text" plus the dimension id, e.g. id 100 gives "text100", the same key createPro
     * gives the property, so field and property pair up.
     */
    @Override
    public FieldAp createField(EntityMetadata entityMetadata, DynamicObject dimension) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("text" + dimension.getString("id"));
        fieldAp.setName(dimension.getString("name"));
        return fieldAp;
    }

    @Override
    public void createPro(DynamicObject dimension, MainEntityType mainEntityType) {
        // Adds a text property under the key that createField gives the field.
        mainEntityType.addProperty(new TextProp("text" + dimension.getString("id")));
    }
}
