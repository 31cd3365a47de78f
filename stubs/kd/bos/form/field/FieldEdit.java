/*
 * Stand-in for the platform's field editor: the control of a data field.
 */
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {

    public FieldEdit() {
    }

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) getView()).mustInput.put(getKey(), mustInput);
    }
}
