/*
 * Holds a current entity name, a mapped entity name and a string-to-string map of permission
 * items; both names start as null and the map starts empty.
 */
package kd.epm.eb.business.ebupgrades.pojo;

import java.util.HashMap;
import java.util.Map;

public class EntityMetaPerm {

    private String curEntity = null;

    private String mapEntity = null;

    private Map<String, String> permItemMap = new HashMap<>(16);

    public String getCurEntity() {
        return curEntity;
    }

    public void setCurEntity(String curEntity) {
        this.curEntity = curEntity;
    }

    public String getMapEntity() {
        return mapEntity;
    }

    public void setMapEntity(String mapEntity) {
        this.mapEntity = mapEntity;
    }

    public Map<String, String> getPermItemMap() {
        return permItemMap;
    }

    /**
     * Replaces the map instance, so a map obtained earlier from getPermItemMap is no longer the
     * one this object holds.
     */
    public void setPermItemMap(Map<String, String> permItemMap) {
        this.permItemMap = permItemMap;
    }
}
