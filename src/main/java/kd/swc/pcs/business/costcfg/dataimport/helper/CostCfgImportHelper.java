/*
 * How the cost-setting import resolves its columns: the columns that name a record (the org, the
 * configured object, the salary file) with the entity, the field they are matched on and the bill
 * property they fill; and the name of the dimension columns.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * 成本设置导入帮助类
 */
public class CostCfgImportHelper {

    /**
     * 列标识 -> {entity：实体，field：按其匹配的字段，prop：填入的单据属性}
     */
    public static Map<String, Map<String, String>> initQueryDbNameAndTypeMap(String billFormId, Long costAdaptionId) {
        Map<String, Map<String, String>> queryMap = new HashMap<>(4);
        queryMap.put("orgNumber", Map.of("entity", "bos_org", "field", "number", "prop", "createorg"));
        String sourceEntity = EntityMetadataCache.getDataEntityType(billFormId).getProperty("source").getRefEntity();
        queryMap.put("costCfgNumber", Map.of("entity", sourceEntity, "field", "hsbs_employee".equals(sourceEntity) ? "empnumber" : "number",
                "prop", "source"));
        if ("pcs_costsalaryitemcfg".equals(billFormId)) {
            queryMap.put("salaryFileNumber", Map.of("entity", "hsas_salaryfile", "field", "number", "prop", "creatorobj"));
        }
        return queryMap;
    }

    /**
     * 维度名称按顺序号以“.”连接
     */
    public static String getShowDimNameByShowDim(DynamicObjectCollection dimensionEntries) {
        return dimensionEntries.stream().sorted(Comparator.comparingInt(entry -> entry.getInt("seq")))
                .map(entry -> entry.getString("costdimension.name")).collect(Collectors.joining("."));
    }
}
