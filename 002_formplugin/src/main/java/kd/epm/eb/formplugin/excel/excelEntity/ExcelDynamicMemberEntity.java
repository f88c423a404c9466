/*
 * Pairs the selection side of a member lookup (dimension number, base member and range) with one
 * resulting member's identity, parent number and leaf flag. Each found member thus carries the
 * selection that produced it.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A member found by a member range (dynamic) or named as it is (static).
 */
public class ExcelDynamicMemberEntity {

    private String dimensionNumber;

    /** 选择的基准成员 */
    private String baseNumber;

    /** 范围，RangeEnum的值；静态成员为0 */
    private int range;

    /**
     * The fields from id on describe the found member itself, while baseNumber and range describe
     * the selection. For a static member range stays 0, which is also what an object gets when
     * setRange is never called.
     */
    private Long id;

    private String number;

    private String name;

    private String parentNumber;

    /**
     * leaf is primitive, so it reads false until set.
     */
    private boolean leaf;

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getBaseNumber() {
        return baseNumber;
    }

    public void setBaseNumber(String baseNumber) {
        this.baseNumber = baseNumber;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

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

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }
}
