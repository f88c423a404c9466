/*
 * Holds one row of a report preparation list: the scheme, template and organization it concerns,
 * who modified or submitted it, and its status and process. Most references appear twice, as a
 * Long id and as a loaded object, and callers fill each one through setters. There is no
 * constructor or logic, so every field starts null until it is set.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Member;

public class ReportPreparationListDto implements Serializable {

    private DynamicObject schemeEntity;

    /**
     * Kept as a String, so readers get whatever format the caller wrote. No date parsing or
     * validation happens here.
     */
    private String modifyDate;
    /**
     * modifierId and modifierDynamicObj are set independently, and changing one never updates the
     * other. A caller that replaces the id must also replace or clear the object.
     */
    private Long modifierId;
    private DynamicObject modifierDynamicObj;
    /**
     * A free-form String; this class does not restrict which values may appear.
     */
    private String status;
    private Long processId;
    private DynamicObject processDynamicObj;
    private Long submitUserId;
    private DynamicObject submitUserEntity;
    /**
     * Like the other id pairs, templateId and templateEntity are independent fields.
     */
    private Long templateId;
    /**
     * Separate from modifierId and submitUserId; the class neither relates nor compares the three
     * user ids.
     */
    private Long userId;

    private Long schemeAssignId;//分配计划id

    private Long orgId;  // 组织id
    private Long orgViewId;
    /**
     * The organization appears both as a Member and as a DynamicObject beside orgId. Each is set
     * on its own, so either may be null while the other is filled.
     */
    private Member orgEntity;
    private DynamicObject orgDynamicObj;
    private DynamicObject templateEntity;

    private String schemeOrgNumber;   // 组织number

    public DynamicObject getOrgDynamicObj() {
        return orgDynamicObj;
    }

    public void setOrgDynamicObj(DynamicObject orgDynamicObj) {
        this.orgDynamicObj = orgDynamicObj;
    }

    public DynamicObject getModifierDynamicObj() {
        return modifierDynamicObj;
    }

    public void setModifierDynamicObj(DynamicObject modifierDynamicObj) {
        this.modifierDynamicObj = modifierDynamicObj;
    }

    public DynamicObject getProcessDynamicObj() {
        return processDynamicObj;
    }

    public void setProcessDynamicObj(DynamicObject processDynamicObj) {
        this.processDynamicObj = processDynamicObj;
    }

    public DynamicObject getSchemeEntity() {
        return schemeEntity;
    }

    public void setSchemeEntity(DynamicObject schemeEntity) {
        this.schemeEntity = schemeEntity;
    }

    public Long getSubmitUserId() {
        return submitUserId;
    }

    public void setSubmitUserId(Long submitUserId) {
        this.submitUserId = submitUserId;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DynamicObject getSubmitUserEntity() {
        return submitUserEntity;
    }

    public void setSubmitUserEntity(DynamicObject submitUserEntity) {
        this.submitUserEntity = submitUserEntity;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public DynamicObject getTemplateEntity() {
        return templateEntity;
    }

    public void setTemplateEntity(DynamicObject templateEntity) {
        this.templateEntity = templateEntity;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }


    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Member getOrgEntity() {
        return orgEntity;
    }

    public void setOrgEntity(Member orgEntity) {
        this.orgEntity = orgEntity;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getSchemeOrgNumber() {
        return schemeOrgNumber;
    }

    public void setSchemeOrgNumber(String schemeOrgNumber) {
        this.schemeOrgNumber = schemeOrgNumber;
    }
}
