/*
 * Stand-in for the platform's list plug-in base: the form events plus those of a list.
 */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The filter of a list column's field is being built. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    /** The list's columns are created: a plug-in may remove or pin them. */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** The list's filter panel is created: a plug-in may give defaults or remove filters. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** The user searched with the filter panel. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** The rows the user selected. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** A row's column value is packaged for display. */
    public void packageData(PackageDataEvent e) {
    }
}
