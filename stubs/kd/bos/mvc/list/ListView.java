/*
 * Stand-in for the platform's list view: a form that shows the rows of its bill entity, as the
 * host runner loaded them through the list's plug-ins and data provider.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.host.FormMeta;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selectedPks = new ArrayList<>();
    private ListDataProvider dataProvider = new ListDataProvider();
    private Object focusRowPkId;
    private Object focusEntryPkId;

    /** The operation column links of each row (by primary key), as the plug-ins packaged them. */
    public final Map<Object, List<OperationColItem>> operationItems = new HashMap<>();
    /** The columns the list shows, as the plug-ins left them. */
    public final List<IListColumn> columns = new ArrayList<>();
    /** The filter panel's columns by section (common, fast, scheme), as the plug-ins left them. */
    public final Map<String, List<FilterColumn>> filterColumns = new HashMap<>();
    /** Each row's column values as shown (by row index, then column key), as the plug-ins packaged them. */
    public final List<Map<String, Object>> cells = new ArrayList<>();

    public ListView(ListShowParameter listShowParameter, FormMeta meta, FormView parentView) {
        super(listShowParameter, meta, listShowParameter.getFormId(), parentView);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The primary keys of the rows the user selected. */
    public List<Object> getSelectedPks() {
        return selectedPks;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return rowsOf(selectedPks);
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return rowsOf(rows.stream().map(DynamicObject::getPkValue).toList());
    }

    /** The rows with these keys, with their bill numbers. */
    private ListSelectedRowCollection rowsOf(List<Object> pks) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            rows.stream().filter(shown -> pk.equals(shown.getPkValue())).findFirst().ifPresent(shown -> row.setBillNo(shown.getString("billno")));
            selected.add(row);
        }
        return selected;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** The user focuses a row (and an entry row of it, or null). */
    public void setFocusRow(Object focusRowPkId, Object focusEntryPkId) {
        this.focusRowPkId = focusRowPkId;
        this.focusEntryPkId = focusEntryPkId;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return new ListSelectedRow(focusRowPkId, focusEntryPkId);
    }

    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList(this) : super.newControl(key);
    }

    /** The data provider the list reads its rows with. */
    public ListDataProvider getDataProvider() {
        return dataProvider;
    }

    public void setDataProvider(ListDataProvider dataProvider) {
        this.dataProvider = dataProvider;
    }
}
