/*
 * The columns a cost-setting import row must fill (those the template has).
 */
package kd.swc.pcs.business.costcfg.dataimport.strategy;

import java.util.List;

/**
 * 成本设置导入规则
 */
public class CostCfgImportStrategy {

    /**
     * 必录列标识
     */
    public static List<String> getCostCfgAllMustInputColumn() {
        return List.of("orgNumber", "costCfgNumber", "salaryFileNumber", "costType", "proportion");
    }
}
