package kd.epm.eb.common.applytemplatecolumn;

/**
 * 动态列的字段类型。
 */
public enum FieldTypeEnum {
    /** 文本 */
    TextField,
    /** 数值 */
    NumberField,
    /** 整数 */
    IntField,
    /** 复选框 */
    Boolean,
    /** 日期 */
    Date,
    /** 日期时间 */
    DateTime,
    /** 下拉列表 */
    EnumField,
    /** 基础资料 */
    BaseDataField,
    /** 多选基础资料 */
    MulBaseDataField,
    /** 大文本 */
    LongText;

}
