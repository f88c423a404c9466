/*
 * Serializable carrier tying a user id to one approval step: the organization id string, node
 * name, approval record id, classification, bill number and a set of plan codes. The plan-code set
 * starts empty and grows through the two add methods; duplicates collapse because it is a HashSet.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class RejectUserDto implements Serializable {
    private Long userId;
    /**
     * 组织Id;占位符里的组织id
     */
    private String approveOrg;
    /**
     * 节点名称
     */
    private String approveNodeName;
    /**
     * 审批记录Id
     */
    private Long approveRecordId;
    /**
     * 审批类型
     */
    private String approveClassify;

    private  String billNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getApproveRecordId() {
        return approveRecordId;
    }

    public void setApproveRecordId(Long approveRecordId) {
        this.approveRecordId = approveRecordId;
    }

    /**
     * 校验方案编码集合
     */
    private Set<String> planCodeSet = new HashSet<>(16);

    public Set<String> getPlanCodeSet() {
        return planCodeSet;
    }

    /**
     * Replaces the set reference itself. After this call the add methods modify the caller's set,
     * and passing null makes them throw a NullPointerException.
     */
    public void setPlanCodeSet(Set<String> planCodeSet) {
        this.planCodeSet = planCodeSet;
    }

    /**
     * Merges into the existing set rather than replacing it. For example, {A} followed by adding
     * {A, B} gives {A, B}. A null argument throws a NullPointerException from addAll.
     */
    public void addaAllPlanCodeSet(Set<String> planCodeSet) {
        this.planCodeSet.addAll(planCodeSet);
    }

    /**
     * Adding a code already present leaves the set unchanged.
     */
    public void addPlanCodeSet(String planCode) {
        this.planCodeSet.add(planCode);
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getApproveOrg() {
        return approveOrg;
    }

    public void setApproveOrg(String approveOrg) {
        this.approveOrg = approveOrg;
    }

    public String getApproveNodeName() {
        return approveNodeName;
    }

    public void setApproveNodeName(String approveNodeName) {
        this.approveNodeName = approveNodeName;
    }

    public String getApproveClassify() {
        return approveClassify;
    }

    public void setApproveClassify(String approveClassify) {
        this.approveClassify = approveClassify;
    }
}
