/*
 * Writes the sheets of the cost exports: a head row of column names, then a row per record whose
 * cells follow the columns' order.
 */
package kd.swc.pcs.business.costcommon;

import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 成本导出公共帮助类
 */
public class CostExportCommonHelper {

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
}
