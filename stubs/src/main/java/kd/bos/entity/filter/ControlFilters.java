// Stand-in for the host platform: the values chosen in a form's filter controls, by field name.
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> filters = new LinkedHashMap<>();

    /** The values chosen for a field, or null when none is chosen. */
    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public void setFilter(String fieldName, List<Object> values) {
        if (values == null) {
            filters.remove(fieldName);
        } else {
            filters.put(fieldName, new ArrayList<>(values));
        }
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }
}
