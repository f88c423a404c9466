/*
 * Immutable request: every field is final and set by the single constructor.
 * ReportProcessAggService.updateReportProcessStatus selects rows by model, templates, entity,
 * period, data type and version. It then writes the status and approveBillId onto every matched
 * row.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.io.Serializable;
import java.util.Set;

import kd.epm.eb.common.enums.BgTaskStateEnum;

/**
 * 更新报表流程状态的请求：体系、组织视图、模板集合、组织、期间、数据类型、版本下的报表流程改为目标状态，
 * 并关联到给定的审批单（0 表示不关联）。
 */
public class UpdateRptProcessStatusRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long entityViewId;
    /**
     * A null or empty set makes updateReportProcessStatus return without any query.
     */
    private final Set<Long> templateIdSet;
    private final Long entityId;
    private final Long periodId;
    private final Long dataTypeId;
    private final Long versionId;
    /**
     * A primitive long, so it cannot be null. The value is written to approvebill as given, so
     * passing 0 clears any earlier link on the matched rows.
     */
    private final long approveBillId;
    /**
     * A null status ends the update with no change; UNDERWAY also stamps the submitter, the
     * submitting entity and the date.
     */
    private final BgTaskStateEnum status;

    public UpdateRptProcessStatusRequest(Long modelId, Long entityViewId, Set<Long> templateIdSet, Long entityId,
            Long periodId, Long dataTypeId, Long versionId, long approveBillId, BgTaskStateEnum status) {
        this.modelId = modelId;
        this.entityViewId = entityViewId;
        this.templateIdSet = templateIdSet;
        this.entityId = entityId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.approveBillId = approveBillId;
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Set<Long> getTemplateIdSet() {
        return templateIdSet;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public long getApproveBillId() {
        return approveBillId;
    }

    public BgTaskStateEnum getStatus() {
        return status;
    }
}
