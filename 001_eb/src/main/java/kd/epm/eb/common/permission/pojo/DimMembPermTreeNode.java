package kd.epm.eb.common.permission.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * A member of a dimension's tree with the permissions that some users (or user groups) have on
 * it: one permission value (DimMembPermType bits, inherited ones included) per user, by the index
 * of the user in the list the tree was built for.
 */
public class DimMembPermTreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long membId;
    private final String membNumber;
    private final String membName;
    /**
     * One entry per user, in the order of the user list; the array is kept as passed, not copied.
     */
    private final byte[] permVals;
    private final List<DimMembPermTreeNode> children = new ArrayList<>(4);

    public DimMembPermTreeNode(Long membId, String membNumber, String membName, byte[] permVals) {
        this.membId = membId;
        this.membNumber = membNumber;
        this.membName = membName;
        this.permVals = permVals;
    }

    public Long getMembId() {
        return membId;
    }

    public String getMembNumber() {
        return membNumber;
    }

    public String getMembName() {
        return membName;
    }

    public byte[] getPermVals() {
        return permVals;
    }

    public List<DimMembPermTreeNode> getChildren() {
        return children;
    }

    /** Whether the user at the index has the permission (write holds read). */
    public boolean hasPerm(DimMembPermType permType, int userIndex) {
        // An index outside the array gives false instead of throwing.
        return userIndex >= 0 && userIndex < permVals.length && permType.isIn(permVals[userIndex]);
    }

    /** Whether any of the users has the permission. */
    public boolean hasPerm(DimMembPermType permType) {
        for (int i = 0; i < permVals.length; i++) {
            if (hasPerm(permType, i)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the permissions of the user at the index pass down to the member's children. */
    public boolean canExtends(int userIndex) {
        // Tests the extends bit alone; write or other bits do not make a permission pass down.
        return userIndex >= 0 && userIndex < permVals.length && DimMembPermType.DATAPERMEXTENDS.hasPerm(permVals[userIndex]);
    }

    /** Visits this node and its descendants, depth first, down to the given number of levels. */
    public void iterate(int depth, Consumer<DimMembPermTreeNode> action) {
        // Depth 1 visits only this node, depth 2 this node and its children; 0 or less visits
        // nothing.
        if (depth <= 0) {
            return;
        }
        // The node is visited before its children.
        action.accept(this);
        for (DimMembPermTreeNode child : children) {
            child.iterate(depth - 1, action);
        }
    }
}
