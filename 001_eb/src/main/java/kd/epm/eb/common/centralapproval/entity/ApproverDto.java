/*
 * One approver setting of a plan, stored in ApprovePlan's approvers map under its
 * ApproverTypeEnum. Which fields matter depends on that type.
 */
package kd.epm.eb.common.centralapproval.entity;

import java.io.Serializable;

/**
 * 审批方案的一个审批人设置：用户或角色 id；角色时取单据上 billOrgKey 字段的组织；
 * 汇报关系时取单据上 referencePerson 字段的用户及其关系 relation。
 */
public class ApproverDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long approverId;
    private String billOrgKey;
    private String referencePerson;
    /**
     * relation holds an ApproverRelationEnum ordinal. Unset, it reads 0 (ONESELF), and getByIndex
     * turns any value outside 0..4 into null.
     */
    private int relation;

    public Long getApproverId() {
        return approverId;
    }

    public void setApproverId(Long approverId) {
        this.approverId = approverId;
    }

    public String getBillOrgKey() {
        return billOrgKey;
    }

    public void setBillOrgKey(String billOrgKey) {
        this.billOrgKey = billOrgKey;
    }

    public String getReferencePerson() {
        return referencePerson;
    }

    public void setReferencePerson(String referencePerson) {
        this.referencePerson = referencePerson;
    }

    public int getRelation() {
        return relation;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }
}
