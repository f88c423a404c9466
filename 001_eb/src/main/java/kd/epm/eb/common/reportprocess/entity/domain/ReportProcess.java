package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.Date;

public class ReportProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entityId;
    private Long versionId;
    private Long dataTypeId;
    private Long periodId;
    private Long id;
    private String status;
    private Long templateId;
    private Object submitUser; // TYPE? UNKNOWN
    private Object modifier; // TYPE? UNKNOWN
    private Date submitDate;
    private String submitUserName;
    private String submitEntityName;
    private Object billno; // TYPE? UNKNOWN
    private Long entityViewId;
    private Object reportProcessCombination; // TYPE? UNKNOWN
    private Long approveBillId;
    private Long modelId;

    public Long getEntityId() {
        return entityId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Object getSubmitUser() {
        return submitUser;
    }

    public Object getModifier() {
        return modifier;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public String getSubmitUserName() {
        return submitUserName;
    }

    public String getSubmitEntityName() {
        return submitEntityName;
    }

    public Object getBillno() {
        return billno;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public Object getReportProcessCombination() {
        return reportProcessCombination;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Long getModelId() {
        return modelId;
    }

    // TODO-MEMBERS: S method createProcessFromDynamicObjectV2(DynamicObject)
}
