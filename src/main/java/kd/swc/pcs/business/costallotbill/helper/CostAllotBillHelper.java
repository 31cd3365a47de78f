/*
 * Reads for the cost allotment bills: the bills of details, the finance system bills are sent to,
 * and the detail list of bills.
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * 成本分配单帮助类
 */
public class CostAllotBillHelper {

    /**
     * 已生成分配单的明细（allotbill、org）
     */
    public static DynamicObject[] getCostAllotBillByAllotDetaiIdList(List<Long> allotDetailIds) {
        // Returns only details already tied to a bill, because the second filter drops rows whose
        // allotbill id is 0; ids that are not found are simply absent from the array.
        return new SWCDataServiceHelper("pcs_allotdetail").query("allotbill,org",
                new QFilter[] {new QFilter("id", "in", allotDetailIds), new QFilter("allotbill.id", "!=", 0L)});
    }

    /**
     * 分配单推送的目标系统编码（系统参数SWC_PCS_COSTBILLTARGETSYSTEM）
     */
    public static String getTargetSystem() {
        // Returns the parameter's value as CostCommonHelper gives it, with no default applied
        // here.
        return CostCommonHelper.getCustomParameter("SWC_PCS_COSTBILLTARGETSYSTEM");
    }

    /**
     * 在新页签打开这些分配单的成本分摊明细；没有分配单时提示
     */
    public static void showAllotDetailList(List<String> billNos, IFormView view) {
        // An empty list shows a tip and opens nothing.
        if (billNos.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要查看的分配单。", "CostAllotBillHelper_0", "swc-pcs-business"));
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("pcs_allotdetail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill numbers and a status marker reach the detail list only as custom parameters on
        // its show parameter.
        parameter.setCustomParam("allotBillNo", billNos);
        parameter.setCustomParam("allotbillStatus", "allotbill");
        // CalStepHelper adjusts the parameter against the calling view before the form is shown.
        CalStepHelper.setPageDrawer(view, parameter);
        view.showForm(parameter);
    }
}
