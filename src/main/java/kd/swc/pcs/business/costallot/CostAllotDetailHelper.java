/*
 * Reads for the cost allotment details and the forms that show their dimension values.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本分摊明细帮助类
 */
public class CostAllotDetailHelper {

    /**
     * 人力成本结构中必录的维度id（文本）
     */
    public static List<String> queryIsRequiredDimensionIdList(Long costStruId) {
        List<String> dimensionIds = new ArrayList<>(10);
        for (DynamicObject dimension : CostCommonHelper.getCostStruDimById(costStruId)) {
            if (dimension.getBoolean("isrequired")) {
                dimensionIds.add(dimension.getString("costdimension.id"));
            }
        }
        return dimensionIds;
    }
}
