/*
 * Helpers for a TreeView: one expands the root and its first child; the other resets the color and
 * disabled state of the nodes whose ids are listed, re-adds the root, unchecks those ids and
 * pushes the changed nodes to the view.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public class TreeUtils {

	/**
	 * 展开根节点及其第一个子节点
	 * @param tree
	 * @param root
	 */
	public static void expandRoot(TreeView tree, TreeNode root) {
		if (tree == null || root == null) {
			return;
		}

		tree.expand(root.getId());
		if (root.getChildren() != null && !root.getChildren().isEmpty())
			tree.expand(root.getChildren().get(0).getId());

	}
	
	/**
	 * 恢复指定节点的颜色和可用状态，并取消勾选
	 * 
	 * @param leftTree
	 * @param leftRoot
	 * @param checkOrgIds
	 */
	public static void changeLeafTreeCheckNodes(TreeView leftTree, TreeNode leftRoot, List<String> checkOrgIds) {

		List<TreeNode> updateTreeNode = new ArrayList<>(16);
		changeLeafTreeCheckNodesChildren(leftRoot, checkOrgIds, updateTreeNode);
		// The root is dropped from the update list because addNode re-adds the whole root right
		// after.
		updateTreeNode.remove(leftRoot);
		leftTree.addNode(leftRoot);
		leftTree.expand(leftRoot.getId());

		leftTree.uncheckNodes(checkOrgIds);
		leftTree.updateNodes(updateTreeNode);
	}

	private static void changeLeafTreeCheckNodesChildren(TreeNode treeNode, List<String> checkOrgIds,
			List<TreeNode> treeNodes) {
		// Only nodes whose id is listed are reset to no color, enabled and collected; the walk
		// still visits every subtree.
		if (checkOrgIds.contains(treeNode.getId())) {
			treeNode.setColor("");
			treeNode.setDisabled(false);
			treeNodes.add(treeNode);
		}

		if (treeNode.getChildren() != null) {
			List<TreeNode> childs = treeNode.getChildren();
			if (childs != null) {
				childs.forEach(child -> {
					changeLeafTreeCheckNodesChildren(child, checkOrgIds, treeNodes);
				});
			}
		}
	}
}
