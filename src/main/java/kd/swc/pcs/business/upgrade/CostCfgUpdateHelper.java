/*
 * Updates the combination values of cost settings to their adaption's cost structure: each entry
 * row's combination value is the display values of its cost segment for the structure's dimensions
 * that apply to the setting's type, in the structure's order, joined by "." (an empty dimension
 * gives " "), as the dimension dialog gives it.
 */
package kd.swc.pcs.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本设置组合值更新
 */
public class CostCfgUpdateHelper {

    /**
     * 按人力成本维度方案的人力成本结构更新成本设置的结构和各分录的组合值，并保存
     */
    public static void updateCostCfgDimValue(String billFormId, Long costAdapterId, List<DynamicObject> costCfgs) {
        Long costStruId = CostCfgExportHelper.queryCostStruByAdapter(costAdapterId);
        DynamicObject costStru = new SWCDataServiceHelper("lcs_coststru").queryOne("id", new QFilter[] {new QFilter("id", "=", costStruId)});
        DynamicObjectCollection dimensions = CostCommonHelper.getCostStruDimById(costStruId);
        for (DynamicObject costCfg : costCfgs) {
            List<String> segmentKeys = new ArrayList<>(10);
            for (DynamicObject dimension : CostCfgHelper.getNeedShowDimensionColl(costCfg.getLong("sourcetype.id"), null, dimensions)) {
                segmentKeys.add("segment" + dimension.getString("storageset.number"));
            }
            costCfg.set("coststru", costStru);
            updateEntry(costCfg.getDynamicObjectCollection("costcfgentryentity"), "costsegstore", "coststrucfgvalue", segmentKeys);
            updateEntry(costCfg.getDynamicObjectCollection("costcfgtypeentryentity"), "costtypesegstore", "coststrutypecfgvalue", segmentKeys);
        }
        new SWCDataServiceHelper(billFormId).save(costCfgs.toArray(new DynamicObject[0]));
    }

    private static void updateEntry(DynamicObjectCollection rows, String segStoreKey, String valueKey, List<String> segmentKeys) {
        for (DynamicObject row : rows) {
            DynamicObject segStore = row.getDynamicObject(segStoreKey);
            if (segStore != null) {
                row.set(valueKey, segmentKeys.stream().map(key -> CostSetUpHelper.getNameVal(segStore.getString(key)))
                        .map(value -> value.isEmpty() ? " " : value).collect(Collectors.joining(".")));
            }
        }
    }
}
