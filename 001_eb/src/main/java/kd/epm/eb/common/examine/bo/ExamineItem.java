package kd.epm.eb.common.examine.bo;

import java.io.Serializable;
import java.util.Map;

public class ExamineItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean relate;
    private Object memberKey; // TYPE? UNKNOWN
    private Long datasetId;
    private Map<String, String> members;

    public boolean isRelate() {
        return relate;
    }

    public void setRelate(boolean relate) {
        this.relate = relate;
    }

    public Object getMemberKey() {
        return memberKey;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Map<String, String> getMembers() {
        return members;
    }

    // TODO-MEMBERS: CTOR found:    String,Long,Map<String,String>,boolean
}
