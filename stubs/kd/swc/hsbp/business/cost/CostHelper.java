/*
 * Stand-in for the salary shared module's cost helper: the cost switch is the system parameter
 * "enablecost" and the cost org control switch the system parameter "costorgcontrol"; whether a cost type's settings are controlled per org is the
 * "bucontrol" flag of the cost type (lcs_costbizobj); a payroll group uses the controlled settings
 * of its own org.
 */
package kd.swc.hsbp.business.cost;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.SystemParams;

public class CostHelper {

    /** The cost switch: the system parameter "enablecost". */
    public static boolean isEnableCost() {
        return Boolean.TRUE.equals(SystemParams.get("enablecost"));
    }

    public static boolean isEnableCostOrgControl() {
        return Boolean.TRUE.equals(SystemParams.get("costorgcontrol"));
    }

    public static boolean getCostCfgBuCtrlByCostType(Long costTypeId) {
        DynamicObject costType = DataStore.load("lcs_costbizobj", costTypeId);
        return costType != null && costType.getBoolean("bucontrol");
    }

    /**
     * The settings the payroll group (version) may use: with cost org control on, a setting of an
     * org-controlled cost type only when it was created in the payroll group's org.
     */
    public static DynamicObject[] filterCostCfgByBuCtrl(long payrollGroupVId, DynamicObject[] costCfgs) {
        DynamicObject payrollGroup = DataStore.load("hsas_payrollgrp", payrollGroupVId);
        long orgId = payrollGroup == null ? 0L : payrollGroup.getLong("org.id");
        return Arrays.stream(costCfgs).filter(costCfg -> !isEnableCostOrgControl() || !getCostCfgBuCtrlByCostType(costCfg.getLong("sourcetype.id"))
                || costCfg.getLong("createorg.id") == orgId).toArray(DynamicObject[]::new);
    }
}
