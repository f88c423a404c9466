package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;

/**
 * One row or column partition: the dimensions it crosses with their members, and the metrics it shows.
 */
public class RowColPartition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The spread manager skips entries without a dimension when laying out.
     */
    private List<IRowColDimensionEntry> rowColDimensionEntries = new ArrayList<>(16);
    private List<IMetricDimMmeber> metricDimMmebers = new ArrayList<>(16);

    public List<IRowColDimensionEntry> getRowColDimensionEntries() {
        return rowColDimensionEntries;
    }

    public void setRowColDimensionEntries(List<IRowColDimensionEntry> rowColDimensionEntries) {
        this.rowColDimensionEntries = rowColDimensionEntries;
    }

    /**
     * Recreates the list if a setter left it null; the same entry added twice is kept twice.
     */
    public void addOneRowColDimensionEntry(IRowColDimensionEntry entry) {
        if (rowColDimensionEntries == null) {
            rowColDimensionEntries = new ArrayList<>(16);
        }
        rowColDimensionEntries.add(entry);
    }

    public List<IMetricDimMmeber> getMetricDimMmebers() {
        return metricDimMmebers;
    }

    /**
     * The spread manager treats a null or empty list as a partition with no metrics.
     */
    public void setMetricDimMmebers(List<IMetricDimMmeber> metricDimMmebers) {
        this.metricDimMmebers = metricDimMmebers;
    }
}
