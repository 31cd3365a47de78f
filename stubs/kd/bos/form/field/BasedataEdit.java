/*
 * Stand-in for the platform's base data field editor: it holds the listeners that the host runner
 * calls before the field's F7 lookup opens, and a fixed filter the lookup always applies.
 */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private QFilter qFilter;

    public BasedataEdit() {
    }

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The field this editor edits: here always its own key. */
    public void setFieldKey(String fieldKey) {
        setKey(fieldKey);
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** Whether the lookup offers an "in use" switch; the stand-in's lookups have none. */
    public void setShowUsed(boolean showUsed) {
        // Nothing to show here.
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Raises beforeF7Select on each listener, in the order they were added. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        beforeF7SelectListeners.forEach(listener -> listener.beforeF7Select(event));
    }
}
