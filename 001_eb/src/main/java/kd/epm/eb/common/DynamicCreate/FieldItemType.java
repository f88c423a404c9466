package kd.epm.eb.common.DynamicCreate;

/**
 * The kinds of field that can be laid out at run time.
 */
public enum FieldItemType {
    /** 复选框 */
    CHECKBO,
    /** 文本 */
    TEXT
}
