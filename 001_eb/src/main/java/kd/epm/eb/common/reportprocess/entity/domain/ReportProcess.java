/*
 * Represents one stored report process row. createProcessFromDynamicObjectV2 builds it from a
 * query row and derives reportProcessCombination through buildCombination. That key joins the
 * model, template, entity, period, data type and version ids, and ReportProcessAggService uses it
 * to detect rows that already exist and to key maps. The ids have no setters after construction.
 * Only the view id, the submitter and submitting-entity names, the bill number and the process
 * quote can be filled in later.
 */
package kd.epm.eb.common.reportprocess.entity.domain;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * 报表流程（eb_reportprocess）：一个模板在一个组织、期间、数据类型、版本下的编报进度（status 为
 * BgTaskStateEnum 的编码）、提交信息及关联的审批单。
 */
public class ReportProcess implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long entityId;
    private Long versionId;
    private Long dataTypeId;
    private Long periodId;
    private Long id;
    private String status;
    private Long templateId;
    private Long submitUser;
    private Long modifier;
    private Date submitDate;
    /**
     * Not read from the query row; stays null until a caller fills it through its setter, as
     * getReportProcessListWithOtherMsg does.
     */
    private String submitUserName;
    private String submitEntityName;
    private String billno;
    /**
     * Not read from the row; a caller sets it afterwards, for example to the view of the request
     * that found the row.
     */
    private Long entityViewId;
    /**
     * Computed once when the row is read. No id has a setter, so the key cannot fall out of step
     * with the ids it was built from.
     */
    private String reportProcessCombination;
    private Long approveBillId;
    private Long modelId;
    private ReportProcessQuote processQuote;
    private Long submitEntityId;
    private Date modifyDate;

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

    public Long getSubmitUser() {
        return submitUser;
    }

    public Long getModifier() {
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

    public String getBillno() {
        return billno;
    }

    public Long getEntityViewId() {
        return entityViewId;
    }

    public String getReportProcessCombination() {
        return reportProcessCombination;
    }

    public Long getApproveBillId() {
        return approveBillId;
    }

    public Long getModelId() {
        return modelId;
    }

    /** 打开报表时的来源：流程类型、方案或任务、方案分配及组织视图。 */
    public void setProcessQuote(ReportProcessQuote processQuote) {
        this.processQuote = processQuote;
    }

    public ReportProcessQuote getProcessQuote() {
        return processQuote;
    }

    public Long getSubmitEntityId() {
        return submitEntityId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setEntityViewId(Long entityViewId) {
        this.entityViewId = entityViewId;
    }

    public void setSubmitUserName(String submitUserName) {
        this.submitUserName = submitUserName;
    }

    public void setSubmitEntityName(String submitEntityName) {
        this.submitEntityName = submitEntityName;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * 维度组合键：体系#模板#组织#期间#数据类型#版本（与任务列表行的键同序）。
     */
    public static String buildCombination(Long modelId, Long templateId, Long entityId, Long periodId, Long dataTypeId,
            Long versionId) {
        // Plain concatenation turns a null id into the text null. For example, ids 1,2,3,4,5,6
        // give 1#2#3#4#5#6, and 1,2,null,4,5,6 gives 1#2#null#4#5#6. Keys match only when both
        // sides pass the ids in this order.
        return modelId + "#" + templateId + "#" + entityId + "#" + periodId + "#" + dataTypeId + "#" + versionId;
    }

    /**
     * 由 eb_reportprocess 的查询行（基础资料字段为 ID：id, template, entity, version, datatype, period,
     * status, model, submitdate, submituser, submitentity, modifier, modifydate, approvebill）构建。
     */
    public static ReportProcess createProcessFromDynamicObjectV2(DynamicObject obj) {
        // Columns are read by these exact aliases, so the query must select each of them under the
        // same name, as the service's SELECT does.
        ReportProcess process = new ReportProcess();
        process.id = obj.getLong("id");
        process.modelId = obj.getLong("model");
        process.templateId = obj.getLong("template");
        process.entityId = obj.getLong("entity");
        process.periodId = obj.getLong("period");
        process.dataTypeId = obj.getLong("datatype");
        process.versionId = obj.getLong("version");
        // Kept as the stored string, with no conversion to an enum.
        process.status = obj.getString("status");
        process.submitDate = obj.getDate("submitdate");
        process.submitUser = obj.getLong("submituser");
        process.submitEntityId = obj.getLong("submitentity");
        process.modifier = obj.getLong("modifier");
        process.modifyDate = obj.getDate("modifydate");
        process.approveBillId = obj.getLong("approvebill");
        // Built last, after all six ids have been read, so the key reflects this row's values.
        process.reportProcessCombination = buildCombination(process.modelId, process.templateId, process.entityId,
                process.periodId, process.dataTypeId, process.versionId);
        return process;
    }
}
