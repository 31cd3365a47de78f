/*
 * Lookups shared by the cost forms: the cost type of a cost-setting bill, the dimensions of a cost
 * structure in their order, and whether a property is stored.
 */
package kd.swc.pcs.business.costcommon;

import java.util.Comparator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;

/**
 * 成本公共帮助类
 */
public class CostCommonHelper {

    private static final Map<String, Long> COST_CFG_TYPE_MAP = Map.of(
            "pcs_costdeptcfg", SWCCostConstants.COST_TYPE_DEPT,
            "pcs_costempcfg", SWCCostConstants.COST_TYPE_EMP,
            "pcs_costitemcfg", SWCCostConstants.COST_TYPE_ITEM,
            "pcs_costsalaryitemcfg", SWCCostConstants.COST_TYPE_SALARYFILEITEM);

    /**
     * 成本设置单据对应的成本类型（成本业务对象）id，未知单据为null
     */
    public static Long getCostCfgTypeIdByFormId(String billFormId) {
        return COST_CFG_TYPE_MAP.get(billFormId);
    }

    /**
     * 人力成本结构的维度分录（lcs_coststru.dimensionentry），按顺序号排列；结构不存在时为空
     */
    public static DynamicObjectCollection getCostStruDimById(Long costStruId) {
        DynamicObject costStru = new SWCDataServiceHelper("lcs_coststru").queryOne("dimensionentry",
                new QFilter[] {new QFilter("id", "=", costStruId)});
        DynamicObjectCollection dimensions = new DynamicObjectCollection();
        if (costStru != null && costStru.getDynamicObjectCollection("dimensionentry") != null) {
            dimensions.addAll(costStru.getDynamicObjectCollection("dimensionentry"));
            dimensions.sort(Comparator.comparingInt(dimension -> dimension.getInt("seq")));
        }
        return dimensions;
    }

    /**
     * 该属性是否为实体的存库字段（可用于过滤条件）：这里实体声明的属性都存库
     */
    public static boolean isExistDbFlag(DataEntityPropertyCollection properties, String propName) {
        return properties.containsKey(propName);
    }
}
