/*
 * Carries one custom property of a dimension: its own id, number and name, plus the id and number
 * of the dimension it belongs to. Setters store values unchecked. Every field is a reference type,
 * so any field never set reads as null.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A custom property of a dimension (eb_customproperty).
 */
public class ExcelDimPropertyEntity {

    private Long id;

    private String number;

    private String name;

    private Long dimensionId;

    private String dimensionNumber;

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
}
