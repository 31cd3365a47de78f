/*
 * Stand-in for the salary shared module's tab caption helper.
 */
package kd.swc.hsbp.business.tab;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class UpdateTabNameHelper {

    /** Appends " - suffix" to the form's caption; an empty suffix leaves it. */
    public static void updateTabNameBySuffixValue(IFormView view, String suffix) {
        FormShowParameter parameter = view.getFormShowParameter();
        if (suffix != null && !suffix.isEmpty()) {
            parameter.setCaption(parameter.getCaption() + " - " + suffix);
        }
    }
}
