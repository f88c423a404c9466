/*
 * The approvers map groups ApproverDto settings under ApproverTypeEnum keys, so USER, ROLE and
 * RELATION settings are each found by their type. The central plan ids, templates, name and number
 * complete the plan, all through plain accessors.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;

/**
 * 审批方案：是否集中审批（集中审批时按所引用的集中审批方案定审批人），各类审批人及适用的模板。
 */
public class ApprovePlan implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> centralPlans;
    /**
     * A type with no entry has no approvers of that source. The map may hold any subset of the
     * three types and is null until set.
     */
    private Map<ApproverTypeEnum, List<ApproverDto>> approvers;
    private String number;
    private Set<Long> templates;
    private String name;
    /**
     * cenApprove is a primitive boolean, so an unset plan reads false.
     */
    private boolean cenApprove;

    public List<Long> getCentralPlans() {
        return centralPlans;
    }

    public void setCentralPlans(List<Long> centralPlans) {
        this.centralPlans = centralPlans;
    }

    public Map<ApproverTypeEnum, List<ApproverDto>> getApprovers() {
        return approvers;
    }

    public void setApprovers(Map<ApproverTypeEnum, List<ApproverDto>> approvers) {
        this.approvers = approvers;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCenApprove() {
        return cenApprove;
    }

    public void setCenApprove(boolean cenApprove) {
        this.cenApprove = cenApprove;
    }
}
