// Stand-in for the host platform: the filters and order of a list form.
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public ListFilterParameter() {
    }

    public ListFilterParameter(QFilter filter, String orderBy) {
        if (filter != null) {
            qFilters.add(filter);
        }
        this.orderBy = orderBy;
    }

    public ListFilterParameter(List<QFilter> filters, String orderBy) {
        if (filters != null) {
            qFilters = filters;
        }
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters = filters == null ? new ArrayList<>() : filters;
    }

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
