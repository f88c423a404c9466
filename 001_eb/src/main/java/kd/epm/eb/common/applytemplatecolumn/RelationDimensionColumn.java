/*
 * Column that refers to its dimension by ID only. The constructor sets type RelationDimension and
 * field type BaseDataField. Because it holds no dimension number,
 * EntryTemplateConfig.selectColumnMapDimNum loads the epm_dimension record by getDimensionId and
 * leaves the column out of that map when no record is found.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.util.List;

/**
 * 关联维度列：按维度 ID 关联的维度（编码由模型缓存按 ID 取得）、业务模型及可选的成员范围。
 */
public class RelationDimensionColumn extends BaseColumn {

    private static final long serialVersionUID = 1L;

    private long bussinessModelId;
    /**
     * A primitive long, so an unset ID is 0 and is passed to the dimension lookup as 0.
     */
    private long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;

    public RelationDimensionColumn() {
        setType(ColumnEnum.RelationDimension);
        setFieldtype(FieldTypeEnum.BaseDataField);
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
