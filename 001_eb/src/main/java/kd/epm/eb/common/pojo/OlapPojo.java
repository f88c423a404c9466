/*
 * Describes one cube query for a model. A dimension may be given one member in
 * dimensionAndMemberNumberMap or several in dimensionAndMemberNumberSetMap; both maps are
 * independent fields, and this class does not merge them or check that a dimension appears in only
 * one.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A cube query: members by dimension number (one each, or a set each), optionally widened to the leaf members.
 */
public class OlapPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelIdLong;
    private Map<String, String> dimensionAndMemberNumberMap;
    /**
     * A Set per dimension, so a member number repeated for the same dimension is kept once.
     */
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    /**
     * Boxed, so unset is null and not false.
     */
    private Boolean leafMemberBoolean;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public void setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public void setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
    }

    public Boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public void setLeafMemberBoolean(Boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
    }
}
