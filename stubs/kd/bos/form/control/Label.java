/*
 * Stand-in for the platform's label control: its text is recorded on the host's view.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class Label extends Control {

    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        ((FormView) getView()).texts.put(getKey(), text);
    }
}
