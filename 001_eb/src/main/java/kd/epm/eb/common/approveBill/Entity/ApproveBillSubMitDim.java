/*
 * Serializable set of dimensions under which a report submission is made: the model, organization
 * and view, the period, version and data-type IDs and numbers, the templates, and a business model
 * ID. ApproveBillQuery filters existing bills on the model, organization, period, version, data
 * type and templates. ApproveBillCommon.getOrgMember uses the model, organization and view.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Set;

public class ApproveBillSubMitDim implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Model and organization must both be non-null for getOrgMember and the dimension-based bill
     * query to do anything; if either is null, those calls give null or an empty result.
     */
    private Long modelId;
    private Long orgId;
    /**
     * A null or 0 view makes getOrgMember look up the organization without a view; a view passed
     * to getOrgMember overrides this field.
     */
    private Long viewId;
    private String commitType;
    private Long yearPeriodId;
    private Long versionId;
    private Long dataTypeId;
    /**
     * Null or empty means the bill query does not filter on templates; otherwise a bill matches
     * when an entry of it uses one of these templates.
     */
    private Set<Long> tempIds;
    private Long bizModelId;
    private String dataTypeNumber;
    private String versionNumber;
    private String yearPeriodNumber;
    private String orgNumber;
    private String selectOrg;
    /** 全面预算提交时的期间、年（分开存放） */
    private Long periodId;
    private Long yearId;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setCommitType(String commitType) {
        this.commitType = commitType;
    }

    public Long getYearPeriodId() {
        return yearPeriodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Set<Long> getTempIds() {
        return tempIds;
    }

    public void setDataTypeId(Long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public void setYearPeriodId(Long yearPeriodId) {
        this.yearPeriodId = yearPeriodId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public void setYearPeriodNumber(String yearPeriodNumber) {
        this.yearPeriodNumber = yearPeriodNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public void setSelectOrg(String selectOrg) {
        this.selectOrg = selectOrg;
    }

    public void setTempIds(Set<Long> tempIds) {
        this.tempIds = tempIds;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public String getCommitType() {
        return commitType;
    }

    public String getSelectOrg() {
        return selectOrg;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getYearId() {
        return yearId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }
}
