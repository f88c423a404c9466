/*
 * Holds one dimension member's identity, its place in the member tree and its aggregation, storage
 * and disabled settings as a plain mutable bean for the Excel client. Each getter returns whatever
 * its setter last stored, with no checks or conversion. The boxed Long fields start as null, but
 * the int and boolean fields start as 0 and false. So an unset level, sequence, leaf flag or
 * disable flag reads the same as an explicit zero or false.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * One dimension member of a model as the Excel client shows it (from the model cache).
 */
public class ExcelDimMemberEntity {

    private Long id;

    private String number;

    private String name;

    /**
     * The owning dimension is kept both as an id and as a number, and the two setters change only
     * their own field.
     */
    private Long dimensionId;

    private String dimensionNumber;

    /**
     * parentId and parentNumber are stored separately, and nothing here checks that they name the
     * same parent member.
     */
    private Long parentId;

    private String parentNumber;

    private String longNumber;

    /** 层级 */
    private int level;

    private boolean leaf;

    private int seq;

    /** 汇总方式 */
    private String aggType;

    /** 存储类型 */
    private String storageType;

    private boolean disable;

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

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
