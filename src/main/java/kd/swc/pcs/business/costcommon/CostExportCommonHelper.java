/*
 * Shared by the cost exports: the records to export (the list's selected ones, else all it shows),
 * the progress dialog, the sheets (a head row of column names, then a row per record whose cells
 * follow the columns' order), the workbook's upload and its url and progress for the dialog, the names of the cost types, and closing
 * quietly.
 */
package kd.swc.pcs.business.costcommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.common.constants.CostExportConstants;

/**
 * 成本导出公共帮助类
 */
public class CostExportCommonHelper {

    /**
     * Used by closeSafely to log close failures.
     */
    private static final Log LOGGER = LogFactory.getLog(CostExportCommonHelper.class);

    /**
     * 列表选中记录的主键，未选中时为列表全部记录的，按列表顺序
     */
    public static List<Object> getExportPks(IListView listView) {
        // With no selection the export takes every row the list currently holds; otherwise only
        // the selected rows.
        ListSelectedRowCollection selectedRows = listView.getSelectedRows().isEmpty() ? listView.getCurrentListAllRowCollection() : listView.getSelectedRows();
        // The set drops repeated primary keys, e.g. several selected rows of one bill, while
        // keeping the first-seen order that callers use to sort the queried records.
        LinkedHashSet<Object> pks = new LinkedHashSet<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            pks.add(selectedRow.getPrimaryKeyValue());
        }
        return new ArrayList<>(pks);
    }

    /**
     * 第一行写列名（列标识 -> 列名，按顺序）
     */
    public static void write2ExportHead(Sheet sheet, Map<String, String> headers) {
        // Row 0 is the head row; writeSheet starts the contents at row 1.
        Row row = sheet.createRow(0);
        int index = 0;
        // Cells follow the map's iteration order, so a LinkedHashMap gives insertion order;
        // write2ExportContent walks the same map, keeping heads and values aligned.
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
            // Each column key is looked up in the row's map, so values a row has under other keys
            // are not written.
            for (String key : headers.keySet()) {
                Object value = values.get(key);
                // A missing or null value gives an empty cell; any other value is written as its
                // toString text, so numbers also become text cells.
                row.createCell(index++).setCellValue(value == null ? "" : value.toString());
            }
        }
    }

    /**
     * 成本类型名称 -> 成本设置（COST）或成本类型设置（PRIORITY）
     */
    public static Map<String, String> getCostTypeNameMap() {
        // Two localized names both map to PRIORITY; the keys are the loaded texts, so Map.of
        // throws IllegalArgumentException if two of them ever load as the same text.
        return Map.of(ResManager.loadKDString("成本设置", "CostExportCommonHelper_0", "swc-pcs-business"), "COST",
                ResManager.loadKDString("优先", "CostExportCommonHelper_1", "swc-pcs-business"), "PRIORITY",
                ResManager.loadKDString("兜底", "CostExportCommonHelper_2", "swc-pcs-business"), "PRIORITY");
    }

    /**
     * 关闭，忽略异常
     */
    public static void closeSafely(Closeable closeable) {
        // Null is ignored and only IOException is caught and logged as a warning, so other runtime
        // exceptions still propagate.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            LOGGER.warn("CostExportCommonHelper closeSafely error", e);
        }
    }

    /**
     * 打开导出进度条，进度和文件地址由导出写入本页面缓存（progress、url）：进度从0开始；返回本页面缓存
     */
    public static SWCPageCache openProgress(IFormView view, String title) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pcs_costcommonprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("operatekey", "donothing_export");
        view.showForm(parameter);
        // The cache belongs to the given view, not the dialog; the export writes progress and url
        // there for the dialog to read.
        SWCPageCache pageCache = new SWCPageCache(view);
        // Progress starts at zero before any sheet is written.
        pageCache.put("progress", CostExportConstants.DOUBLE_ZERO);
        return pageCache;
    }

    /**
     * 导出工作簿：写入各页后上传（文件名加.xlsx），文件地址和进度100放入页面缓存
     */
    public static void exportWorkbook(SWCPageCache pageCache, String fileName, Consumer<Workbook> sheetsWriter) {
        // try-with-resources closes the workbook after the upload or on failure.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            sheetsWriter.accept(workbook);
            // The url is put before progress 100, so once the dialog sees 100 the url is already
            // in the cache.
            pageCache.put("url", upload(workbook, fileName + ".xlsx"));
            pageCache.put("progress", CostExportConstants.DOUBLE_HUNDRED);
        } catch (IOException e) {
            // The IOException is rethrown unchecked; progress then stays at its last value.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 新的一页：第一行列名，其后每条数据一行
     */
    public static void writeSheet(Workbook workbook, String sheetName, Map<String, String> headers, List<Map<String, Object>> rows) {
        // POI's createSheet throws IllegalArgumentException if the workbook already has a sheet of
        // this name.
        Sheet sheet = workbook.createSheet(sheetName);
        write2ExportHead(sheet, headers);
        write2ExportContent(sheet, 1, rows, headers);
    }

    /**
     * 工作簿上传到文件服务，返回下载地址
     */
    public static String upload(Workbook workbook, String fileName) {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The whole workbook is written into memory first and uploaded from those bytes.
            workbook.write(out);
            return FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem(fileName, "/pcs/export/" + UUID.randomUUID() + "/" + fileName, new ByteArrayInputStream(out.toByteArray())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
