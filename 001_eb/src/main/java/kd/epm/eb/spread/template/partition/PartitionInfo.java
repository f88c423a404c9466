package kd.epm.eb.spread.template.partition;

import java.io.Serializable;

/**
 * Where the partitions of a dynamic template start on the sheet, as a cell position such as "A1".
 */
public class PartitionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to the top left cell; letters give the column and the digits after them the row.
     */
    private String startposition = "A1";

    public String getStartposition() {
        return startposition;
    }

    public void setStartposition(String startposition) {
        this.startposition = startposition;
    }
}
