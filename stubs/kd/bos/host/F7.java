/*
 * Host stand-in (no platform counterpart): an F7 lookup the user opened on a base data field, with
 * the rows it offers after the plug-ins' filters; the user picks one of them.
 */
package kd.bos.host;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public final class F7 {
    private final FormView view;
    private final String key;
    private final BeforeF7SelectEvent event;
    private final List<DynamicObject> rows;

    F7(FormView view, String key, BeforeF7SelectEvent event, List<DynamicObject> rows) {
        this.view = view;
        this.key = key;
        this.event = event;
        this.rows = rows;
    }

    public FormView getView() {
        return view;
    }

    public String getKey() {
        return key;
    }

    public BeforeF7SelectEvent getEvent() {
        return event;
    }

    /** Whether a plug-in cancelled the lookup. */
    public boolean isCancelled() {
        return event.isCancel();
    }

    /** The records the lookup offers. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The user picks the offered record with this primary key. */
    public void select(Object pk) {
        if (rows.stream().noneMatch(row -> QFilter.compare(row.getPkValue(), pk) == 0)) {
            throw new IllegalArgumentException("The lookup does not offer " + pk);
        }
        HostRunner.pick(this, pk);
    }
}
