package kd.epm.eb.common.rule.edit;

import java.io.Serializable;

/**
 * One row of a batch plan. The map is stored and returned as the same reference, so edits through
 * the getter change the row.
 */
public class RuleBatchPlanRowPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The row's dimension numbers and the member number of each (one row of an imported sheet). */
    private java.util.Map<String, String> dimensionAndMemberNumberMap;

    public java.util.Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public void setDimensionAndMemberNumberMap(java.util.Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
    }
}
