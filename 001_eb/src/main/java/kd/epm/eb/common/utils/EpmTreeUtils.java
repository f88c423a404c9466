package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * Helpers for the tree controls' nodes.
 */
public class EpmTreeUtils {

    private EpmTreeUtils() {
    }

    /**
     * Opens the node and all nodes below it.
     */
    public static void spreadAllNode(TreeNode node) {
        // A null node is ignored, and so are null children lists.
        if (node == null) {
            return;
        }
        node.setIsOpened(true);
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                spreadAllNode(child);
            }
        }
    }

    /**
     * Hangs the members of the list under the node, starting with those whose parentid is headId
     * and going down through their children. Each member is a map with id, name and parentid;
     * the map becomes the node's data. Members whose parent chain never reaches headId are left
     * out.
     */
    public static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> memberList, String headId) {
        for (Map<String, String> member : memberList) {
            // With a null headId, nothing is added.
            if (headId != null && headId.equals(member.get("parentid"))) {
                TreeNode entry = new TreeNode(headId, member.get("id"), member.get("name"));
                entry.setData(member);
                // A member that is its own parent is not descended into, since that would recurse
                // without end.
                if (!headId.equals(member.get("id"))) {
                    setEntryNode(entry, memberList, member.get("id"));
                }
                // The root's child list is created on first use.
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>(16);
                    root.setChildren(children);
                }
                children.add(entry);
            }
        }
        return root;
    }
}
