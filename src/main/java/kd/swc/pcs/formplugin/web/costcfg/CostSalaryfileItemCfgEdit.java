/*
 * When a record is newly created on the current page, this fills in the salary-file-item cost
 * setting defaults through CostCfgHelper. It then sets creatorobj to the salaryfile id that the
 * opener passed as a custom show parameter.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

public final class CostSalaryfileItemCfgEdit extends SWCDataBaseEdit {

    @Override
    public void afterCreateNewData(EventObject e) {
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_SALARYFILEITEM);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The cast assumes the opener supplied the salaryfile parameter as a Long.
            Long salaryFileId = (Long)formShowParameter.getCustomParam("salaryfile");
            this.getModel().setValue("creatorobj", salaryFileId);
        }
    }
}
