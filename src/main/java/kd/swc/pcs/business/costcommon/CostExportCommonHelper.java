/*
 * Writes the sheets of the cost exports: a head row of column names, then a row per record whose
 * cells follow the columns' order; the names of the cost types; closing quietly.
 */
package kd.swc.pcs.business.costcommon;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 成本导出公共帮助类
 */
public class CostExportCommonHelper {

    private static final Log LOGGER = LogFactory.getLog(CostExportCommonHelper.class);

    /**
     * 第一行写列名（列标识 -> 列名，按顺序）
     */
    public static void write2ExportHead(Sheet sheet, Map<String, String> headers) {
        Row row = sheet.createRow(0);
        int index = 0;
        for (String name : headers.values()) {
            row.createCell(index++).setCellValue(name);
        }
    }

    /**
     * 从startRow行起每条数据写一行，单元格按列的顺序取数据中该列标识的值
     */
    public static void write2ExportContent(Sheet sheet, int startRow, List<Map<String, Object>> rows, Map<String, String> headers) {
        int rowIndex = startRow;
        for (Map<String, Object> values : rows) {
            Row row = sheet.createRow(rowIndex++);
            int index = 0;
            for (String key : headers.keySet()) {
                Object value = values.get(key);
                row.createCell(index++).setCellValue(value == null ? "" : value.toString());
            }
        }
    }

    /**
     * 成本类型名称 -> 成本设置（COST）或成本类型设置（PRIORITY）
     */
    public static Map<String, String> getCostTypeNameMap() {
        return Map.of(ResManager.loadKDString("成本设置", "CostExportCommonHelper_0", "swc-pcs-business"), "COST",
                ResManager.loadKDString("优先", "CostExportCommonHelper_1", "swc-pcs-business"), "PRIORITY",
                ResManager.loadKDString("兜底", "CostExportCommonHelper_2", "swc-pcs-business"), "PRIORITY");
    }

    /**
     * 关闭，忽略异常
     */
    public static void closeSafely(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            LOGGER.warn("CostExportCommonHelper closeSafely error", e);
        }
    }
}
