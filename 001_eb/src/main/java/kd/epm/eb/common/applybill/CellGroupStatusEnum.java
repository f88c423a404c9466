package kd.epm.eb.common.applybill;

/**
 * 分组单元格的展开状态。
 */
public enum CellGroupStatusEnum {
    /** 无分组 */
    NONE,
    /** 展开 */
    OPEN,
    /** 收起 */
    CLOSE;

}
