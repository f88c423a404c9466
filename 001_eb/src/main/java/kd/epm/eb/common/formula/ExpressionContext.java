package kd.epm.eb.common.formula;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Where a calculated column's formula reads its operands: the fields of one entry row.
 */
public class ExpressionContext {

    private final int rowIndex;
    private final IFormView view;
    private final IDataModel model;

    public ExpressionContext(int rowIndex, IFormView view, IDataModel model) {
        this.rowIndex = rowIndex;
        this.view = view;
        this.model = model;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    /**
     * The number held by the field in this row; an empty field counts as zero.
     */
    public BigDecimal getValue(String fieldKey) {
        // Null and the empty string count as zero. Other values go through toString and trim, so "
        // 12.50 " gives 12.50 and non-numeric text throws NumberFormatException.
        Object value = model.getValue(fieldKey, rowIndex);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }
}
