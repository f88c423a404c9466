package kd.epm.eb.common.approveBill.Entity;

import java.io.Serializable;
import java.util.Set;

public class ApproveBillSubMitDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private Long orgId;
    private Long viewId;
    private String commitType;
    private Long yearPeriodId;
    private Long versionId;
    private Long dataTypeId;
    private Set<Long> tempIds;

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
}
