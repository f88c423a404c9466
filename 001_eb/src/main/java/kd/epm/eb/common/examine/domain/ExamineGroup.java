package kd.epm.eb.common.examine.domain;

import java.io.Serializable;
import java.util.Map;

public class ExamineGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Map<String, Object> dimMemberRangeInfo; // TYPE? UNKNOWN
    private Long id;
    private Map<String, Object> dimMemberRangeMap; // TYPE? UNKNOWN
    private Long bizModelId;

    public String getName() {
        return name;
    }

    public Map<String, Object> getDimMemberRangeInfo() {
        return dimMemberRangeInfo;
    }

    public Long getId() {
        return id;
    }

    public Map<String, Object> getDimMemberRangeMap() {
        return dimMemberRangeMap;
    }

    public Long getBizModelId() {
        return bizModelId;
    }
}
