package kd.epm.eb.common.applybill;

/**
 * 申请单分录的汇总范围：所有上级或行上的上级。
 */
public enum AggTypeEnum {
    /** 全部 */
    ALL,
    /** 行上级 */
    ROWPARENTS;

}
