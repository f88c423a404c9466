/*
 * Immutable pair of a member's long number and its leaf flag.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

/**
 * 维度成员的长编码（前后加 "!"，便于按包含判断上下级）和是否叶子。
 */
public class DimMemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String longNumber;
    private final boolean leaf;

    /**
     * Parameter order is leaf first and then longNumber, the reverse of the field order, so
     * swapped arguments do not compile only when the types differ.
     */
    public DimMemberInfo(boolean leaf, String longNumber) {
        this.leaf = leaf;
        this.longNumber = longNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }
}
