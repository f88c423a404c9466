// Stand-in for the host platform: the filters and order a list or filter container queries with.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public FilterParameter() {
    }

    public FilterParameter(QFilter filter, String orderBy) {
        setFilter(filter);
        this.orderBy = orderBy;
    }

    public FilterParameter(List<QFilter> filters, String orderBy) {
        setQFilters(filters);
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
    }

    /** Makes the given filter the only one (null: none). */
    public void setFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
