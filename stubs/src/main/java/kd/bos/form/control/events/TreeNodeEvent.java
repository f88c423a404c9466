// Stand-in for the host platform: a tree node's click (or its children's query): the tree, the node and its parent.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private boolean cancel;
    private static final long serialVersionUID = 1L;
    private Object parentNodeId;
    private Object nodeId;
    private int rowKey;

    public TreeNodeEvent(Object source) {
        super(source);
    }

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public void setNodeId(Object nodeId) {
        this.nodeId = nodeId;
    }

    /** The row of a tree entry grid whose node this is. */
    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
