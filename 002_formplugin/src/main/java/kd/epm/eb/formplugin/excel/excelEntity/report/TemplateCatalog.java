/*
 * Carries one node of a model's template catalog tree, filled by
 * ExcelReportHelper.getExcelReportList from one catalog row. Each node links to its parent only
 * through parentId, while longNumber and level give its place in the tree.
 */
package kd.epm.eb.formplugin.excel.excelEntity.report;

/**
 * A node of the template catalog tree of a model (eb_templatecatalog).
 */
public class TemplateCatalog {

    private Long id;

    private String number;

    private String name;

    private Long parentId;

    private String longNumber;

    private int level;

    /**
     * sequence orders siblings. getExcelReportList sorts rows by level and then sequence, so all
     * level-1 nodes arrive before any level-2 node, each group in sequence order.
     */
    private int sequence;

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

    public void setParentId(Long parentId) {
        this.parentId = parentId;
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

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
