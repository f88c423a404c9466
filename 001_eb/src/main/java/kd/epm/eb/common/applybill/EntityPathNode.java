package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class EntityPathNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private long preNodeFocusRowId;
    private int nodeDataIndex;
    private int nodeIndex;
    private String refDimColumnKey;
    private Object nodeText; // TYPE? UNKNOWN
    private Object nodeKey; // TYPE? UNKNOWN

    public long getPreNodeFocusRowId() {
        return preNodeFocusRowId;
    }

    public void setPreNodeFocusRowId(long preNodeFocusRowId) {
        this.preNodeFocusRowId = preNodeFocusRowId;
    }

    public void setNodeDataIndex(int nodeDataIndex) {
        this.nodeDataIndex = nodeDataIndex;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public String getRefDimColumnKey() {
        return refDimColumnKey;
    }

    public Object getNodeText() {
        return nodeText;
    }

    public Object getNodeKey() {
        return nodeKey;
    }

    // TODO-MEMBERS: CTOR found:    long,String
}
