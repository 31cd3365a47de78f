/*
 * Constants of the cost-setting export, import and combination-value update: the progress values
 * written to the page cache, the batch size, the rows a streamed workbook keeps, and the pool that
 * reads import files.
 */
package kd.swc.pcs.common.constants;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 成本导出常量
 */
public class CostExportConstants {

    public static final Double DOUBLE_ZERO = 0.0D;

    public static final Double DOUBLE_HUNDRED = 100.0D;

    /**
     * 分批处理的每批条数
     */
    public static final int PAGE_SIZE = 500;

    /**
     * 导出工作簿内存中保留的行数
     */
    public static final int ROW_ACCESS_WINDOWS_SIZE = 100;

    /**
     * 成本设置导入文件解析线程池
     */
    public static final ThreadPool COST_CFG_IMPORT_RESOLVE_POOL = ThreadPools.newFixedThreadPool("COST_CFG_IMPORT_RESOLVE_POOL", 4);
}
