/*
 * A base data or assistant data dimension becomes a base data field "basedata<dimension id>" that
 * refers to the dimension's value entity.
 */
package kd.swc.pcs.business.costcfg.strategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 基础资料维度字段创建策略
 */
public class BaseDataCreateFieldApStrategy implements CreateFieldApStrategy {

    @Override
    public FieldAp createField(EntityMetadata entityMetadata, DynamicObject dimension) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("basedata" + dimension.getString("id"));
        fieldAp.setName(dimension.getString("name"));
        return fieldAp;
    }

    @Override
    public void createPro(DynamicObject dimension, MainEntityType mainEntityType) {
        mainEntityType.addProperty(new BasedataProp("basedata" + dimension.getString("id"), CostCfgHelper.getFormNumber(dimension)));
    }
}
