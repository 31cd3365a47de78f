/*
 * Reads the uploaded cost-setting file for the import: the first sheet's two header rows (column
 * names, then column keys) go to the header list, every other row that has a value goes to the
 * queue as column index -> cell text; the end is marked when the file is read (or cannot be).
 */
package kd.swc.pcs.business.costthread;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.pcs.business.costcfg.dataimport.CostCfgImportConfig;

/**
 * 成本设置导入文件解析线程
 */
public class CostCfgResolveThread implements Runnable {

    private static final Log LOGGER = LogFactory.getLog(CostCfgResolveThread.class);

    /**
     * 表头行数：列名行和列标识行
     */
    private static final int HEAD_ROWS = 2;

    private final RequestContext requestContext;

    private final CostCfgImportConfig conf;

    public CostCfgResolveThread(RequestContext requestContext, CostCfgImportConfig conf) {
        this.requestContext = requestContext;
        this.conf = conf;
    }

    @Override
    public void run() {
        RequestContext.copyAndSet(requestContext);
        String url = conf.getCostCfgImportParamEntity().getUrl();
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url); Workbook workbook = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter();
            for (Row row : workbook.getSheetAt(0)) {
                Map<Integer, String> values = new HashMap<>(16);
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell).trim();
                    if (!text.isEmpty()) {
                        values.put(cell.getColumnIndex(), text);
                    }
                }
                if (row.getRowNum() < HEAD_ROWS) {
                    conf.getDataHead().add(values);
                } else if (!values.isEmpty()) {
                    conf.getDataQueues().put(values);
                }
            }
        } catch (Exception e) {
            LOGGER.error("CostCfgResolveThread resolve error", e);
        } finally {
            conf.setResolveEnd(true);
        }
    }
}
