/*
 * Exports a cost-setting list to Excel: the selected records, or all the list shows, one sheet
 * per cost adaption with the export columns of its cost structure and a row per cost segment of
 * each record. The progress dialog opens first; the progress and then the file's url go into the
 * list's page cache, where the dialog reads them and sends the download.
 */
package kd.swc.pcs.business.costcfg.service;

import java.util.ArrayList;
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
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.pcs.business.costcfg.CostCfgExportHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;

/**
 * 成本设置导出服务
 */
public class CostCfgExportService {

    /**
     * 导出列表选中的（未选中时为列表全部的）成本设置
     */
    public void doExport(IFormView view) {
        // The cast assumes the export runs from a list view; its bill form id decides which
        // cost-setting entity is queried and which columns each sheet gets.
        IListView listView = (IListView) view;
        String billFormId = listView.getBillFormId();
        List<Object> pks = CostExportCommonHelper.getExportPks(listView);
        // With nothing to export the method stops before the progress dialog opens, so no empty
        // workbook is produced.
        if (pks.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("没有可导出的数据。", "CostCfgExportService_0", "swc-pcs-business"));
            return;
        }
        SWCPageCache pageCache = CostExportCommonHelper.openProgress(view, ResManager.loadKDString("导出成本设置", "CostCfgExportService_2", "swc-pcs-business"));
        // All properties of the bill form are loaded, because the rows read the org, source,
        // creator object and both entry collections with their segment stores.
        DynamicObject[] costCfgs = new SWCDataServiceHelper(billFormId).query(SWCEntityServiceHelper.getSelectProperties(billFormId),
                new QFilter[] {new QFilter("id", "in", pks)});
        // The LinkedHashMap keeps adapters in the order their first record comes back from the
        // query, so the sheets follow that order.
        Map<Long, List<DynamicObject>> adapterCostCfgMap = new LinkedHashMap<>(16);
        for (DynamicObject costCfg : costCfgs) {
            adapterCostCfgMap.computeIfAbsent(costCfg.getLong("costadapter.id"), id -> new ArrayList<>()).add(costCfg);
        }
        CostExportCommonHelper.exportWorkbook(pageCache, ResManager.loadKDString("成本设置", "CostCfgExportService_1", "swc-pcs-business"), workbook -> {
            int finishCount = 0;
            for (Map.Entry<Long, List<DynamicObject>> entry : adapterCostCfgMap.entrySet()) {
                Map<String, String> headers = CostCfgExportHelper.getExportColumnMap(billFormId, entry.getKey());
                // Every record in a group shares the adapter, so the first record's adapter number
                // names the sheet; the headers from that adapter's structure drive both the sheet
                // columns and which segment keys each row fills.
                CostExportCommonHelper.writeSheet(workbook, entry.getValue().get(0).getString("costadapter.number"), headers,
                        this.getRows(billFormId, entry.getValue(), headers));
                finishCount += entry.getValue().size();
                // Progress counts records, not sheets, with integer division: 3 of 7 records
                // written gives 300 / 7 = 42, and the last group brings it to 100 because the
                // group sizes add up to costCfgs.length.
                pageCache.put("progress", finishCount * 100 / costCfgs.length);
            }
        });
    }

    /**
     * 每条成本设置的每个成本段（成本设置分录和成本类型分录）一行，没有成本段时一行
     */
    private List<Map<String, Object>> getRows(String billFormId, List<DynamicObject> costCfgs, Map<String, String> headers) {
        List<Map<String, Object>> rows = new ArrayList<>(costCfgs.size());
        // Cost-type entry rows are labelled 优先 for the salary-item setting and 兜底 for the other
        // setting types, while cost entry rows are always labelled 成本设置.
        String typeName = "pcs_costitemcfg".equals(billFormId)
                ? ResManager.loadKDString("优先", "CostCfgExportService_3", "swc-pcs-business")
                : ResManager.loadKDString("兜底", "CostCfgExportService_4", "swc-pcs-business");
        for (DynamicObject costCfg : costCfgs) {
            Map<String, Object> base = new HashMap<>(16);
            base.put("orgNumber", costCfg.getString("createorg.number"));
            // The employee setting identifies its source by employee number, the other types by
            // the source's number.
            base.put("costCfgNumber", costCfg.getString("pcs_costempcfg".equals(billFormId) ? "source.empnumber" : "source.number"));
            base.put("salaryFileNumber", costCfg.getString("creatorobj.number"));
            // The row count before this record lets the check below tell whether the record
            // produced any segment row.
            int count = rows.size();
            for (DynamicObject row : costCfg.getDynamicObjectCollection("costcfgentryentity")) {
                rows.add(this.getSegmentRow(base, ResManager.loadKDString("成本设置", "CostCfgExportService_1", "swc-pcs-business"),
                        row.getDynamicObject("costsegstore"), row.get("calcostproportion"), headers));
            }
            for (DynamicObject row : costCfg.getDynamicObjectCollection("costcfgtypeentryentity")) {
                rows.add(this.getSegmentRow(base, typeName, row.getDynamicObject("costtypesegstore"), row.get("costcfgtypeproportion"), headers));
            }
            // A record with no rows in either entry still gets one line with only the org, setting
            // and salary file columns, leaving cost type, proportion and segments blank.
            if (rows.size() == count) {
                rows.add(base);
            }
        }
        return rows;
    }

    private Map<String, Object> getSegmentRow(Map<String, Object> base, String costType, DynamicObject segStore, Object proportion,
            Map<String, String> headers) {
        // Copying the base keeps each segment row independent, since the same base map serves all
        // rows of one record.
        Map<String, Object> row = new HashMap<>(base);
        row.put("costType", costType);
        row.put("proportion", proportion);
        for (String key : headers.keySet()) {
            // Only header keys starting with segment are filled here; an entry row without a
            // segment store leaves all its segment cells empty.
            if (key.startsWith("segment") && segStore != null) {
                row.put(key, CostSetUpHelper.getNameVal(segStore.getString(key)));
            }
        }
        return row;
    }
}
