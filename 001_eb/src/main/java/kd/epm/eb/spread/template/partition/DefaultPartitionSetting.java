package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts with empty row and column partition lists and a start at A1. Setters keep the given
 * objects, null included, and getters return those same objects.
 */
public class DefaultPartitionSetting implements IPartitionSetting, Serializable {

    private static final long serialVersionUID = 1L;

    private List<RowColPartition> rowPartition = new ArrayList<>(16);
    private List<RowColPartition> colPartition = new ArrayList<>(16);
    private PartitionInfo partitionInfo = new PartitionInfo();

    @Override
    public List<RowColPartition> getRowPartition() {
        return rowPartition;
    }

    @Override
    public void setRowPartition(List<RowColPartition> rowPartition) {
        this.rowPartition = rowPartition;
    }

    @Override
    public List<RowColPartition> getColPartition() {
        return colPartition;
    }

    @Override
    public void setColPartition(List<RowColPartition> colPartition) {
        this.colPartition = colPartition;
    }

    @Override
    public PartitionInfo getPartitionInfo() {
        return partitionInfo;
    }

    @Override
    public void setPartitionInfo(PartitionInfo partitionInfo) {
        this.partitionInfo = partitionInfo;
    }
}
