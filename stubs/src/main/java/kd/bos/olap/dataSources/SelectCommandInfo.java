// Stand-in for the host platform: a select of cell values: the rows give the measures, then the members of the
// selected dimensions, for the cells that pass the filters (cells that differ only outside the selected
// dimensions are summed).
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SelectCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private boolean excludeNull;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions == null ? new ArrayList<>() : dimensions;
    }

    public void addDims(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public void addDims(Collection<String> dims) {
        dimensions.addAll(dims);
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = measures == null ? new ArrayList<>() : measures;
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public void addMeasures(Collection<String> names) {
        measures.addAll(names);
    }

    public boolean isExcludeNull() {
        return excludeNull;
    }

    /** With true, rows whose measures are all empty are left out. */
    public void setExcludeNull(boolean excludeNull) {
        this.excludeNull = excludeNull;
    }

    @Override
    public String toString() {
        return "select " + measures + " by " + dimensions + " where " + getFilter();
    }
}
