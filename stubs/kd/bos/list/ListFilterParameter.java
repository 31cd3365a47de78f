/*
 * Stand-in for the platform's list filter parameter: the filters a list or lookup opens with.
 */
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** Adds the filter the list opens with. */
    public void setFilter(QFilter filter) {
        qFilters.add(filter);
    }
}
