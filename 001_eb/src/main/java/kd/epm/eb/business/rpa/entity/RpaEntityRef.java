/*
 * Plain mutable holder for one organisation referenced by an RPA integration. It holds the model,
 * the integration id, the organisation's entity id, a company number and name kept as text, a
 * report type, and the last modifier with the time of the change. All fields are nullable objects
 * and start as null. It does not implement Serializable.
 */
package kd.epm.eb.business.rpa.entity;

import java.util.Date;

/**
 * RPA 集成方案引用的组织
 */
public class RpaEntityRef {

    private Long id;
    private Long model;
    /**
     * The id of the RPA integration that makes this reference.
     */
    private Long rpaInteId;
    private Long entityId;
    /**
     * Stored as text alongside entityId; nothing here keeps the two in step.
     */
    private String corpNumber;
    private String corpName;
    private String reportType;
    /**
     * A user id, paired with modifyTime.
     */
    private Long modifier;
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getCorpNumber() {
        return corpNumber;
    }

    public void setCorpNumber(String corpNumber) {
        this.corpNumber = corpNumber;
    }

    public String getCorpName() {
        return corpName;
    }

    public void setCorpName(String corpName) {
        this.corpName = corpName;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
