// Stand-in for the host platform: a node of a tree view, with its children.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;
    private String longNumber;
    private String color;
    private boolean disabled;
    private String type;
    private boolean leaf;
    private String entityId;
    private String icon;
    private boolean checkable = true;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The children, or null when the node has none set. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** Adds a child (its parent id set to this node's id). */
    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        if (child.getParentid() == null) {
            child.setParentid(id);
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        if (nodes != null) {
            for (TreeNode n : nodes) {
                addChild(n);
            }
        }
    }

    /** This node or a descendant with that id, or null. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant down to {@code depth} levels with that id, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (Objects.equals(id, nodeId)) {
            return this;
        }
        if (children == null || depth <= 0) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Removes the descendant with that id (wherever it is below this node). */
    /** Deletes a descendant node; returns the node it was deleted from (null when there is none of the id). */
    public TreeNode deleteChildNode(String nodeId) {
        if (children == null) {
            return null;
        }
        if (children.removeIf(c -> Objects.equals(c.getId(), nodeId))) {
            return this;
        }
        for (TreeNode c : children) {
            TreeNode parent = c.deleteChildNode(nodeId);
            if (parent != null) {
                return parent;
            }
        }
        return null;
    }

    /** Adds to {@code hits} the descendants (and this node) whose text holds {@code search}, down to {@code depth} levels. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> hits, String search, int depth) {
        if (text != null && search != null && text.contains(search)) {
            hits.add(this);
        }
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(hits, search, depth - 1);
            }
        }
        return hits;
    }

    /** Opens (expands) or closes the node. */
    public void setExpend(boolean expend) {
        this.isOpened = expend;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    private String longText;

    public String getLongText() {
        return longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    /** The nodes from this one down to the descendant with that id (both included); empty when there is none. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (Objects.equals(id, nodeId)) {
            path.add(this);
            return path;
        }
        if (children != null) {
            for (TreeNode c : children) {
                List<TreeNode> sub = c.getChildPathNodes(nodeId);
                if (!sub.isEmpty()) {
                    path.add(this);
                    path.addAll(sub);
                    return path;
                }
            }
        }
        return path;
    }

    /** Applies the action to this node and its descendants down to {@code depth} levels (0: this node only). */
    public void iterate(int depth, java.util.function.Consumer<TreeNode> action) {
        action.accept(this);
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                c.iterate(depth - 1, action);
            }
        }
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
