/*
 * Navigation stack for drilling into an apply bill's entry. nodes is the breadcrumb path and
 * nodeEntityData is the stack of data layers, linked by each node's nodeDataIndex. Several nodes
 * can point at the same layer, so the two lists grow independently; the last element of each is
 * the current one. removeNodeDataByKey cuts both back to go back to a chosen node.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 申报单分录的结点路径：各层结点的数据（nodeEntityData，后进的为当前）和路径上的结点（nodes，最后一个为当前）。
 */
public class ApplyBillEntityNodeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ApplyBillEntityData> nodeEntityData = new ArrayList<>(4);
    private final List<EntityPathNode> nodes = new ArrayList<>(4);

    public ApplyBillEntityData getCurrentNodeData() {
        // Returns null before any layer has been added.
        return nodeEntityData.isEmpty() ? null : nodeEntityData.get(nodeEntityData.size() - 1);
    }

    public List<ApplyBillEntityData> getNodeEntityData() {
        return nodeEntityData;
    }

    public String getCurrentDimColumnKey() {
        EntityPathNode currentNode = getCurrentNode();
        return currentNode == null ? null : currentNode.getRefDimColumnKey();
    }

    public List<EntityPathNode> getNodes() {
        return nodes;
    }

    public EntityPathNode getCurrentNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public void addNodeData(ApplyBillEntityData nodeData) {
        nodeEntityData.add(nodeData);
    }

    public void addNode(EntityPathNode node) {
        nodes.add(node);
    }

    public EntityPathNode getNodeByKey(String nodeKey) {
        for (EntityPathNode node : nodes) {
            // Compares with equals on each stored node's key, and the first match wins.
            if (node.getNodeKey().equals(nodeKey)) {
                return node;
            }
        }
        return null;
    }

    public ApplyBillEntityData getNodeDataByKey(String nodeKey) {
        EntityPathNode node = getNodeByKey(nodeKey);
        // nodeDataIndex is used as a position in nodeEntityData, so that layer must still be
        // present.
        return node == null ? null : nodeEntityData.get(node.getNodeDataIndex());
    }

    /**
     * 回到该结点：去掉路径上它之后的结点和它的数据之后的各层数据。
     */
    public void removeNodeDataByKey(String nodeKey) {
        EntityPathNode node = getNodeByKey(nodeKey);
        if (node == null) {
            return;
        }
        // Example: with nodes A(layer 0), B(0), C(1) and D(1) and two layers, going back to B
        // keeps A and B and drops layer 1.
        int nodePos = nodes.indexOf(node);
        while (nodes.size() > nodePos + 1) {
            nodes.remove(nodes.size() - 1);
        }
        while (nodeEntityData.size() > node.getNodeDataIndex() + 1) {
            nodeEntityData.remove(nodeEntityData.size() - 1);
        }
    }
}
