/*
 * The state of one running cost-setting import, shared by the thread that reads the file and the
 * one that imports its rows: the queue of rows, the header rows, the counts and the rows that
 * failed.
 */
package kd.swc.pcs.business.costcfg.dataimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 成本设置导入配置
 */
public class CostCfgImportConfig {

    /**
     * Rows of the file as column index to cell text, passed from reader to importer; the queue has
     * no set capacity.
     */
    private final LinkedBlockingQueue<Map<Integer, String>> dataQueues = new LinkedBlockingQueue<>();

    /**
     * 表头行：第一行为列下标 -> 列名
     */
    private final List<Map<Integer, String>> dataHead = new CopyOnWriteArrayList<>();

    /**
     * Rows that failed, one map for each failed row.
     */
    private final List<Map<String, Object>> errorList = new ArrayList<>();

    private CostCfgImportParamEntity costCfgImportParamEntity;

    /**
     * volatile so that the end flag set by the reading thread is seen by the importing thread.
     */
    private volatile boolean resolveEnd;

    /**
     * Total rows of the file, set once rather than added to.
     */
    private int totalRows;

    private int dealRows;

    private int saveExcelRows;

    public CostCfgImportParamEntity getCostCfgImportParamEntity() {
        return costCfgImportParamEntity;
    }

    public void setCostCfgImportParamEntity(CostCfgImportParamEntity costCfgImportParamEntity) {
        this.costCfgImportParamEntity = costCfgImportParamEntity;
    }

    public LinkedBlockingQueue<Map<Integer, String>> getDataQueues() {
        return dataQueues;
    }

    public List<Map<Integer, String>> getDataHead() {
        return dataHead;
    }

    public List<Map<String, Object>> getErrorList() {
        return errorList;
    }

    public boolean isResolveEnd() {
        return resolveEnd;
    }

    public void setResolveEnd(boolean resolveEnd) {
        this.resolveEnd = resolveEnd;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(int totalRows) {
        this.totalRows = totalRows;
    }

    public int getDealRows() {
        return dealRows;
    }

    /**
     * Adds to the running count instead of replacing it: adding 100 twice gives 200.
     */
    public void addDealRows(int rows) {
        dealRows += rows;
    }

    public int getSaveExcelRows() {
        return saveExcelRows;
    }

    /**
     * Like addDealRows, this accumulates across calls.
     */
    public void addSaveExcelRows(int rows) {
        saveExcelRows += rows;
    }
}
