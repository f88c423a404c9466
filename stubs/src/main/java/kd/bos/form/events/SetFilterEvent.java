// Stand-in for the host platform: a list plugin's chance to add filters and an order before the list loads.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<QFilter> qFilters;
    private List<QFilter> dataPermQFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;
    private List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source) {
        this(source, new ArrayList<>(), null);
    }

    public SetFilterEvent(Object source, List<QFilter> qFilters, String orderBy) {
        super(source);
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    /** The list's filters; filters added here apply. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters == null ? new ArrayList<>() : dataPermQFilters;
    }

    /** The main org filter of the list (null when the list has no main org). */
    public QFilter getMainOrgQFilter() {
        return mainOrgQFilter;
    }

    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
        this.mainOrgQFilter = mainOrgQFilter;
    }

    /** Every filter that applies: the list's, the custom, the data permission and the main org filters. */
    public List<QFilter> getMergeQFilters() {
        List<QFilter> all = new ArrayList<>(qFilters);
        all.addAll(customQFilters);
        all.addAll(dataPermQFilters);
        if (mainOrgQFilter != null) {
            all.add(mainOrgQFilter);
        }
        return all;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
}
