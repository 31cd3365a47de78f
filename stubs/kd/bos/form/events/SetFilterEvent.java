/*
 * Stand-in for the platform's list set-filter event: the filters and order of the list's query.
 */
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters;
    private String orderBy;
    private final String fieldName;

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy) {
        this(source, null, qFilters, orderBy);
    }

    /** The filter of a list column's field, or (fieldName null) of the whole list. */
    public SetFilterEvent(Object source, String fieldName, List<QFilter> qFilters, String orderBy) {
        super(source);
        this.fieldName = fieldName;
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
