/*
 * Bean for one audit trail member setting of a column: member id, member number and use.
 * ApplyTemplateColCfgEntity.convertToDynamic copies each one into a row of its entry.
 */
package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;

public class ApplyTemplateAtCfgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset member id is written as 0 by convertToDynamic.
     */
    private long auditTrailMemId;
    private String auditTrailMemNum;
    private String auditTrailUse;

    public long getAuditTrailMemId() {
        return auditTrailMemId;
    }

    public void setAuditTrailMemId(long auditTrailMemId) {
        this.auditTrailMemId = auditTrailMemId;
    }

    public String getAuditTrailMemNum() {
        return auditTrailMemNum;
    }

    public void setAuditTrailMemNum(String auditTrailMemNum) {
        this.auditTrailMemNum = auditTrailMemNum;
    }

    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }
}
