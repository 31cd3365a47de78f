/*
 * Runs the cost adjustment dialog (pcs_costadjustment) that the allotment detail list opens for one
 * detail (the allotDetailId parameter): the dialog opens on that detail, its salary file, dimension
 * values and cost item amounts.
 */
package kd.swc.pcs.formplugin.web.costallot;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.pcs.business.costallot.CostAllotDetailHelper;

/**
 * 成本调整插件
 */
public final class CostAdjustmentPlugin extends AbstractFormPlugin {

    @Override
    public void createNewData(BizDataEventArgs e) {
        Long allotDetailId = ObjectConverter.convert(this.getView().getFormShowParameter().getCustomParam("allotDetailId"), Long.class, true);
        e.setDataEntity(CostAllotDetailHelper.queryCostAllotByPkId("salaryfile,costsetupconstval,pcs_allotdetailentry", allotDetailId));
    }
}
