/*
 * Holds one cube cell as plain mutable state: a map from dimension number to member string and the
 * cell's displayed value. Both are stored and returned by reference with no checks, so null is
 * accepted and later changes to the map show through.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * A cell of the cube: its members by dimension number and its value as shown.
 */
public class CellPojo implements Serializable {

    /**
     * Fixed at 1L; changing it makes cells serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private Map<String, String> dimensionAndMemberStringMap;
    private String valueString;

    public Map<String, String> getDimensionAndMemberStringMap() {
        return dimensionAndMemberStringMap;
    }

    public void setDimensionAndMemberStringMap(Map<String, String> dimensionAndMemberStringMap) {
        this.dimensionAndMemberStringMap = dimensionAndMemberStringMap;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }
}
