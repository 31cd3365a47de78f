/*
 * The columns of the cost-setting export (and of its import template): the org, the configured
 * object (and salary file), the cost type, one column per dimension of the adaption's cost
 * structure (segment<N>, N its storage number) and the proportion.
 */
package kd.swc.pcs.business.costcfg;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本设置导出帮助类
 */
public class CostCfgExportHelper {

    /**
     * 导出列：列标识 -> 列名，按顺序
     */
    public static Map<String, String> getExportColumnMap(String billFormId, long costAdaptionId) {
        Map<String, String> columns = new LinkedHashMap<>(16);
        columns.put("orgNumber", ResManager.loadKDString("算发薪管理组织编码", "CostCfgExportHelper_0", "swc-pcs-business"));
        columns.put("costCfgNumber", ResManager.loadKDString("成本设置对象编码", "CostCfgExportHelper_1", "swc-pcs-business"));
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            columns.put("salaryFileNumber", ResManager.loadKDString("薪资档案编号", "CostCfgExportHelper_2", "swc-pcs-business"));
        }
        columns.put("costType", ResManager.loadKDString("成本类型", "CostCfgExportHelper_3", "swc-pcs-business"));
        for (DynamicObject dimension : CostCommonHelper.getCostStruDimById(queryCostStruByAdapter(costAdaptionId))) {
            columns.put("segment" + dimension.getString("storageset.number"), dimension.getString("costdimension.name"));
        }
        columns.put("proportion", ResManager.loadKDString("比例(%)", "CostCfgExportHelper_4", "swc-pcs-business"));
        return columns;
    }

    /**
     * 人力成本维度方案的人力成本结构id，方案不存在时为0
     */
    public static Long queryCostStruByAdapter(Long costAdaptionId) {
        DynamicObject costAdaption = new SWCDataServiceHelper("lcs_costadaption").queryOne("coststru",
                new QFilter[] {new QFilter("id", "=", costAdaptionId)});
        return costAdaption == null ? 0L : costAdaption.getLong("coststru.id");
    }
}
