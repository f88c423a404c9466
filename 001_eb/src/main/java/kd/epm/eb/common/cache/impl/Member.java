package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

/**
 * A cached dimension member, as read from the dimension's member entity.
 */
public class Member implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long parentId;
    private String longNumber;
    private int level;
    private boolean leaf;
    private String aggType;
    private boolean agg;
    private String use;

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

    public Long getParentId() {
        return parentId;
    }

    void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getLongNumber() {
        return longNumber;
    }

    void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * 汇总方式 (aggoprt)
     */
    public String getAggType() {
        return aggType;
    }

    void setAggType(String aggType) {
        this.aggType = aggType;
    }

    /**
     * Whether a metric member aggregates (isagg).
     */
    public boolean hasAgg() {
        return agg;
    }

    void setAgg(boolean agg) {
        this.agg = agg;
    }

    /**
     * 用途 of a metric member.
     */
    public String getUse() {
        return use;
    }

    void setUse(String use) {
        this.use = use;
    }
}
