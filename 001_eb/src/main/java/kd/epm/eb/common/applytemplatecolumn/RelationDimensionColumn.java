package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;

public class RelationDimensionColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private long bussinessModelId;
    private long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;
    private String baseEntityId;

    public long getBussinessModelId() {
        return bussinessModelId;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public List<DimensionMemberRange> getDimensionMemberRanges() {
        return dimensionMemberRanges;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
