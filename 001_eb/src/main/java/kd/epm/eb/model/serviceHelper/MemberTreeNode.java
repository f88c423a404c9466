/*
 * Tree node for a dimension member holding id, number, name, copy-from id and an optional data
 * map, with queries for descendants filtered by leaf state and for siblings. Parent and child
 * links are set by separate calls.
 */
package kd.epm.eb.model.serviceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemberTreeNode {
	private Long id;
	private String number;
	private String name;
	private Long copyFromId;
	private MemberTreeNode parent;
	private List<MemberTreeNode> children;

	private Map<String, Object> data;

	public MemberTreeNode(Long id, String number, String name, Long copyFromId) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.copyFromId = copyFromId;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	/**
	 * Creates the list on first use but does not set the child's parent, so callers must also call
	 * setParent or that child's getSiblings returns empty.
	 */
	public void addChild(MemberTreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public MemberTreeNode getParent() {
		return parent;
	}

	public void setParent(MemberTreeNode parent) {
		this.parent = parent;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public Long getCopyFromId() {
		return copyFromId;
	}

	public List<MemberTreeNode> getChildren() {
		return children;
	}

	public boolean isLeaf() {
		return children == null || children.isEmpty();
	}

	/**
	 * Depth-first, each node before its own subtree. Example: for a parent with children A, which
	 * has child C, and B, a leaf, code 2 yields C then B, and code 1 yields only A.
	 */
	public List<MemberTreeNode> getAllChildren(int childType) {
		List<MemberTreeNode> nodes = new ArrayList<>();
		if (children == null) {
			return nodes;
		}
		for (MemberTreeNode node : children) {
			switch (childType) {// 0明细+汇总，1汇总，2明细
			case 0:
				nodes.add(node);
				break;
			case 1:
				if (!node.isLeaf()) {
					nodes.add(node);
				}
				break;
			case 2:
				if (node.isLeaf()) {
					nodes.add(node);
				}
				break;
			default:
				break;
			}
			if (!node.isLeaf()) {
				nodes.addAll(node.getAllChildren(childType));
			}
		}
		return nodes;
	}

	public List<MemberTreeNode> getDescendants() {
		return getAllChildren(0);
	}

	public List<MemberTreeNode> getSiblings() {
		List<MemberTreeNode> siblings = new ArrayList<>();
		if (getParent() == null) {
			return siblings;
		}
		for (MemberTreeNode node : getParent().getChildren()) {
			// Matching is by id, so the node itself is dropped, along with any other child that
			// has the same id.
			if (!node.getId().equals(id)) {
				siblings.add(node);
			}
		}
		return siblings;
	}

}
