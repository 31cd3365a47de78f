/*
 * Stand-in for the platform's filter panel of a list: the filter values it last searched with.
 */
package kd.bos.filter;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {
    private FilterContainerFilterValues cachedFilterValues;

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    /** The values of the last search, or null before any. */
    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    public void setCachedFilterValues(FilterContainerFilterValues cachedFilterValues) {
        this.cachedFilterValues = cachedFilterValues;
    }
}
