/*
 * Stand-in for the platform's entry column layout: a field layout that is a column of an entry
 * grid built at run time; it also gives its runtime control.
 */
package kd.bos.metadata.form.control;

import kd.bos.form.field.TextEdit;

public class EntryFieldAp extends FieldAp {

    /** The column's control, not yet bound to a view. */
    public TextEdit buildRuntimeControl() {
        TextEdit edit = new TextEdit();
        edit.setKey((String) createControl().get("id"));
        return edit;
    }
}
