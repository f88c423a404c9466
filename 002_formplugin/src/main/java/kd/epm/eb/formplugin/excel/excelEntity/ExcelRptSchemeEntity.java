/*
 * Carries one report scheme of a model: its id, number, name, status string and model id.
 * ExcelReportHelper.getRptScheme fills one per queried scheme row.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/**
 * A report scheme of a model (eb_rptscheme).
 */
public class ExcelRptSchemeEntity {

    private Long id;

    private String number;

    private String name;

    private String status;

    /**
     * modelId is not read from the scheme row; getRptScheme copies in the model id it filtered the
     * query by.
     */
    private Long modelId;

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
