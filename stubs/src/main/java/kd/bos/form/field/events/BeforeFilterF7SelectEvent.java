// Stand-in for the host platform: before the F7 of a filter container's field opens; listeners may add filters.
package kd.bos.form.field.events;

import java.util.Map;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final Map<String, Object> customParams = new java.util.LinkedHashMap<>();
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private List<QFilter> qfilters = new ArrayList<>();
    private List<QFilter> customQFilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQfilters(List<QFilter> qfilters) {
        this.qfilters = qfilters == null ? new ArrayList<>() : qfilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters == null ? new ArrayList<>() : customQFilters;
    }

    /** The custom params the F7 list opens with. */
    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
