package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;

public class DimensionColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean ismustinput;
    private FieldTypeEnum fieldtype;
    private boolean freeze;
    private String dimNumber;
    private long bussinessModelId;
    private long dimensionId;
    private List<DimensionMemberRange> dimensionMemberRanges;
    private String baseEntityId;
    private String key;
    private String title;

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public String getDimNumber() {
        return dimNumber;
    }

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

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
