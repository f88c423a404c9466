package kd.epm.eb.common.dimension.dimensionrelation;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dimension relation (t_eb_dimensionrelation): its id, which its member rows carry as relationid,
 * and its dimensions by the field that holds them in a member row (FDIMENSION1..6).
 */
public class DimRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is fixed; only the dimension map can be replaced.
     */
    private final Long relateId;
    /**
     * Keyed by the member row field that holds the dimension, e.g. FDIMENSION1; the linked map
     * keeps the insertion order.
     */
    private Map<String, DimRelationEntry> dimMap = new LinkedHashMap<>(8);

    public DimRelation(Long relateId) {
        this.relateId = relateId;
    }

    public Long getRelateId() {
        return relateId;
    }

    public Map<String, DimRelationEntry> getDimMap() {
        return dimMap;
    }

    public void setDimMap(Map<String, DimRelationEntry> dimMap) {
        this.dimMap = dimMap;
    }
}
