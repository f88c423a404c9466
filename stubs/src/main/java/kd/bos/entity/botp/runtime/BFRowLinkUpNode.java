// Stand-in for the host platform: a tracked bill row with the source rows it was made from (upwards).
package kd.bos.entity.botp.runtime;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class BFRowLinkUpNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private BFRowId rowId;
    private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

    public BFRowLinkUpNode() {
    }

    public BFRowLinkUpNode(BFRowId rowId) {
        this.rowId = rowId;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    public void setRowId(BFRowId rowId) {
        this.rowId = rowId;
    }

    /** The source rows of this row, each with its own sources. */
    public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
        return sNodes;
    }
}
