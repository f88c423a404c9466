package kd.epm.eb.common.centralapproval;

/**
 * 审批方案中审批人的来源：指定用户、角色（按单据组织取角色下的用户）、与参考人的汇报关系。
 */
public enum ApproverTypeEnum {
    /** 指定用户 */
    USER,
    /** 角色 */
    ROLE,
    /** 汇报关系 */
    RELATION
}
