/*
 * Exports a cost set-up result list to Excel: the selected results, or all the list shows (in the
 * list's order), a row
 * per entry row with the task, salary file, salary item and cost item, the value of each dimension
 * of the adaption's structure, and the percentage. The progress dialog opens first; the progress
 * and then the file's url go into the list's page cache, where the dialog reads them and sends the
 * download.
 */
package kd.swc.pcs.business.costcustomize.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;

/**
 * 成本分摊结构导出服务
 */
public class CostSetUpExportService {

    private static final String PROJECT = "swc-pcs-business";

    /**
     * 导出列表选中的（未选中时为列表全部的）成本分摊结构
     */
    public void doExport(IFormView view) {
        List<Object> pks = CostExportCommonHelper.getExportPks((IListView) view);
        SWCPageCache pageCache = CostExportCommonHelper.openProgress(view, ResManager.loadKDString("导出成本分摊结构", "CostSetUpExportService_0", PROJECT));
        DynamicObject[] costSetUps = new SWCDataServiceHelper("pcs_costsetuprst").query("", new QFilter[] {new QFilter("id", "in", pks)});
        Arrays.sort(costSetUps, Comparator.comparingInt(costSetUp -> pks.indexOf(costSetUp.getPkValue())));
        Map<String, String> headers = new LinkedHashMap<>(16);
        headers.put("caltask", ResManager.loadKDString("核算任务", "CostSetUpExportService_1", PROJECT));
        headers.put("salaryfile", ResManager.loadKDString("薪资档案", "CostSetUpExportService_2", PROJECT));
        headers.put("salaryitem", ResManager.loadKDString("薪酬项目", "CostSetUpExportService_3", PROJECT));
        headers.put("costitem", ResManager.loadKDString("成本项目", "CostSetUpExportService_4", PROJECT));
        List<DynamicObject> dimensions = costSetUps.length == 0 ? new ArrayList<>()
                : CostCommonHelper.getCostStruDimById(costSetUps[0].getLong("costadapter.coststru.id"));
        dimensions.forEach(dimension -> headers.put("segment" + dimension.getString("storageset.number"), dimension.getString("costdimension.name")));
        headers.put("percentage", ResManager.loadKDString("比例(%)", "CostSetUpExportService_5", PROJECT));
        List<Map<String, Object>> rows = new ArrayList<>(costSetUps.length);
        for (DynamicObject costSetUp : costSetUps) {
            for (DynamicObject entry : costSetUp.getDynamicObjectCollection("entryentity")) {
                Map<String, Object> row = new HashMap<>(16);
                for (String key : List.of("caltask", "salaryfile", "salaryitem", "costitem")) {
                    row.put(key, costSetUp.getString(key + ".name"));
                }
                for (DynamicObject dimension : dimensions) {
                    String key = "segment" + dimension.getString("storageset.number");
                    row.put(key, CostSetUpHelper.getDisplayVal(dimension.getDynamicObject("costdimension"), entry.getString("aotucostsetupconst." + key)));
                }
                row.put("percentage", entry.get("percentage"));
                rows.add(row);
            }
        }
        String fileName = ResManager.loadKDString("成本分摊结构", "CostSetUpExportService_6", PROJECT);
        CostExportCommonHelper.exportWorkbook(pageCache, fileName, workbook -> CostExportCommonHelper.writeSheet(workbook, fileName, headers, rows));
    }
}
