/*
 * Appends a breadcrumb node to the path list that ApplyBillEntityNodeData keeps, giving it a
 * sequence number and the index of the data layer it reads.
 */
package kd.epm.eb.common.applybill;

import java.util.List;

/**
 * 申报单分录路径结点的维护。
 */
public class ApplyBillPathNodeHelper {

    private ApplyBillPathNodeHelper() {
    }

    /**
     * 在路径末尾加一个结点。newNodeData 为真时结点是新一层结点数据的起点（初始结点，指向下一层数据），
     * 否则是在当前层数据里展开的位置（指向同一层数据）。
     *
     * @param newNodeData 是否新一层结点数据
     * @param focusRowId 结点聚焦的行 id
     * @param nodeText 结点显示文本
     * @param dimColumnKey 结点所依据的维度列
     * @param nodes 路径上的结点
     */
    public static EntityPathNode addNewPathNode(boolean newNodeData, long focusRowId, Object nodeText, String dimColumnKey,
            List<EntityPathNode> nodes) {
        EntityPathNode node = new EntityPathNode(focusRowId, nodeText == null ? null : nodeText.toString());
        node.setRefDimColumnKey(dimColumnKey);
        node.setInitNode(newNodeData);
        // The first node uses layer 0. A later node reuses the previous node's layer, or takes the
        // next one when newNodeData is set; for example, after a node on layer 1, true gives 2 and
        // false gives 1.
        int lastDataIndex = nodes.isEmpty() ? 0 : nodes.get(nodes.size() - 1).getNodeDataIndex();
        node.setNodeDataIndex(newNodeData && !nodes.isEmpty() ? lastDataIndex + 1 : lastDataIndex);
        // Node indexes start at 1 and each new node gets the previous node's index plus one.
        int lastNodeIndex = nodes.isEmpty() ? 0 : nodes.get(nodes.size() - 1).getNodeIndex();
        node.setNodeIndex(lastNodeIndex + 1);
        nodes.add(node);
        return node;
    }
}
