/*
 * Adds a formula string and a list of data map dimensions to the base column. Both start null
 * until set.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

/**
 * 计算列：值由公式（引用其他列的标识）算出，并按 dataMapDimensions 映射到多维数据。
 */
public class CalculateColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private List<DataMapDimension> dataMapDimensions;
    private String formula;

    public CalculateColumn() {
        // Fixing type to Cal and field type to NumberField keeps objects built in code consistent
        // with the Cal subtype name that BaseColumn registers for JSON.
        setType(ColumnEnum.Cal);
        setFieldtype(FieldTypeEnum.NumberField);
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
