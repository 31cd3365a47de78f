/*
 * What one cost-setting import needs to know, gathered once before it starts: the adaption and
 * its structure, the cost type and bill, the file, the columns and how each column is resolved.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 成本设置导入参数
 */
public class CostCfgImportParamEntity {

    private final Long costAdaptionId;

    private final Long costStruId;

    private final Long costCfgTypeId;

    private final String url;

    private final String billFormId;

    /**
     * Column keys that must hold a value in a row.
     */
    private final List<String> mustInputColumn;

    private final Map<String, String> costTypeNameMap;

    /**
     * Per column key, the entity, match field and bill property, the shape
     * initQueryDbNameAndTypeMap builds.
     */
    private final Map<String, Map<String, String>> columnKeyAndQueryMap;

    /**
     * Column key to the dimension record behind that column.
     */
    private final Map<String, DynamicObject> columnKeyAndDimensionDyMap;

    /**
     * Not final, unlike the fields above, since setColumnKeyAndColumnNameMap can replace it.
     */
    private Map<String, String> columnKeyAndColumnNameMap;

    /**
     * Null until setColIndexKeyMap is called.
     */
    private Map<Integer, String> colIndexKeyMap;

    /**
     * 方案名称、动态维度列名称和需显示的维度只作说明，导入不用
     */
    public CostCfgImportParamEntity(Long costAdaptionId, Long costStruId, Long costCfgTypeId, String url, String costAdaptionName,
            String billFormId, String showDimName, List<String> mustInputColumn, Map<String, String> costTypeNameMap,
            Map<String, String> columnKeyAndColumnNameMap, Map<String, Map<String, String>> columnKeyAndQueryMap,
            Map<String, DynamicObject> columnKeyAndDimensionDyMap, Map<String, DynamicObject> needShowColumnKeyAndDimensionDyMap) {
        // The list and maps are stored as given, so later changes by the caller show through here.
        this.costAdaptionId = costAdaptionId;
        this.costStruId = costStruId;
        this.costCfgTypeId = costCfgTypeId;
        this.url = url;
        this.billFormId = billFormId;
        this.mustInputColumn = mustInputColumn;
        this.costTypeNameMap = costTypeNameMap;
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
        this.columnKeyAndQueryMap = columnKeyAndQueryMap;
        this.columnKeyAndDimensionDyMap = columnKeyAndDimensionDyMap;
    }

    public Long getCostAdaptionId() {
        return costAdaptionId;
    }

    public Long getCostStruId() {
        return costStruId;
    }

    public Long getCostCfgTypeId() {
        return costCfgTypeId;
    }

    public String getUrl() {
        return url;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public List<String> getMustInputColumn() {
        return mustInputColumn;
    }

    public Map<String, String> getCostTypeNameMap() {
        return costTypeNameMap;
    }

    public Map<String, Map<String, String>> getColumnKeyAndQueryMap() {
        return columnKeyAndQueryMap;
    }

    public Map<String, DynamicObject> getColumnKeyAndDimensionDyMap() {
        return columnKeyAndDimensionDyMap;
    }

    public Map<String, String> getColumnKeyAndColumnNameMap() {
        return columnKeyAndColumnNameMap;
    }

    public void setColumnKeyAndColumnNameMap(Map<String, String> columnKeyAndColumnNameMap) {
        this.columnKeyAndColumnNameMap = columnKeyAndColumnNameMap;
    }

    /**
     * 列下标 -> 列名：导入按列标识取值，不用
     */
    public void setColIndexNameMap(Map<Integer, String> colIndexNameMap) {
        // Rows are read by column key.
    }

    /**
     * 列标识 -> 列名：同导入列，不用
     */
    public void setColKeyNameMap(Map<String, String> colKeyNameMap) {
        // The same as the import's columns.
    }

    /**
     * Column index to column key; null if setColIndexKeyMap was never called.
     */
    public Map<Integer, String> getColIndexKeyMap() {
        return colIndexKeyMap;
    }

    public void setColIndexKeyMap(Map<Integer, String> colIndexKeyMap) {
        this.colIndexKeyMap = colIndexKeyMap;
    }
}
