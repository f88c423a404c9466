package kd.epm.eb.common.applyTemplate.constants;

/**
 * 列设置的属性类别：编辑属性（可写、只读、隐藏，存于 edittype）与汇总属性（存于 aggregate）。
 */
public enum ColCfgPropTypeEnum {
    /** 编辑属性 */
    EDIT_TYPE,
    /** 汇总属性 */
    AGGREGATE
}
