/*
 * How a cost dimension of one value type becomes a field of the dimension dialog: its control and
 * its property.
 */
package kd.swc.pcs.business.costcfg.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * 维度字段创建策略
 */
public interface CreateFieldApStrategy {

    /**
     * 维度的字段控件，标识为前缀加维度id，标题为维度名称
     */
    FieldAp createField(EntityMetadata entityMetadata, DynamicObject dimension);

    /**
     * 在实体类型上加入维度的字段属性
     */
    void createPro(DynamicObject dimension, MainEntityType mainEntityType);
}
