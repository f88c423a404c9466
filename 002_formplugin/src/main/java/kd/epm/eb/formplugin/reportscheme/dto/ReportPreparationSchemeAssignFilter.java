/*
 * Carries the scheme, period, data type and version ids used as criteria for scheme assignment
 * lookups. It stores and returns them without checks.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

public class ReportPreparationSchemeAssignFilter {
    private Long schemeId;
    private Long periodId;

    private Long dataTypeId;

    private Long versionId;

    /**
     * The only constructor needs all four ids. Nulls are stored as given, and setters can replace
     * any value later.
     */
    public ReportPreparationSchemeAssignFilter(Long schemeId, Long periodId, Long dataTypeId, Long versionId){
        this.schemeId = schemeId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }
}
