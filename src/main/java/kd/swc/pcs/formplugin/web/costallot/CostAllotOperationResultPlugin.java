/*
 * Runs the "set-up changed" dialog (pcs_allotoperationresult) that the generate-details dialog opens
 * when a cost setting changed after the set-up results: it shows the names of the changed tasks (the
 * costcaltask parameter) and the user's choice (radiogroupfield: "1" regenerates the structures now);
 * OK returns the choice and closes.
 */
package kd.swc.pcs.formplugin.web.costallot;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 成本分摊结构变更提示插件
 */
public final class CostAllotOperationResultPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterBindData(EventObject e) {
        List<String> calTaskNames = this.getView().getFormShowParameter().getCustomParam("costcaltask");
        ((Label) this.getControl("costcaltask")).setText(String.join("、", calTaskNames));
    }

    @Override
    public void click(EventObject evt) {
        this.getView().returnDataToParent(Collections.singletonMap("radiogroupfield", this.getModel().getValue("radiogroupfield")));
        this.getView().close();
    }
}
