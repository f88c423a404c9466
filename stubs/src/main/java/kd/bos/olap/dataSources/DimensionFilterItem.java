// Stand-in for the host platform: a dimension and the member numbers a command is limited to.
package kd.bos.olap.dataSources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DimensionFilterItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, List<String> values) {
        this.name = name;
        this.values = values == null ? new ArrayList<>() : values;
    }

    /** The dimension number. */
    public String getName() {
        return name;
    }

    /** The member numbers. */
    public List<String> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + values;
    }
}
