// Stand-in for the host platform: the filter of a report query: the filter panel's values by property, the grid's
// table-head filters, and the filters of the panel's filter container (and its quick search).
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<FilterItemInfo> filterItems = new ArrayList<>();
    private List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private FilterInfo fastFilter;

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<FilterItemInfo> filterItems) {
        this.filterItems = filterItems == null ? new ArrayList<>() : filterItems;
    }

    /** The item of a property (the last one added), or null. */
    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo found = null;
        for (FilterItemInfo item : filterItems) {
            if (item.getPropName() != null && item.getPropName().equals(propName)) {
                found = item;
            }
        }
        return found;
    }

    /** Sets a property's value (replacing the item it had). */
    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.removeIf(i -> propName != null && propName.equals(i.getPropName()));
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public DynamicObject getDynamicObject(String propName) {
        return (DynamicObject) getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) getValue(propName);
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return tableHeadFilterItems;
    }

    public void setTableHeadFilterItems(List<FilterItemInfo> tableHeadFilterItems) {
        this.tableHeadFilterItems = tableHeadFilterItems == null ? new ArrayList<>() : tableHeadFilterItems;
    }

    /** The filters of the panel's filter container. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
    }

    /** The filters of the quick search, or null when nothing was searched. */
    public FilterInfo getFastFilter() {
        return fastFilter;
    }

    public void setFastFilter(FilterInfo fastFilter) {
        this.fastFilter = fastFilter;
    }
}
