// Stand-in for the host platform: the search of a filter container: the filter values chosen.
package kd.bos.form.control.events;

import kd.bos.orm.query.QFilter;
import java.util.Map;
import java.util.List;
import java.util.EventObject;

public class SearchClickEvent extends EventObject {
    private final Map<String, Object> filterValues = new java.util.LinkedHashMap<>();
    private final List<QFilter> fastQFilters = new java.util.ArrayList<>();
    private final List<Long> selectMainOrgIds = new java.util.ArrayList<>();
    private static final long serialVersionUID = 1L;

    public SearchClickEvent(Object source) {
        super(source);
    }

    /** The value chosen for a filter field, or null. */
    public Object getFilterValue(String fieldName) {
        return filterValues.get(fieldName);
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    /** The filter of a field's chosen value (in for a list of values), or null. */
    public QFilter getQFilter(String fieldName) {
        Object v = filterValues.get(fieldName);
        if (v == null) {
            return null;
        }
        return v instanceof java.util.Collection ? new QFilter(fieldName, "in", v) : new QFilter(fieldName, "=", v);
    }

    /** The filters of the quick search (the typed text). */
    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    private kd.bos.entity.filter.FilterParameter filterParameter;

    /**
     * The filters of the search (made at first call from the values chosen: a field's value, or in for a list;
     * listeners may change them before the list is filtered).
     */
    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        if (filterParameter == null) {
            filterParameter = new kd.bos.entity.filter.FilterParameter();
            for (String field : filterValues.keySet()) {
                if (!"customfilter".equals(field) && getQFilter(field) != null) {
                    filterParameter.getQFilters().add(getQFilter(field));
                }
            }
        }
        return filterParameter;
    }

    public void setFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The main orgs chosen (as ids). */
    public List<Long> getSelectMainOrgIds() {
        return selectMainOrgIds;
    }
}
