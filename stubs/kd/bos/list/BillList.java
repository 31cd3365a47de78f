/*
 * Stand-in for the platform's bill list control: the row the user clicked.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private final ListSelectedRow currentSelectedRow;

    public BillList(IFormView view, ListSelectedRow currentSelectedRow) {
        super("billlistap", view);
        this.currentSelectedRow = currentSelectedRow;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }
}
