/*
 * Carries one adjustment record of a central approval: per-column before and after values, the
 * dimension members of the cell, and the bill, plans, scheme, approver, organization, time, adjust
 * type and template it belongs to. Every field is a reference type with plain accessors, so
 * nothing here validates or defaults it.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AppAdjustRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds one AdjustRecordColInfo per column. It is null until set, so code that iterates it has
     * to check for null.
     */
    private List<AdjustRecordColInfo> colDataInfos;
    /**
     * Maps string keys to Long member ids. The setter stores the caller's map by reference, so
     * later changes made by the caller show through.
     */
    private Map<String, Long> dimMemberMap;
    private Long model;
    private String approveBill;
    private String rejectBillNo;
    /**
     * Plans and scheme are single strings here, while CentralAppShowInfo holds them as sets. How a
     * set becomes this string is decided by the code that fills the record.
     */
    private String curPlans;
    private String curCentralScheme;
    /**
     * Approver, org and template are Long ids, which lets them stay null when unset.
     */
    private Long approver;
    private Long org;
    /**
     * The Date is mutable and stored by reference, so changing the passed Date afterwards also
     * changes this record.
     */
    private Date approveTime;
    private String adjustType;
    private Long template;

    public List<AdjustRecordColInfo> getColDataInfos() {
        return colDataInfos;
    }

    public Map<String, Long> getDimMemberMap() {
        return dimMemberMap;
    }

    public Long getModel() {
        return model;
    }

    public String getApproveBill() {
        return approveBill;
    }

    public String getRejectBillNo() {
        return rejectBillNo;
    }

    public String getCurPlans() {
        return curPlans;
    }

    public String getCurCentralScheme() {
        return curCentralScheme;
    }

    public Long getApprover() {
        return approver;
    }

    public Long getOrg() {
        return org;
    }

    public Date getApproveTime() {
        return approveTime;
    }

    public String getAdjustType() {
        return adjustType;
    }

    public Long getTemplate() {
        return template;
    }

    public void setColDataInfos(List<AdjustRecordColInfo> colDataInfos) {
        this.colDataInfos = colDataInfos;
    }

    public void setDimMemberMap(Map<String, Long> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public void setApproveBill(String approveBill) {
        this.approveBill = approveBill;
    }

    public void setRejectBillNo(String rejectBillNo) {
        this.rejectBillNo = rejectBillNo;
    }

    public void setCurPlans(String curPlans) {
        this.curPlans = curPlans;
    }

    public void setCurCentralScheme(String curCentralScheme) {
        this.curCentralScheme = curCentralScheme;
    }

    public void setApprover(Long approver) {
        this.approver = approver;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setApproveTime(Date approveTime) {
        this.approveTime = approveTime;
    }

    public void setAdjustType(String adjustType) {
        this.adjustType = adjustType;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }
}
