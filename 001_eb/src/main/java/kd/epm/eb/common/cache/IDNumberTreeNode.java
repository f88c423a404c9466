/*
 * A mutable tree node that holds a fixed id and number and links to a parent and children. The two
 * directions are set separately: addChild does not set the child's parent and setParent does not
 * add a child, so whoever builds a tree must call both to keep the links consistent.
 */
package kd.epm.eb.common.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a member tree known by id and number, linked to its parent and children.
 */
public class IDNumberTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String number;
    private IDNumberTreeNode parent;
    /**
     * getChildren hands out this list itself, not a copy, so changes made through it change the
     * node.
     */
    private final List<IDNumberTreeNode> children = new ArrayList<>(4);

    public IDNumberTreeNode(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
    }

    public List<IDNumberTreeNode> getChildren() {
        return children;
    }

    public void addChild(IDNumberTreeNode child) {
        children.add(child);
    }
}
