package kd.epm.eb.common.enums.dimensionEnums;

/**
 * The metric members preset in every model (their numbers are the constant names).
 */
public enum PreMetricEnum {

    /** 金额 */
    Money,
    /** 单价 */
    UnitPrice,
    /** 数量 */
    Amount
}
