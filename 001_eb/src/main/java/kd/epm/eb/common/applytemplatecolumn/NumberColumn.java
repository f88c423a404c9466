/*
 * Column whose constructor fixes the column type to Number and the field type to NumberField.
 */
package kd.epm.eb.common.applytemplatecolumn;

/**
 * 数值列。
 */
public class NumberColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    public NumberColumn() {
        setType(ColumnEnum.Number);
        setFieldtype(FieldTypeEnum.NumberField);
    }
}
