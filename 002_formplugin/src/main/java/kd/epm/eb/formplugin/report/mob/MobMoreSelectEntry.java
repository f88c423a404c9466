/*
 * Serializable pair of a unit name and a string-to-string dimension member map, with plain
 * accessors that store and return references unchanged.
 */
package kd.epm.eb.formplugin.report.mob;

import java.io.Serializable;
import java.util.Map;

public class MobMoreSelectEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 单位名称
     */
    private String unitName;


    private Map<String, String> dimMemberMap;




    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public Map<String, String> getDimMemberMap() {
        return dimMemberMap;
    }

    public void setDimMemberMap(Map<String, String> dimMemberMap) {
        this.dimMemberMap = dimMemberMap;
    }

    @Override
    public String toString() {
        // Only unitName is quoted; the map prints through its own toString, or as "null" when
        // unset.
        return "MobMoreSelectEntry{" +
                " unitName='" + unitName + '\'' +
                ", dimMemberMap=" + dimMemberMap +
                '}';
    }
}
