package kd.epm.eb.formplugin.excel.excelEntity.reportQuery;

import java.io.Serializable;

/**
 * A node of the report query list the Excel client shows as a tree: a catalog, a data set or a solution, linked to
 * its parent by id and placed by long number (numbers joined with "!") and level (1 for a root).
 */
public class ExcelViewSolution implements Serializable {

    /**
     * Fixed so serialized nodes stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    /**
     * E.g. solution "S1" under catalog "C1" under root "R" has long number "R!C1!S1" and level 3.
     */
    private String longNumber;
    private String name;
    /**
     * Matched against the id of another node to place this one in the tree.
     */
    private Long parentId;
    /** 顺序 */
    private int desq;
    /**
     * 1 for a root, one more for each step down.
     */
    private int level;
    /** 展示类型：0维度集报表，1模型报表，2客户端报表 */
    private String type;
    private Long dataSetId;
    private Long bizScopeId;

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

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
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

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getBizScopeId() {
        return bizScopeId;
    }

    public void setBizScopeId(Long bizScopeId) {
        this.bizScopeId = bizScopeId;
    }
}
