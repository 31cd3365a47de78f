/*
 * Stand-in for the salary shared module's base data history helper. A versioned record that is not
 * the current version (iscurrentversion false) is a history version.
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;

public class BaseDataHisHelper {

    /** Whether the form shows a history version of a record. */
    public static boolean isHisPage(IFormView view) {
        return Boolean.FALSE.equals(view.getModel().getDataEntity().get("iscurrentversion"));
    }
}
