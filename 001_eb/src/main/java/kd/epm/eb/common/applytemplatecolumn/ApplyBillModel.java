/*
 * Holds a bill header as boxed ids, a bill number and Date values, each with a getter and setter.
 * Every field starts null, since none is primitive.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.Date;

public class ApplyBillModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Ids are Long rather than long, so an unset id reads as null, not 0.
     */
    private Long applyOrgId;
    private Long yearId;
    private String billNumber;
    /**
     * Date is mutable and the getters return the stored object, so changing a returned Date also
     * changes this model.
     */
    private Date applyDate;
    private Long applyerId;
    private Long createrId;
    private Date createDate;
    private Long modifierId;
    private Date modifyDate;
    private Long auditorId;

    public Long getApplyOrgId() {
        return applyOrgId;
    }

    public Long getYearId() {
        return yearId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public Long getApplyerId() {
        return applyerId;
    }

    public Long getCreaterId() {
        return createrId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public Long getAuditorId() {
        return auditorId;
    }

    public void setApplyOrgId(Long applyOrgId) {
        this.applyOrgId = applyOrgId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    /**
     * No ordering between applyDate, createDate and modifyDate is checked here, and each setter
     * stores its value alone.
     */
    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public void setApplyerId(Long applyerId) {
        this.applyerId = applyerId;
    }

    public void setCreaterId(Long createrId) {
        this.createrId = createrId;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public void setAuditorId(Long auditorId) {
        this.auditorId = auditorId;
    }
}
