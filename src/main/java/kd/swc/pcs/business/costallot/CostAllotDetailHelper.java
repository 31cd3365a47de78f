/*
 * Reads for the cost allotment details and the forms that show them: the generate-details dialog,
 * the salary files a task may generate details for, a detail's set-up values and bill, whether a
 * detail was adjusted, and amounts shown with their currency's precision.
 */
package kd.swc.pcs.business.costallot;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallot.helper.AllotDetailHelper;
import kd.swc.pcs.business.costcfg.CostCfgHelper;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本分摊明细帮助类
 */
public class CostAllotDetailHelper {

    /**
     * 人力成本结构中必录的维度id（文本）
     */
    public static List<String> queryIsRequiredDimensionIdList(Long costStruId) {
        // Walks the structure's dimension rows in their stored order and keeps only those flagged
        // isrequired, so the result keeps the structure's order. The ids are read as text. A
        // structure with no required dimension gives an empty list.
        List<String> dimensionIds = new ArrayList<>(10);
        for (DynamicObject dimension : CostCommonHelper.getCostStruDimById(costStruId)) {
            if (dimension.getBoolean("isrequired")) {
                dimensionIds.add(dimension.getString("costdimension.id"));
            }
        }
        return dimensionIds;
    }

    /**
     * 打开生成分摊明细弹窗，带上父页面的核算任务
     */
    public static void openCostTaskGenerateScheme(IFormView parentView, String callbackPluginClassName) {
        // The dialog opens on the form pcs_costallottaskscheme, and the plugin class named by the
        // caller receives the callback when it closes.
        CostCommonHelper.openGenerateScheme(parentView, callbackPluginClassName, "pcs_costallottaskscheme");
    }

    /**
     * 核算任务下可生成成本分摊明细的薪资档案id
     */
    public static List<Long> getFileIdsByTask(long calTaskId) {
        // Uses the same record query as generation with strategy "1" and no file limit, so only
        // audited records whose allotment is not generated count. distinct merges several records
        // of one file; for example, records of files 7, 7 and 9 give [7, 9].
        return AllotDetailHelper.queryCalPersonIdsByCalTaskId(List.of(calTaskId), null, "1").stream()
                .map(calPerson -> calPerson.getLong("salaryfile.id")).distinct().collect(Collectors.toList());
    }

    public static FormShowParameter getDimensionFormShowParameter(JSONObject paramData) {
        return CostCfgHelper.getDimensionFormShowParameter(paramData);
    }

    public static String getIdVal(String segmentValue) {
        return CostSetUpHelper.getIdVal(segmentValue);
    }

    /**
     * 有以该明细为调整来源（parentid）的明细
     */
    public static boolean isExistsAdjustment(Long allotDetailId) {
        // Only whether a match exists matters: one or several details with this parentid both give
        // true.
        return new SWCDataServiceHelper("pcs_allotdetail").queryOne("id", new QFilter[] {new QFilter("parentid", "=", allotDetailId)}) != null;
    }

    /**
     * 明细的分配单id，明细不存在或未生成分配单时为null
     */
    public static Long queryAllotBillIdByAllotDetailId(Long allotDetailId) {
        // The result is null in two cases: when no detail has this id, and when its allotbill id
        // reads 0. Generation and bill building treat 0 as not billed, so callers only need to
        // test for null.
        DynamicObject detail = queryCostAllotByPkId("allotbill", allotDetailId);
        return detail == null || detail.getLong("allotbill.id") == 0L ? null : detail.getLong("allotbill.id");
    }

    /**
     * 成本分摊明细（含人力成本结构），不存在时为null
     */
    public static DynamicObject queryCostAllotByPkId(String selectProperties, Long allotDetailId) {
        // Callers pass the fields they will read, for example allotbill above, so a new caller
        // must list every field it reads from the result.
        return new SWCDataServiceHelper("pcs_allotdetail").queryOne(selectProperties, new QFilter[] {new QFilter("id", "=", allotDetailId)});
    }

    public static DynamicObject queryCostAllotByPkId(Long allotDetailId) {
        // Loads only adjuststatus, for callers that check a detail's adjustment state.
        return queryCostAllotByPkId("adjuststatus", allotDetailId);
    }

    public static DynamicObject querySetUpConstObjById(long costSetupConstId) {
        return CostSetUpHelper.querySetUpConstObjById(costSetupConstId);
    }

    /**
     * 列表打包金额列时按精度显示金额
     */
    public static void setGridScaleField(PackageDataEvent event, String amountFieldKey, String currencyFieldKey, int precision) {
        // Acts only when the event comes from a list column whose field key is amountFieldKey and
        // the cell has a formatted value. Other columns and empty cells pass unchanged.
        if (event.getSource() instanceof IListColumn && amountFieldKey.equals(((IListColumn) event.getSource()).getListFieldKey())
                && event.getFormatValue() != null) {
            // The value goes through toString, so a numeric or numeric-text value parses, and text
            // that is not a number throws NumberFormatException. Rounding is HALF_UP: with
            // precision 2, 12.345 shows as 12.35 and 5 shows as 5.00.
            event.setFormatValue(new BigDecimal(event.getFormatValue().toString()).setScale(precision, RoundingMode.HALF_UP));
        }
    }
}
