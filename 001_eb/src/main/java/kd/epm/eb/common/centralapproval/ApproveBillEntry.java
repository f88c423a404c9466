/*
 * One line of an approval bill, linking a report bill number to its template, entity and central
 * entity, all held as nullable ids.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;

public class ApproveBillEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reportBillNo;
    private Long template;
    private Long entity;
    /**
     * centralEntity is stored separately from entity, and nothing here requires the two to match
     * or to differ.
     */
    private Long centralEntity;

    public String getReportBillNo() {
        return reportBillNo;
    }

    public Long getTemplate() {
        return template;
    }

    public Long getEntity() {
        return entity;
    }

    public Long getCentralEntity() {
        return centralEntity;
    }

    public void setReportBillNo(String reportBillNo) {
        this.reportBillNo = reportBillNo;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public void setCentralEntity(Long centralEntity) {
        this.centralEntity = centralEntity;
    }
}
