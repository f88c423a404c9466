/*
 * Carries the criteria for report preparation lookups: sets of template and entity ids, plus
 * single model, period, data type and version ids. It only stores and returns these values, with
 * no checks or defaults.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.util.Set;

public class ReportPreparationFilter {

    private Set<Long> templateIdSet;
    private Set<Long> entityIdSet;
    private Long modelId;
    private Long periodId;

    private Long dataTypeId;

    private Long versionId;

    /**
     * There is no no-argument constructor, so every field must be given here. Null is accepted for
     * any argument and stored unchanged.
     */
    public ReportPreparationFilter(Set<Long> templateIdSet, Set<Long> entityIdSet, Long modelId, Long periodId, Long dataTypeId, Long versionId){
        this.templateIdSet = templateIdSet;
        this.entityIdSet = entityIdSet;
        this.modelId = modelId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
    }

    /**
     * Getters and setters pass the Set reference straight through. Changes a caller makes to a set
     * it supplied or received are therefore visible through this filter.
     */
    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public void setTemplateIdSet(Set<Long> templateIdSet) {
        this.templateIdSet = templateIdSet;
    }

    public Set<Long> getEntityIdSet() {
        return entityIdSet;
    }

    public void setEntityIdSet(Set<Long> entityIdSet) {
        this.entityIdSet = entityIdSet;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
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
