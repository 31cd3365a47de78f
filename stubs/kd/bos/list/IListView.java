/*
 * Stand-in for the platform's list view: a form that lists an entity's records.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** The primary key of the row the user last focused (clicked). */
    Object getFocusRowPkId();

    /** The focused row (its primary key null when none is focused). */
    ListSelectedRow getCurrentSelectedRowInfo();

    /** The rows the list shows now. */
    ListSelectedRowCollection getCurrentListAllRowCollection();
}
