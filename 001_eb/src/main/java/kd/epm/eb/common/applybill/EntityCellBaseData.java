/*
 * Holds one entry cell's tree position, open and group state, and member identity, all mutable.
 * clone gives a field-by-field copy that the caller can then adjust without touching the source
 * cell.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class EntityCellBaseData implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private int level;
    private boolean opened;
    /**
     * Starts null, not CellGroupStatusEnum.NONE, until setGroupStatus is called.
     */
    private CellGroupStatusEnum groupStatus;
    private String number;
    private String name;
    private boolean leaf;
    private Long id;
    /**
     * Write-only here, since there is no getter for fromKey.
     */
    private String fromKey;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public CellGroupStatusEnum getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(CellGroupStatusEnum groupStatus) {
        this.groupStatus = groupStatus;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setFromKey(String fromKey) {
        this.fromKey = fromKey;
    }

    /** A copy of this cell (a child row starts from its parent's cell). */
    @Override
    public EntityCellBaseData clone() {
        try {
            // Object.clone copies each field. The Long, String and enum values it shares are
            // immutable, so changing the copy's fields leaves the original unchanged.
            return (EntityCellBaseData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable. Wrapping it as unchecked
            // spares callers a try block.
            throw new IllegalStateException(e);
        }
    }
}
