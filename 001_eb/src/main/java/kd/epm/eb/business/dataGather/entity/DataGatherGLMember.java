/*
 * Plain mutable holder for one general-ledger base-data member, such as an organization or an
 * accounting-dimension value, with its id, number, name, long number, parent id, leaf flag, level
 * and ancestor members. Every field has a getter and a setter with no checks, so nulls pass
 * through unchanged.
 */
package kd.epm.eb.business.dataGather.entity;

import java.util.Collection;

/**
 * 总账基础资料成员（组织、核算维度值），带上级成员
 */
public class DataGatherGLMember {

    private Long id;
    private String number;
    private String name;
    private String longNumber;
    private Long parentId;
    private boolean leaf;
    private int level;
    /**
     * Ancestor members of this member. The setter stores the given collection reference, so later
     * changes the caller makes to that collection show through here.
     */
    private Collection<DataGatherGLMember> parentMembers;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Collection<DataGatherGLMember> getParentMembers() {
        return parentMembers;
    }

    public void setParentMembers(Collection<DataGatherGLMember> parentMembers) {
        this.parentMembers = parentMembers;
    }
}
