package kd.epm.eb.model.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.tree.AbstractTreeNode;

/**
 * Builds the tree of the members of an intercompany entity (or other member) tree from its rows (id, number,
 * name, parent, ...): each row becomes a node holding the row, under the node of its parent.
 */
public class ICEntityTreeBuilder {

    /**
     * A member of the tree, with its row as data.
     */
    public static class ICEntityTreeNode extends AbstractTreeNode<Object> {

        private static final long serialVersionUID = 1L;

        public ICEntityTreeNode(Long id, String number, String name, Object data) {
            super(id, number, name, data);
        }
    }

    private ICEntityTreeBuilder() {
    }

    /**
     * The root of the tree: the (first) row whose parent is not among the rows; null when there are no rows.
     */
    public static AbstractTreeNode<Object> getICEntityTreeNode(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        // Keyed by id, so a later row with the same id replaces the earlier node. Linked order
        // keeps the rows' order for choosing the root.
        Map<Long, ICEntityTreeNode> nodes = new LinkedHashMap<>(rows.size() * 2);
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            nodes.put(id, new ICEntityTreeNode(id, row.getString("number"), row.getString("name"), row));
        }
        List<ICEntityTreeNode> roots = new ArrayList<>(2);
        for (ICEntityTreeNode node : nodes.values()) {
            ICEntityTreeNode parent = nodes.get(((DynamicObject) node.getData()).getLong("parent"));
            // A row whose parent id is not among the rows, or is its own id, becomes a root.
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        // With several roots, only the first in row order is returned, and the others' subtrees
        // are not reachable from it. When every row's parent is another row, e.g. A under B and B
        // under A, there is no root and the result is null.
        return roots.isEmpty() ? null : roots.get(0);
    }
}
