package kd.epm.eb.spread.template.partition;

import java.util.List;

/**
 * How a dynamic template splits its sheet: the row partitions, the column partitions and where they start.
 */
public interface IPartitionSetting {

    List<RowColPartition> getRowPartition();

    void setRowPartition(List<RowColPartition> rowPartition);

    List<RowColPartition> getColPartition();

    void setColPartition(List<RowColPartition> colPartition);

    /**
     * May be null; the spread manager then starts the partitions at A1.
     */
    PartitionInfo getPartitionInfo();

    void setPartitionInfo(PartitionInfo partitionInfo);
}
