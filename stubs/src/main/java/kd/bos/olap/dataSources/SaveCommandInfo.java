// Stand-in for the host platform: a save of cell values: each row written holds the measures' values, then the
// member numbers of the dimensions, in order. With increment, values are added to the cells' values.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {
    private static final long serialVersionUID = 1L;
    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private boolean increment;

    public String[] getDimensions() {
        return dimensions.toArray(new String[0]);
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = new ArrayList<>(Arrays.asList(dimensions));
    }

    public void addDimensions(String... dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public String[] getMeasures() {
        return measures.toArray(new String[0]);
    }

    public void setMeasures(String[] measures) {
        this.measures = new ArrayList<>(Arrays.asList(measures));
    }

    public void addMeasures(String... names) {
        measures.addAll(Arrays.asList(names));
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }

    @Override
    public String toString() {
        return "save " + measures + " by " + dimensions + (increment ? " (increment)" : "");
    }
}
