/*
 * Represents one vertex of a dependency graph of report formula rules. Each node carries its rule
 * id, number and name, and two sets of outgoing edges: ordinary successors and offset successors.
 * An execution sequence number can be stored once the graph is ordered. Identity rests only on
 * nodeId, so nodes can be kept in hash sets or maps keyed by node.
 */
package kd.epm.eb.business.bizrule.entity;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * 拓扑图节点
 */
public class GraphNode {

    /**
     * 节点id
     */
    private Long nodeId;
    /**
     * 节点编码（报表公式rule.number）
     */
    private String nodeNumber;
    /**
     * 节点名称（报表公式rule.name）
     */
    private String nodeName;
    /**
     * 节点后继（出边）
     */
    private Set<Long> successors = new HashSet<>(16);

    /**
     * 节点后继（偏移出边）
     */
    private Set<Long> offsetSuccessors = new HashSet<>(16);
    /**
     * 拓扑排序号
     */
    private Integer exeSeq;

    /**
     * Leaves every field but the two edge sets null; callers fill them through the setters.
     */
    public GraphNode() {

    }

    public GraphNode(Long nodeId) {
        this.nodeId = nodeId;
    }

    public GraphNode(Long nodeId, String nodeNumber) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
    }

    public GraphNode(Long nodeId, String nodeNumber, String nodeName) {
        this.nodeId = nodeId;
        this.nodeNumber = nodeNumber;
        this.nodeName = nodeName;
    }

    public GraphNode(Long nodeId, Integer exeSeq) {
        this.nodeId = nodeId;
        this.exeSeq = exeSeq;
    }

    /**
     * The set ignores duplicate ids, so adding the same edge twice keeps one edge. Returning this
     * lets calls chain, as in node.addSuccessor(2L).addSuccessor(3L).
     */
    public GraphNode addSuccessor(Long successorId) {
        this.successors.add(successorId);
        return this;
    }

    /**
     * Offset edges live in their own set and are never merged into successors, so code that walks
     * the graph must read both sets to see every outgoing edge.
     */
    public GraphNode addOffsetSuccessor(Long successorId) {
        this.offsetSuccessors.add(successorId);
        return this;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Set<Long> getSuccessors() {
        return successors;
    }

    /**
     * Replaces the set reference instead of copying it, so later changes to the caller's set show
     * up in this node.
     */
    public void setSuccessors(Set<Long> successors) {
        this.successors = successors;
    }

    public Set<Long> getOffsetSuccessors() {
        return offsetSuccessors;
    }

    public void setOffsetSuccessors(Set<Long> offsetSuccessors) {
        this.offsetSuccessors = offsetSuccessors;
    }

    public Integer getExeSeq() {
        return exeSeq;
    }

    public void setExeSeq(Integer exeSeq) {
        this.exeSeq = exeSeq;
    }

    @Override
    public String toString() {
        // Gives null for nodes built with the id-only or id-and-sequence constructors, since those
        // leave nodeNumber unset.
        return nodeNumber;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final GraphNode node = (GraphNode) obj;
        // Only nodeId is compared, so two nodes with the same id but different numbers, names or
        // edges are equal. Two nodes whose ids are both null are also equal.
        return Objects.equals(nodeId, node.nodeId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, keeping the two consistent.
        return Objects.hash(nodeId);
    }
}
