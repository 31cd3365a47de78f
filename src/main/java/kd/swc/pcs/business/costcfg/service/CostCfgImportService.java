/*
 * The cost-setting import's work: the template (the export's columns, then a row of column keys),
 * the check of an uploaded sheet, and the import of its rows. Adjacent rows with the same org,
 * configured object (and salary file) make one cost setting, a row per cost segment: its records
 * are looked up by the columns that name them, its dimension values by the dimensions' display
 * property, and a group with any fault is not saved but reported row by row.
 */
package kd.swc.pcs.business.costcfg.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportParamEntity;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;
import kd.swc.pcs.business.upgrade.CostCfgUpdateHelper;

/**
 * 成本设置导入服务
 */
public class CostCfgImportService {

    /**
     * Resource project passed to every ResManager lookup in this class.
     */
    private static final String PROJECT = "swc-pcs-business";

    /**
     * 下载导入模板：所选人力成本维度方案下该成本设置的导出列，第二行为列标识
     */
    public void downLoadTemplate(IFormView view) {
        // The adaption comes from the import dialog's own data; an id of 0 means the field is
        // still empty, and no template can be built because the columns depend on the adaption's
        // cost structure.
        long costAdaptionId = view.getModel().getDataEntity().getLong("costadaption.id");
        if (costAdaptionId == 0L) {
            view.showTipNotification(ResManager.loadKDString("请先填写“人力成本维度方案”，再下载模板。", "CostCfgImportService_0", PROJECT));
            return;
        }
        // The dialog's parent is the cost-setting list; its bill form id picks the setting type
        // whose export columns the template copies.
        IListView listView = (IListView) view.getParentView();
        Map<String, String> headers = CostCfgExportHelper.getExportColumnMap(listView.getBillFormId(), costAdaptionId);
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(ResManager.loadKDString("成本设置", "CostCfgImportService_1", PROJECT));
            CostExportCommonHelper.write2ExportHead(sheet, headers);
            // Row 0 holds the column names written by write2ExportHead and row 1 the column keys;
            // validatorImportData checks both rows, and data rows start at index 2.
            Row keyRow = sheet.createRow(1);
            int index = 0;
            for (String key : headers.keySet()) {
                keyRow.createCell(index++).setCellValue(key);
            }
            String fileName = ResManager.loadKDString("{0}导入模板", "CostCfgImportService_2", PROJECT,
                    listView.getFormShowParameter().getCaption()) + ".xlsx";
            // The workbook is uploaded and the download action is sent to the client inside the
            // try block, before try-with-resources closes the workbook.
            view.getService(IClientViewProxy.class).addAction("download", CostExportCommonHelper.upload(workbook, fileName));
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so the method declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 校验导入文件：第一行须有全部列名，第二行须有全部列标识，且有数据行；通过时为null
     */
    public String validatorImportData(Map<String, String> headers, Sheet sheet) {
        // Both checks use sets, so column order, extra columns and repeated names do not matter,
        // only that each expected name is in row 0 and each key in row 1; a missing row yields an
        // empty set and fails the check.
        if (!getCellTexts(sheet.getRow(0)).containsAll(headers.values()) || !getCellTexts(sheet.getRow(1)).containsAll(headers.keySet())) {
            return ResManager.loadKDString("导入模板不正确，请下载最新的模板。", "CostCfgImportService_3", PROJECT);
        }
        // getLastRowNum is zero-based, so a sheet with only the name and key rows gives 1 and is
        // rejected; a first data row at index 2 gives 2 and passes.
        if (sheet.getLastRowNum() < 2) {
            return ResManager.loadKDString("导入文件中没有数据。", "CostCfgImportService_4", PROJECT);
        }
        return null;
    }

    private static Set<String> getCellTexts(Row row) {
        Set<String> texts = new HashSet<>(16);
        if (row != null) {
            // Cell text is trimmed so stray spaces around a header do not fail the template check;
            // a null row gives an empty set.
            for (Cell cell : row) {
                texts.add(cell.toString().trim());
            }
        }
        return texts;
    }

    /**
     * 列下标 -> 列标识：按列名匹配，未知的列不取
     */
    public static Map<Integer, String> getColumnIndexAndColKeyMap(Map<Integer, String> colIndexAndColumnNameMap,
            Map<String, String> columnNameAndColKeyMap) {
        // Columns are matched by header name and those with unknown names are dropped: {0:"组织",
        // 3:"备注"} with only "组织" mapped to orgNumber gives {0:"orgNumber"}.
        Map<Integer, String> columnIndexAndColKeyMap = new HashMap<>(16);
        colIndexAndColumnNameMap.forEach((index, name) -> {
            if (columnNameAndColKeyMap.containsKey(name)) {
                columnIndexAndColKeyMap.put(index, columnNameAndColKeyMap.get(name));
            }
        });
        return columnIndexAndColKeyMap;
    }

    /**
     * 上传错误信息文件，下载地址放入页面缓存url
     */
    public void flushAll(SXSSFWorkbook workbook, String fileName, IFormView view) {
        // The dialog picks up the error file from the page cache url; the extension is appended
        // here, so fileName must come without it.
        new SWCPageCache(view).put("url", CostExportCommonHelper.upload(workbook, fileName + ".xlsx"));
    }

    /**
     * 导入一批行：相邻的同一组织、成本设置对象（和薪资档案）的行为一条成本设置
     */
    public static void importCostCfgData(CostCfgImportConfig conf, List<Map<Integer, String>> rows) {
        Map<Integer, String> colIndexKeyMap = conf.getCostCfgImportParamEntity().getColIndexKeyMap();
        List<Map<String, Object>> group = new ArrayList<>(10);
        String groupKey = null;
        for (Map<Integer, String> row : rows) {
            // Only columns with a known key are kept, so values are addressed by column key from
            // here on.
            Map<String, Object> values = new HashMap<>(16);
            row.forEach((index, value) -> {
                if (colIndexKeyMap.containsKey(index)) {
                    values.put(colIndexKeyMap.get(index), value);
                }
            });
            // A null value prints as "null", so rows missing the same column still share a key:
            // org A, setting S and no salary file give "A|S|null".
            String rowKey = values.get("orgNumber") + "|" + values.get("costCfgNumber") + "|" + values.get("salaryFileNumber");
            // Only adjacent rows join: when the key changes the finished group is imported, so the
            // same key appearing again after another key starts a separate cost setting.
            if (groupKey != null && !groupKey.equals(rowKey)) {
                importCostCfg(conf, group);
                group = new ArrayList<>(10);
            }
            groupKey = rowKey;
            group.add(values);
        }
        // The last group is imported only here, after the loop; an empty batch imports nothing.
        if (!group.isEmpty()) {
            importCostCfg(conf, group);
        }
    }

    private static void importCostCfg(CostCfgImportConfig conf, List<Map<String, Object>> rows) {
        // Rows are counted as dealt with before any check, so failing groups count too.
        conf.addDealRows(rows.size());
        CostCfgImportParamEntity param = conf.getCostCfgImportParamEntity();
        Map<String, String> columnNames = param.getColumnKeyAndColumnNameMap();
        List<String> errors = new ArrayList<>(4);
        // A must-input column is checked only when the template has it, and one error per column
        // covers every row of the group that leaves it empty.
        for (String column : param.getMustInputColumn()) {
            if (columnNames.containsKey(column) && rows.stream().anyMatch(row -> row.get(column) == null)) {
                errors.add(ResManager.loadKDString("“{0}”不能为空。", "CostCfgImportService_5", PROJECT, columnNames.get(column)));
            }
        }
        DynamicObject costCfg = new DynamicObject(EntityMetadataCache.getDataEntityType(param.getBillFormId()));
        // Setting type and adaption come from the import parameters, not from the rows; a null id
        // is queried as 0.
        costCfg.set("sourcetype", new SWCDataServiceHelper("lcs_costbizobj").queryOne("id", idFilter(param.getCostCfgTypeId())));
        costCfg.set("costadapter", new SWCDataServiceHelper("lcs_costadaption").queryOne("id", idFilter(param.getCostAdaptionId())));
        QFilter existFilter = new QFilter("sourcetype.id", "=", param.getCostCfgTypeId()).and(new QFilter("costadapter.id", "=", param.getCostAdaptionId()));
        for (Map.Entry<String, Map<String, String>> query : param.getColumnKeyAndQueryMap().entrySet()) {
            // Only the group's first row is read for each lookup column.
            Object value = rows.get(0).get(query.getKey());
            Map<String, String> queryInfo = query.getValue();
            DynamicObject record = value == null ? null : new SWCDataServiceHelper(queryInfo.get("entity")).queryOne("id",
                    new QFilter[] {new QFilter(queryInfo.get("field"), "=", value)});
            // An empty lookup column is not an error here; only a value that finds no record is,
            // while empty required columns are caught by the must-input check above.
            if (value != null && record == null) {
                errors.add(notExist(columnNames.get(query.getKey()), value));
            }
            costCfg.set(queryInfo.get("prop"), record);
            // A missing reference is matched as id 0, so the existence check below looks for a
            // setting with the same type, adaption and referenced records.
            existFilter.and(new QFilter(queryInfo.get("prop") + ".id", "=", record == null ? 0L : record.getLong("id")));
        }
        // The existence query runs only when no error was found yet, so a group with a failed
        // lookup reports just that fault.
        if (errors.isEmpty() && new SWCDataServiceHelper(param.getBillFormId()).queryOne("id", new QFilter[] {existFilter}) != null) {
            errors.add(ResManager.loadKDString("该成本设置已存在。", "CostCfgImportService_6", PROJECT));
        }
        List<DynamicObject> segStores = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            // Every row is still turned into an entry even after an error, so all faults of the
            // group are collected in one pass.
            addEntryRow(param, costCfg, row, segStores, errors);
        }
        if (errors.isEmpty()) {
            // Segment stores are saved before updateCostCfgDimValue receives the setting whose
            // entries refer to them.
            new SWCDataServiceHelper("pcs_costsegstore").save(segStores.toArray(new DynamicObject[0]));
            CostCfgUpdateHelper.updateCostCfgDimValue(param.getBillFormId(), param.getCostAdaptionId(), List.of(costCfg));
            conf.addSaveExcelRows(rows.size());
            return;
        }
        // The LinkedHashSet drops repeated messages and keeps first-seen order, so two rows
        // missing the same dimension report it once; messages are joined with no separator.
        String errorMessage = String.join("", new LinkedHashSet<>(errors));
        for (Map<String, Object> row : rows) {
            // Each row of the group is copied into the error list with the same combined message,
            // keeping its column values for the error file.
            Map<String, Object> errorRow = new HashMap<>(row);
            errorRow.put("errorMessage", errorMessage);
            conf.getErrorList().add(errorRow);
        }
    }

    /**
     * 一行为一个成本段：成本类型决定成本设置分录或成本类型分录，维度值存入成本段的segment列
     */
    private static void addEntryRow(CostCfgImportParamEntity param, DynamicObject costCfg, Map<String, Object> row,
            List<DynamicObject> segStores, List<String> errors) {
        Map<String, String> columnNames = param.getColumnKeyAndColumnNameMap();
        // Each row gets its own segment store for the adaption's cost structure, holding that
        // row's dimension values under the segment keys.
        DynamicObject segStore = CostCfgHelper.newSegStore(param.getCostStruId());
        for (Map.Entry<String, DynamicObject> dimension : param.getColumnKeyAndDimensionDyMap().entrySet()) {
            Object value = row.get(dimension.getKey());
            DynamicObject costDimension = dimension.getValue().getDynamicObject("costdimension");
            // An empty required dimension is an error; an empty optional one just leaves its
            // segment unset.
            if (value == null && dimension.getValue().getBoolean("isrequired")) {
                errors.add(ResManager.loadKDString("“{0}”不能为空。", "CostCfgImportService_5", PROJECT, costDimension.getString("name")));
            } else if (value != null) {
                String segmentValue = CostCfgHelper.getSegmentValue(costDimension, value.toString());
                // A value that does not resolve to a stored segment value is reported but still
                // set, as null.
                if (segmentValue == null) {
                    errors.add(notExist(costDimension.getString("name"), value));
                }
                segStore.set(dimension.getKey(), segmentValue);
            }
        }
        BigDecimal proportion = null;
        try {
            // An empty proportion stays null; text that is not a number adds an error and also
            // leaves it null.
            proportion = row.get("proportion") == null ? null : new BigDecimal(row.get("proportion").toString());
        } catch (NumberFormatException e) {
            errors.add(ResManager.loadKDString("“{0}”应为数字。", "CostCfgImportService_7", PROJECT, columnNames.get("proportion")));
        }
        // The cost type cell holds a display name mapped to its code through getCostTypeNameMap;
        // an unknown name gives null plus an error.
        String costType = row.get("costType") == null ? null : param.getCostTypeNameMap().get(row.get("costType").toString());
        if (row.get("costType") != null && costType == null) {
            errors.add(notExist(columnNames.get("costType"), row.get("costType")));
        }
        // Only PRIORITY goes to the cost-type entry; any other code, and an empty or unknown cost
        // type, lands in the cost setting entry.
        boolean priority = "PRIORITY".equals(costType);
        DynamicObject entryRow = costCfg.getDynamicObjectCollection(priority ? "costcfgtypeentryentity" : "costcfgentryentity").addNew();
        entryRow.set(priority ? "costtypesegstore" : "costsegstore", segStore);
        entryRow.set(priority ? "costcfgtypeproportion" : "calcostproportion", proportion);
        // The store is collected even when the row has errors, but it is saved only if the whole
        // group passes.
        segStores.add(segStore);
    }

    private static QFilter[] idFilter(Long id) {
        // A null id becomes 0 so the filter always carries a value.
        return new QFilter[] {new QFilter("id", "=", Objects.requireNonNullElse(id, 0L))};
    }

    private static String notExist(String columnName, Object value) {
        // Message naming the column and the value that was not found.
        return ResManager.loadKDString("“{0}”{1}不存在。", "CostCfgImportService_8", PROJECT, columnName, value);
    }
}
