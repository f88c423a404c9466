package kd.epm.eb.common.applybill;

/**
 * 调整记录的显示类型。
 */
public enum AdjustShowTypeEnum {
    /** 调整 */
    Adjust,
    /** 审批中的调整 */
    ApproveAdjust;

}
