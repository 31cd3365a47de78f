/*
 * Stand-in for the salary shared module's calculation-step helper. A form opened from within the
 * calculation steps would open in their drawer; the stand-in has no such drawer, so the form opens
 * as its parameter says.
 */
package kd.swc.hsbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class CalStepHelper {

    public static void setPageDrawer(IFormView view, FormShowParameter parameter) {
        // No drawer here.
    }
}
