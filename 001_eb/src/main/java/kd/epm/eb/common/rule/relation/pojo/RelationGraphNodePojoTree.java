package kd.epm.eb.common.rule.relation.pojo;

import java.io.Serializable;

/**
 * A node of a tree built over graph nodes. childrenList starts as an empty list, so leaves need no
 * null check unless setChildrenList was given null.
 */
public class RelationGraphNodePojoTree implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The graph node's id. */
    private String currentString;
    /** The node's depth below the tree's root (the root is 0). */
    private Integer deepInteger;
    /** The node's position among its siblings. */
    private Integer orderInteger;

    public String getCurrentString() {
        return currentString;
    }

    public void setCurrentString(String currentString) {
        this.currentString = currentString;
    }

    public Integer getDeepInteger() {
        return deepInteger;
    }

    public void setDeepInteger(Integer deepInteger) {
        this.deepInteger = deepInteger;
    }

    public Integer getOrderInteger() {
        return orderInteger;
    }

    public void setOrderInteger(Integer orderInteger) {
        this.orderInteger = orderInteger;
    }

    /** The node's children in the tree (successors placed under it). */
    private java.util.List<RelationGraphNodePojoTree> childrenList = new java.util.ArrayList<>();

    public java.util.List<RelationGraphNodePojoTree> getChildrenList() {
        return childrenList;
    }

    /**
     * Keeps the caller's list itself; passing null makes getChildrenList return null.
     */
    public void setChildrenList(java.util.List<RelationGraphNodePojoTree> childrenList) {
        this.childrenList = childrenList;
    }
}
