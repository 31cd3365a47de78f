/*
 * Stand-in for the platform's base data field editor: it holds the listeners that the host runner
 * calls before the field's F7 lookup opens.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Raises beforeF7Select on each listener, in the order they were added. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeF7SelectListeners.forEach(listener -> listener.beforeF7Select(event));
    }
}
