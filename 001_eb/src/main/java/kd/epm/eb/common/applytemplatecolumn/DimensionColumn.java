/*
 * A serializable description of a dimension column. The constructor fixes its column type to
 * ColumnEnum.Dimension and its field type to BaseDataField, and the setters fill in the dimension
 * number, dimension ID, business model ID and optional member ranges.
 * EntryTemplateConfig.selectColumnMapDimNum reads getDimNumber straight from such columns, so the
 * number must be set or the column maps to null.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

/**
 * 维度列：所属维度（编码、ID）、业务模型及可选的成员范围。
 */
public class DimensionColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private long bussinessModelId;
    private long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;

    public DimensionColumn() {
        setType(ColumnEnum.Dimension);
        setFieldtype(FieldTypeEnum.BaseDataField);
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public long getBussinessModelId() {
        return bussinessModelId;
    }

    public void setBussinessModelId(long bussinessModelId) {
        this.bussinessModelId = bussinessModelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public void setDimensionMemberRanges(List<DimensionMemberRange> dimensionMemberRanges) {
        this.dimensionMemberRanges = dimensionMemberRanges;
    }
}
