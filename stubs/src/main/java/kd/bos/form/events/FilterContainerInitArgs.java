// Stand-in for the host platform: a list's filter container being set up: its common and scheme filter columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

/**
 * Reads the common and scheme column lists of a wrapped FilterContainerInitEvent; getFilterColumn
 * searches common first, so a field in both yields the common column.
 */
public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    private FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(Object source) {
        this(source, new FilterContainerInitEvent(source));
    }

    public FilterContainerInitArgs(Object source, FilterContainerInitEvent filterContainerInitEvent) {
        super(source);
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return filterContainerInitEvent.getCommonFilterColumns();
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return filterContainerInitEvent.getSchemeFilterColumns();
    }

    /** The common (else scheme) filter column of a field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : getCommonFilterColumns()) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        for (FilterColumn c : getSchemeFilterColumns()) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        return null;
    }
}
