// Stand-in for the host platform: a filter container being set up: its columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    /** The event over the container's own column lists (listeners may add and change columns). */
    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns, List<FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
