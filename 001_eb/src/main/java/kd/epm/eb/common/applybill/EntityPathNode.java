/*
 * Stores one path step: the previous node's focused row id, two indexes, a dimension column key,
 * display text and two flags, all mutable. The node key is derived from nodeIndex on each call
 * rather than stored, so changing nodeIndex also changes getNodeKey.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 申报单分录路径上的一个结点。结点键为 "path_" 加结点序号；初始结点（initNode）是一层结点数据的起点，
 * 其后的非初始结点是在同一层数据里展开的位置。
 */
public class EntityPathNode implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String KEY_PREFIX = "path_";

    private long preNodeFocusRowId;
    /**
     * Both indexes default to 0, because the constructor sets only the row id and the text.
     */
    private int nodeDataIndex;
    private int nodeIndex;
    private String refDimColumnKey;
    private String nodeText;
    /**
     * A node counts as initial unless setInitNode(false) is called, while openAll starts false.
     */
    private boolean initNode = true;
    private boolean openAll;

    public EntityPathNode(long preNodeFocusRowId, String nodeText) {
        this.preNodeFocusRowId = preNodeFocusRowId;
        this.nodeText = nodeText;
    }

    public long getPreNodeFocusRowId() {
        return preNodeFocusRowId;
    }

    public void setPreNodeFocusRowId(long preNodeFocusRowId) {
        this.preNodeFocusRowId = preNodeFocusRowId;
    }

    public int getNodeDataIndex() {
        return nodeDataIndex;
    }

    public void setNodeDataIndex(int nodeDataIndex) {
        this.nodeDataIndex = nodeDataIndex;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public String getRefDimColumnKey() {
        return refDimColumnKey;
    }

    public void setRefDimColumnKey(String refDimColumnKey) {
        this.refDimColumnKey = refDimColumnKey;
    }

    public String getNodeText() {
        return nodeText;
    }

    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }

    public String getNodeKey() {
        // Built fresh each call, e.g. nodeIndex 3 gives "path_3" and an untouched node gives
        // "path_0".
        return KEY_PREFIX + nodeIndex;
    }

    public boolean isInitNode() {
        return initNode;
    }

    public void setInitNode(boolean initNode) {
        this.initNode = initNode;
    }

    public boolean isOpenAll() {
        return openAll;
    }

    public void setOpenAll(boolean openAll) {
        this.openAll = openAll;
    }
}
