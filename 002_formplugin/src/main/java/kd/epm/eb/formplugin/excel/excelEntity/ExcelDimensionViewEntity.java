/*
 * Carries one view of a dimension: its own id, number and name, the id and number of its dimension
 * and a usage string. The setters store values without checks.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A view of a dimension (eb_dimensionview), e.g. a consolidation scheme.
 */
public class ExcelDimensionViewEntity {

    private Long id;

    private String number;

    private String name;

    private Long dimensionId;

    private String dimensionNumber;

    /**
     * usage is a free string; nothing in this class limits it to a fixed set of values, so it
     * holds whatever the filling code assigns.
     */
    private String usage;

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

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }
}
