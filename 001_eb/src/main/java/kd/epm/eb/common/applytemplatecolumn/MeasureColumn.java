/*
 * Measure column description: the constructor sets ColumnEnum.Measure but sets no field type
 * itself. The list of dimension mappings stays null until setDataMapDimensions is called.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

/**
 * 度量列：取数时按 dataMapDimensions（维度 - 成员）映射到多维数据。
 */
public class MeasureColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private List<DataMapDimension> dataMapDimensions;

    public MeasureColumn() {
        setType(ColumnEnum.Measure);
    }

    public List<DataMapDimension> getDataMapDimensions() {
        return dataMapDimensions;
    }

    public void setDataMapDimensions(List<DataMapDimension> dataMapDimensions) {
        this.dataMapDimensions = dataMapDimensions;
    }
}
