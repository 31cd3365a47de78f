/*
 * On a new record in the current page, fills the cost-setting defaults for the employee type. When
 * the form was opened with a sourceid custom parameter, it also looks up the matching relation id
 * and writes it into empposorgrel.
 */
package kd.swc.pcs.formplugin.web.costcfg;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 员工薪酬成本设置编辑插件类
 */
public final class CostEmpCfgEdit extends SWCDataBaseEdit {
    private static final Log LOGGER = LogFactory.getLog(CostEmpCfgEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On history pages none of this runs, so the loaded values are left untouched.
        if (BaseDataHisHelper.isCurrPage(this.getView())) {
            CostCfgHelper.setCostCfgInfo(this.getView(), SWCCostConstants.COST_TYPE_EMP);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object sourceIdObj = formShowParameter.getCustomParam("sourceid");
            LOGGER.info("CostEmpCfgEdit afterCreateNewData sourceIdObj : {}", sourceIdObj);
            if (sourceIdObj != null) {
                // String.valueOf followed by Long.valueOf accepts either a number or its text, so
                // 1024L and "1024" both give 1024; non-numeric text throws NumberFormatException.
                long empPosOrgRelId = CostCfgHelper.getEmpPosOrgRelId(Long.valueOf(String.valueOf(sourceIdObj)));
                LOGGER.info("CostEmpCfgEdit afterCreateNewData empPosOrgRelId : {}", empPosOrgRelId);
                this.getModel().setValue("empposorgrel", empPosOrgRelId);
            }

        }

    }

}
