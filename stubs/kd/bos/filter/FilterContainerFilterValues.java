/*
 * Stand-in for the platform's filter panel values: by section ("customfilter" for the common
 * filters), a list of {FieldName: [field], Value: [values]}.
 */
package kd.bos.filter;

import java.util.List;
import java.util.Map;

public class FilterContainerFilterValues {
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerFilterValues(Map<String, List<Map<String, List<Object>>>> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        return filterValues;
    }
}
