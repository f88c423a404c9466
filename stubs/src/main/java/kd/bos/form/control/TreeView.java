// Stand-in for the host platform: a tree control: its nodes, the focused, selected and checked nodes, and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * Keeps TreeNode objects in memory, with sets of expanded and checked ids and a TreeState holding
 * the focus and selected ids. addNode hangs a node under the node its parent id finds, else at the
 * top; updateNode replaces the node of the same id among the top nodes or its parent's children,
 * else adds it. TreeState reads nodes back through find and nodeMap, skipping ids no longer in the
 * tree. Click and check events update this state before calling a copy of their listener list; a
 * query marks its node expanded only after its listeners run.
 */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private boolean multi;
    private boolean rootVisible = true;
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public TreeView() {
    }

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    /** What the client tells of the tree: the focused node, the selected and the checked nodes. */
    public class TreeState {
        private String focusNodeId;
        private final List<String> selectedNodeIds = new ArrayList<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        /** The focused node as the client sends it (id, parentid, text, longnumber, isParent...), or null. */
        public Map<String, Object> getFocusNode() {
            TreeNode n = find(focusNodeId);
            return n == null ? null : nodeMap(n);
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selectedNodeIds);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : selectedNodeIds) {
                TreeNode n = find(id);
                if (n != null) {
                    out.add(nodeMap(n));
                }
            }
            return out;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> out = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = find(id);
                if (n != null) {
                    out.add(nodeMap(n));
                }
            }
            return out;
        }
    }

    private static Map<String, Object> nodeMap(TreeNode n) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", n.getId());
        m.put("parentid", n.getParentid());
        m.put("text", n.getText());
        m.put("longnumber", n.getLongNumber());
        boolean parent = n.getChildren() != null && !n.getChildren().isEmpty();
        m.put("isParent", parent);
        m.put("isleaf", !parent);
        if (n.getData() != null) {
            m.put("data", n.getData());
        }
        return m;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    // ---- nodes ----

    /** The top nodes shown (the root given to addNode, with its children). */
    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The node of an id anywhere in the tree, or null. */
    public TreeNode find(String id) {
        if (id == null) {
            return null;
        }
        for (TreeNode r : roots) {
            TreeNode hit = Objects.equals(r.getId(), id) ? r : r.getTreeNode(id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** Adds a node (with its children): under its parent when the tree holds it, else at the top. */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode parent = find(node.getParentid());
        if (parent != null && parent != node) {
            parent.addChild(node);
        } else {
            roots.add(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode n : nodes) {
                addNode(n);
            }
        }
    }

    /** Puts the node (with its children) in place of the node of its id; adds it when there is none. */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        for (int i = 0; i < roots.size(); i++) {
            if (Objects.equals(roots.get(i).getId(), node.getId())) {
                roots.set(i, node);
                return;
            }
        }
        TreeNode old = find(node.getId());
        if (old != null) {
            TreeNode parent = find(old.getParentid());
            if (parent != null && parent.getChildren() != null) {
                List<TreeNode> kids = parent.getChildren();
                kids.set(kids.indexOf(old), node);
                return;
            }
        }
        addNode(node);
    }

    public void updateNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode n : nodes) {
                updateNode(n);
            }
        }
    }

    public void deleteNode(String nodeId) {
        roots.removeIf(r -> Objects.equals(r.getId(), nodeId));
        for (TreeNode r : roots) {
            r.deleteChildNode(nodeId);
        }
        checked.remove(nodeId);
        treeState.selectedNodeIds.remove(nodeId);
        if (Objects.equals(treeState.focusNodeId, nodeId)) {
            treeState.focusNodeId = null;
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        if (nodeIds != null) {
            for (String id : nodeIds) {
                deleteNode(id);
            }
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        expanded.clear();
        checked.clear();
        treeState.selectedNodeIds.clear();
        treeState.focusNodeId = null;
    }

    /** Focuses (and selects) a node, as the client does when told to. */
    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
        treeState.selectedNodeIds.clear();
        if (node != null) {
            treeState.selectedNodeIds.add(node.getId());
        }
    }

    public void expand(String nodeId) {
        if (nodeId != null) {
            expanded.add(nodeId);
        }
    }

    public void collapse(String nodeId) {
        expanded.remove(nodeId);
    }

    public Set<String> getExpandedNodeIds() {
        return expanded;
    }

    public void checkNode(TreeNode node) {
        if (node != null) {
            checked.add(node.getId());
        }
    }

    public void checkNodes(List<TreeNode> nodes) {
        if (nodes != null) {
            for (TreeNode n : nodes) {
                checkNode(n);
            }
        }
    }

    /** Checks the given nodes only (not their children). */
    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        checkNodes(nodes);
    }

    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        if (nodeIds != null) {
            checked.removeAll(nodeIds);
        }
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    // ---- events ----

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        if (!queryListeners.contains(listener)) {
            queryListeners.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (!checkListeners.contains(listener)) {
            checkListeners.add(listener);
        }
    }

    /** A click on a node (by the user or by code): the node gets the focus, the click listeners hear it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode n = find(nodeId);
        if (n != null) {
            focusNode(n);
        } else {
            treeState.focusNodeId = nodeId;
            treeState.selectedNodeIds.clear();
            treeState.selectedNodeIds.add(nodeId);
        }
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** A node opened by the user: its query listeners may add its children (lazy trees); it shows expanded. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
        expand(nodeId);
    }

    /** A node checked or unchecked by the user: the check listeners hear it. */
    public void treeNodeCheck(String nodeId, boolean check) {
        TreeNode n = find(nodeId);
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }

    /** Counts the nodes shown. */
    public int countNodes() {
        int n = 0;
        List<TreeNode> todo = new ArrayList<>(roots);
        while (!todo.isEmpty()) {
            TreeNode t = todo.remove(todo.size() - 1);
            n++;
            if (t.getChildren() != null) {
                todo.addAll(t.getChildren());
            }
        }
        return n;
    }
}
