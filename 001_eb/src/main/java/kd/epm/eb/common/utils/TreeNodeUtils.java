package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

/**
 * Builds, walks and prunes trees of TreeNode (the host's tree control nodes); a node's data is a map of properties.
 */
public class TreeNodeUtils {

    private TreeNodeUtils() {
    }

    /** A node of the object: its id, its parent's id (from property "parent") and the text, with the fields in its data. */
    public static TreeNode createTreeNodeByObject(DynamicObject dynamicObject, String textString, String[] fieldStrings) {
        // Sized at twice the field count so the map does not grow while the fields are put.
        Map<String, Object> data = new HashMap<>(fieldStrings.length * 2);
        for (String field : fieldStrings) {
            Object value = dynamicObject.get(field);
            // Values are kept as text. A null value stays null rather than becoming the string
            // "null".
            data.put(field, value == null ? null : String.valueOf(value));
        }
        Object parent = dynamicObject.get("parent");
        if (parent instanceof DynamicObject) {
            // A reference property holds the parent object, and its primary key is the parent id.
            // A plain value is used as the id itself.
            parent = ((DynamicObject) parent).getPkValue();
        }
        return new TreeNode(parent == null ? null : String.valueOf(parent), dynamicObject.getString("id"), textString, data);
    }

    /** Hangs every node of the map (by id) under its parent in the map; returns the root. */
    public static TreeNode createTree(Map<String, TreeNode> treeNodeMap, TreeNode root) {
        if (root == null) {
            return null;
        }
        for (TreeNode node : treeNodeMap.values()) {
            // The root is never hung under another node, even when it has a parent id. A node with
            // no parent id stays unattached.
            if (node == root || node.getParentid() == null) {
                continue;
            }
            TreeNode parent = treeNodeMap.get(node.getParentid());
            // A node whose parent is not in the map is left out of the tree. The identity check
            // keeps a node that names itself as parent from becoming its own child.
            if (parent != null && parent != node) {
                parent.addChild(node);
            }
        }
        return root;
    }

    /**
     * As {@link #createTree}, then adds the shared members (grouped by the id of the parent they are shared under) as
     * children of their parents in the tree.
     */
    public static TreeNode createTreeContainShare(Map<String, TreeNode> treeNodeMap, TreeNode root, Map<String, List<TreeNode>> shareMembers) {
        // With a null root this returns at once, and null is returned below.
        createTree(treeNodeMap, root);
        if (root == null || shareMembers == null || shareMembers.isEmpty()) {
            return root;
        }
        for (Map.Entry<String, List<TreeNode>> entry : shareMembers.entrySet()) {
            TreeNode parent = treeNodeMap.get(entry.getKey());
            // Shared members whose parent id is not in the map are dropped.
            if (parent != null) {
                parent.addChildren(entry.getValue());
            }
        }
        return root;
    }

    /** Sets a property of the node's data map (made when the node has none). */
    @SuppressWarnings("unchecked")
    public static void writeProperties(String keyString, Object value, TreeNode node) {
        Object data = node.getData();
        Map<String, Object> dataMap;
        // Data that is not a map, null included, is replaced by a new map, so the earlier value is
        // lost.
        if (data instanceof Map) {
            dataMap = (Map<String, Object>) data;
        } else {
            dataMap = new HashMap<>(8);
            node.setData(dataMap);
        }
        dataMap.put(keyString, value);
    }

    /** Adds the node and all nodes below it to the list, each parent before its children. */
    public static void treeConvertList(TreeNode node, List<TreeNode> list) {
        if (node == null) {
            return;
        }
        // Pre-order: a node is added before its subtree. The recursion is as deep as the tree.
        list.add(node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                treeConvertList(child, list);
            }
        }
    }

    /**
     * Keeps below the root only the nodes whose id is in the set (each with all its nodes below) and the nodes on the
     * way to them; returns whether the root is kept, i.e. is in the set or has such a node below it.
     */
    public static boolean filter(TreeNode root, Set<String> idStringSet) {
        if (root == null) {
            return false;
        }
        // A matching node is kept whole, and its subtree is not pruned.
        if (idStringSet.contains(root.getId())) {
            return true;
        }
        boolean keepBoolean = false;
        List<TreeNode> children = root.getChildren();
        if (children != null) {
            // The loop runs over a copy because children are removed from the live list inside it.
            for (TreeNode child : new ArrayList<>(children)) {
                if (filter(child, idStringSet)) {
                    keepBoolean = true;
                } else {
                    // This method never removes the root it was called on. The caller drops it
                    // when false comes back.
                    children.remove(child);
                }
            }
        }
        return keepBoolean;
    }
}
