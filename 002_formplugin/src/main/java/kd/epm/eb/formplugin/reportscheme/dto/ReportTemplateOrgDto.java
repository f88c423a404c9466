/*
 * Describes one pairing of a report template and an organization, together with a scheme
 * assignment id and the loaded scheme and organization objects. It has no constructor or logic,
 * and values arrive only through setters. Nothing keeps the ids and objects consistent with each
 * other.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报表模板组织
 * */
public class ReportTemplateOrgDto {

    private DynamicObject schemeEntity;
    private Long schemeAssignId; //分配计划id
    /**
     * id is its own field, distinct from templateId, orgId and schemeAssignId; the class never
     * sets one of them from another.
     */
    private Long id;
    private Long templateId;
    private Long orgId;
    private Long orgViewId;
    private DynamicObject orgDynamicObj;
    /**
     * A primitive int, so it reads 0 when never set, whereas every Long field reads null. A caller
     * cannot tell an explicit 0 from an unset value.
     */
    private int orgrange;
    /**
     * Stored independently of orgId and orgDynamicObj; it is not looked up or checked against
     * them.
     */
    private String orgNumber;

    public DynamicObject getOrgDynamicObj() {
        return orgDynamicObj;
    }

    public void setOrgDynamicObj(DynamicObject orgDynamicObj) {
        this.orgDynamicObj = orgDynamicObj;
    }

    public DynamicObject getSchemeEntity() {
        return schemeEntity;
    }

    public void setSchemeEntity(DynamicObject schemeEntity) {
        this.schemeEntity = schemeEntity;
    }

    public Long getSchemeAssignId() {
        return schemeAssignId;
    }

    public void setSchemeAssignId(Long schemeAssignId) {
        this.schemeAssignId = schemeAssignId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public int getOrgrange() {
        return orgrange;
    }

    public void setOrgrange(int orgrange) {
        this.orgrange = orgrange;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }
}
