/*
 * Stand-in for the salary shared module's cost helper: the cost org control switch is the system
 * parameter "costorgcontrol"; whether a cost type's settings are controlled per org is the
 * "bucontrol" flag of the cost type (lcs_costbizobj).
 */
package kd.swc.hsbp.business.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.SystemParams;

public class CostHelper {

    public static boolean isEnableCostOrgControl() {
        return Boolean.TRUE.equals(SystemParams.get("costorgcontrol"));
    }

    public static boolean getCostCfgBuCtrlByCostType(Long costTypeId) {
        DynamicObject costType = DataStore.load("lcs_costbizobj", costTypeId);
        return costType != null && costType.getBoolean("bucontrol");
    }
}
