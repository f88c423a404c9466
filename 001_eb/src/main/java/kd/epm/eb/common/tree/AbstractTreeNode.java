/*
 * Base tree node whose id, number, name and data are set only by the constructor. Parent and child
 * links are made together, and only through addChild. getChildren returns the node's own set, or
 * null for a node with no children.
 */
package kd.epm.eb.common.tree;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A tree node that holds its values and links; its children stay null until one is added.
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private T data;
    private AbstractTreeNode<T> parent;
    /**
     * Created on the first addChild. As a LinkedHashSet it keeps children in insertion order, and
     * adding the same node again leaves one entry.
     */
    private Set<AbstractTreeNode<T>> children;

    protected AbstractTreeNode(Long id, String number, String name, T data) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.data = data;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public AbstractTreeNode<T> getParent() {
        return parent;
    }

    @Override
    public Set<AbstractTreeNode<T>> getChildren() {
        return children;
    }

    /**
     * Adds a child and makes this node its parent.
     */
    public void addChild(AbstractTreeNode<T> child) {
        if (children == null) {
            children = new LinkedHashSet<>(8);
        }
        // Only the child's parent link is changed here. A child already held by another node stays
        // in that node's set.
        child.parent = this;
        children.add(child);
    }
}
