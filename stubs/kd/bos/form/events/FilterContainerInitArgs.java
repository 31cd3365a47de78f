/*
 * Stand-in for the platform's filter panel init: its common, fast and scheme filter columns, which a
 * plug-in may give defaults or remove.
 */
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent filterContainerInitEvent;
    private final List<FilterColumn> fastFilterColumns;
    private final List<FilterColumn> schemeFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns, List<FilterColumn> fastFilterColumns,
            List<FilterColumn> schemeFilterColumns) {
        this.filterContainerInitEvent = new FilterContainerInitEvent(commonFilterColumns);
        this.fastFilterColumns = fastFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
