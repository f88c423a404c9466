// Stand-in for the host platform: what a report queries with: its filter, custom params and sort.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private FilterInfo filter = new FilterInfo();
    private Map<String, Object> customParam = new HashMap<>();
    private String sortInfo;

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    /** The grid's sort, e.g. "name desc", or null. */
    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
