// Stand-in for the host platform: a command to the OLAP server, limited by dimension filters.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CommandInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<DimensionFilterItem> filter = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter == null ? new ArrayList<>() : filter;
    }

    /** Limits the command to these members of a dimension (a second filter on a dimension narrows it further). */
    public void addFilter(String dimension, String[] members) {
        addFilter(dimension, new ArrayList<>(Arrays.asList(members)));
    }

    /** Filters the dimension on one member. */
    public void addFilter(String dimension, String member) {
        addFilter(dimension, new String[] {member});
    }

    public void addFilter(String dimension, List<String> members) {
        filter.add(new DimensionFilterItem(dimension, members));
    }

    public void addFilter(DimensionFilterItem item) {
        filter.add(item);
    }

    /** Free properties of the command (trace ids and the like). */
    public void put(String key, Object value) {
        properties.put(key, value);
    }

    public Object get(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " filter=" + filter;
    }
}
