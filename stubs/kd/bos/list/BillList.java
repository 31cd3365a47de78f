/*
 * Stand-in for the platform's bill list control of a list view: the focused row, the selected
 * rows, and a refresh of the rows.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final ListView listView;

    public BillList(ListView listView) {
        super("billlistap", listView);
        this.listView = listView;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView.getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return listView.getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView.getSelectedRows();
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        listView.getSelectedPks().clear();
        rows.forEach(row -> listView.getSelectedPks().add(row.getPrimaryKeyValue()));
    }

    public void refresh() {
        listView.invokeOperation("refresh");
    }
}
