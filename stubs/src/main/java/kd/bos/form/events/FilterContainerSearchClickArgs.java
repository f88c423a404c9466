// Stand-in for the host platform: the search of a list's filter container: the filter values chosen.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.SearchClickEvent;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private SearchClickEvent searchClickEvent;
    private Map<String, List<Object>> currentCommonFilter;

    public FilterContainerSearchClickArgs(Object source) {
        this(source, new SearchClickEvent(source), null);
    }

    /** The args of a search; currentCommonFilter is the common filter just chosen (FieldName, Value), or null. */
    public FilterContainerSearchClickArgs(Object source, SearchClickEvent searchClickEvent, Map<String, List<Object>> currentCommonFilter) {
        super(source);
        this.searchClickEvent = searchClickEvent;
        this.currentCommonFilter = currentCommonFilter;
    }

    public SearchClickEvent getSearchClickEvent() {
        return searchClickEvent;
    }

    public Map<String, List<Object>> getCurrentCommonFilter() {
        return currentCommonFilter;
    }

    public FilterParameter getFilterParameter() {
        return searchClickEvent.getFilterParameter();
    }

    public Object getFilterValue(String fieldName) {
        return searchClickEvent.getFilterValue(fieldName);
    }

    public Map<String, Object> getFilterValues() {
        return searchClickEvent.getFilterValues();
    }

    public List<Long> getSelectMainOrgIds() {
        return searchClickEvent.getSelectMainOrgIds();
    }
}
