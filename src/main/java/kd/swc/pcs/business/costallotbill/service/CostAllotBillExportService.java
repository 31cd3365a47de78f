/*
 * Exports a cost allotment bill list to Excel: the selected bills, or all the list shows (in the
 * list's order), one sheet with a row per bill and one with a row per cost item of each bill's
 * details. The progress dialog opens first; the progress and then the file's url go into the
 * list's page cache, where the dialog reads them and sends the download.
 */
package kd.swc.pcs.business.costallotbill.service;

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
import kd.swc.pcs.business.costcommon.CostExportCommonHelper;

/**
 * 成本分配单导出服务
 */
public class CostAllotBillExportService {

    /**
     * Resource project for every localized string in the export.
     */
    private static final String PROJECT = "swc-pcs-business";

    /**
     * 导出列表选中的（未选中时为列表全部的）分配单及其明细
     */
    public void doExport(IFormView view) {
        // The selected pks in list order, or all rows when none are selected.
        List<Object> pks = CostExportCommonHelper.getExportPks((IListView) view);
        String fileName = ResManager.loadKDString("成本分配单", "CostAllotBillExportService_0", PROJECT);
        // The progress dialog opens before the queries, so it is already showing while the bills
        // and details load; its page cache later receives the progress and the url.
        SWCPageCache pageCache = CostExportCommonHelper.openProgress(view, ResManager.loadKDString("导出成本分配单", "CostAllotBillExportService_1", PROJECT));
        // An empty field list loads whole bills; the query result is not in pks order.
        DynamicObject[] bills = new SWCDataServiceHelper("pcs_allotbill").query("", new QFilter[] {new QFilter("id", "in", pks)});
        // Restores the list's order by each bill's position in pks; for example, pks [7, 3] puts
        // bill 3 after bill 7.
        Arrays.sort(bills, Comparator.comparingInt(bill -> pks.indexOf(bill.getPkValue())));
        // Each header key is the field path read from every bill and each value is the column
        // title; insertion order is the column order.
        Map<String, String> billHeaders = new LinkedHashMap<>(8);
        billHeaders.put("billno", ResManager.loadKDString("单据编号", "CostAllotBillExportService_2", PROJECT));
        billHeaders.put("org.name", ResManager.loadKDString("组织", "CostAllotBillExportService_3", PROJECT));
        billHeaders.put("costadapter.name", ResManager.loadKDString("人力成本维度方案", "CostAllotBillExportService_4", PROJECT));
        billHeaders.put("amountsum", ResManager.loadKDString("金额合计", "CostAllotBillExportService_5", PROJECT));
        billHeaders.put("billstatus", ResManager.loadKDString("单据状态", "CostAllotBillExportService_6", PROJECT));
        Map<String, String> detailHeaders = new LinkedHashMap<>(8);
        // The detail sheet's first column reuses the bill-number title, so both sheets label it
        // the same way.
        detailHeaders.put("allotbillno", billHeaders.get("billno"));
        detailHeaders.put("salaryfile.number", ResManager.loadKDString("薪资档案", "CostAllotBillExportService_7", PROJECT));
        detailHeaders.put("costitem.name", ResManager.loadKDString("成本项目", "CostAllotBillExportService_8", PROJECT));
        detailHeaders.put("calamount", ResManager.loadKDString("金额", "CostAllotBillExportService_9", PROJECT));
        List<Map<String, Object>> billRows = new ArrayList<>(bills.length);
        // Detail rows are gathered across all bills, ordered first by bill, then by detail, then
        // by entry.
        List<Map<String, Object>> detailRows = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            billRows.add(valuesOf(bill, billHeaders.keySet().toArray(new String[0])));
            // Runs one query per bill for its details, so the number of queries grows with the
            // bill count.
            for (DynamicObject detail : new SWCDataServiceHelper("pcs_allotdetail").query("", new QFilter[] {new QFilter("allotbill.id", "=", bill.getPkValue())})) {
                for (DynamicObject entry : detail.getDynamicObjectCollection("pcs_allotdetailentry")) {
                    // Each cost item entry gives one row, with the bill number and salary file
                    // taken from the detail and the item name and amount from the entry; a detail
                    // with no entries adds no row.
                    Map<String, Object> row = valuesOf(detail, "allotbillno", "salaryfile.number");
                    row.putAll(valuesOf(entry, "costitem.name", "calamount"));
                    detailRows.add(row);
                }
            }
        }
        String detailSheetName = ResManager.loadKDString("成本分摊明细", "CostAllotBillExportService_10", PROJECT);
        // Both sheets go into one workbook: first the bill sheet, named like the file, then the
        // detail sheet.
        CostExportCommonHelper.exportWorkbook(pageCache, fileName, workbook -> {
            CostExportCommonHelper.writeSheet(workbook, fileName, billHeaders, billRows);
            CostExportCommonHelper.writeSheet(workbook, detailSheetName, detailHeaders, detailRows);
        });
    }

    /**
     * Reads each path as a string into a map keyed by that path, the same keys the header maps
     * use.
     */
    private static Map<String, Object> valuesOf(DynamicObject record, String... paths) {
        Map<String, Object> values = new HashMap<>(8);
        for (String path : paths) {
            values.put(path, record.getString(path));
        }
        return values;
    }
}
