/*
 * Stand-in for the salary shared module's base data history helper. A versioned record that is not
 * the current version (iscurrentversion false) is a history version; the history list is opened
 * with the custom parameter hisPage = versionListPage.
 */
package kd.swc.hsbp.business.historynew;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataHisHelper {

    /** Whether the form shows a history version of a record. */
    public static boolean isHisPage(IFormView view) {
        return Boolean.FALSE.equals(view.getModel().getDataEntity().get("iscurrentversion"));
    }

    /** Whether the form shows the current version (or a new record), not a history one. */
    public static boolean isCurrPage(IFormView view) {
        return !isHisPage(view);
    }

    /** Whether the list is the history version list of its entity. */
    public static boolean isHisList(IFormView view) {
        return "versionListPage".equals(view.getFormShowParameter().getCustomParam("hisPage"));
    }

    /** Narrows the filter, in place, to current versions. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", true).or(new QFilter("iscurrentversion", "is null", null)));
    }
}
