package kd.epm.eb.common.tree;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * A tree of records around its root: shown in a tree view (one TreeNode per node, id and parent id
 * as text, the name as text, the record as data), searched by id and kept in the page cache.
 */
public class TreeModel<T extends ITreeNode<?>> {

    /** The page cache key under which {@link #cache2page(IPageCache)} keeps the shown tree. */
    public static final String CACHE_KEY = "TreeModel_root";

    private final T root;
    private TreeNode rootNode;

    public TreeModel(T root) {
        this.root = root;
    }

    public T getRoot() {
        return root;
    }

    /**
     * Builds the tree's nodes, puts them in the tree view (replacing what it showed) and returns the
     * root node.
     */
    public TreeNode buildEntryTree(TreeView treeView) {
        // Rebuilt on every call, so the view and the page cache follow later changes to the
        // records.
        rootNode = toTreeNode(root, null);
        if (treeView != null) {
            // Cleared first, so a rebuild does not leave the old nodes beside the new ones.
            treeView.deleteAllNodes();
            treeView.addNode(rootNode);
        }
        return rootNode;
    }

    private static TreeNode toTreeNode(ITreeNode<?> node, String parentId) {
        // String.valueOf turns a null id into the text "null".
        String id = String.valueOf(node.getId());
        TreeNode treeNode = new TreeNode(parentId, id, node.getName(), node.getData());
        // Covers both leaf forms: null children end the walk, and an empty set gives no loop.
        if (node.getChildren() != null) {
            for (ITreeNode<?> child : node.getChildren()) {
                treeNode.addChild(toTreeNode(child, id));
            }
        }
        return treeNode;
    }

    /**
     * The node with this id, searched depth first from the root; null when there is none.
     */
    public ITreeNode<?> searchByNodeId(Long nodeId) {
        // An explicit stack instead of recursion, so depth does not use the call stack. Siblings
        // come off in reverse order.
        Deque<ITreeNode<?>> stack = new ArrayDeque<>();
        if (root != null) {
            stack.push(root);
        }
        while (!stack.isEmpty()) {
            ITreeNode<?> node = stack.pop();
            // Objects.equals compares Long values, not references, and matches a null nodeId to a
            // null id.
            if (Objects.equals(node.getId(), nodeId)) {
                return node;
            }
            if (node.getChildren() != null) {
                for (ITreeNode<?> child : node.getChildren()) {
                    stack.push(child);
                }
            }
        }
        return null;
    }

    /**
     * Keeps the shown tree (its root TreeNode, as JSON) in the page cache under {@link #CACHE_KEY}.
     */
    public void cache2page(IPageCache pageCache) {
        // Built here when buildEntryTree was never called, so the cache gets filled even without a
        // view.
        if (rootNode == null && root != null) {
            rootNode = toTreeNode(root, null);
        }
        // With no root, null is put under the key.
        pageCache.put(CACHE_KEY, rootNode == null ? null : SerializationUtils.toJsonString(rootNode));
    }
}
