/*
 * Holds the data for one accounting scheme: a name, a number, two single objects, raw account and
 * entity row collections, a derived account-code set and a map from sets of codes to id lists.
 * Every setter stores the reference it is given without copying it, so a caller that keeps
 * changing a collection it passed in changes this holder too.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class CentralSchemeDto {
    private String name;
    private String number;
    /**
     * The business-range record and the central entity record are kept as loaded objects, not ids,
     * so reading their fields needs no further load.
     */
    private DynamicObject bizRangeObj;
    private DynamicObject centralEntity;
    private DynamicObjectCollection accountList;
    private DynamicObjectCollection entityList;
    // 核算体系内科目集合
    private Set<String> accountSet;
    // 核算体系集合 核算体系包含的 公司/合并核算组织
    private Map<Set<String>, List<Long>> entitySetMap;

    public Set<String> getAccountSet() {
        return accountSet;
    }

    public void setAccountSet(Set<String> accountSet) {
        this.accountSet = accountSet;
    }

    /**
     * The map is keyed by mutable sets, and a set's hash comes from its contents. A key set
     * changed after it was put in the map can therefore no longer be found by get, so key sets
     * must stay fixed once inserted.
     */
    public Map<Set<String>, List<Long>> getEntitySetMap() {
        return entitySetMap;
    }

    public void setEntitySetMap(Map<Set<String>, List<Long>> entitySetMap) {
        this.entitySetMap = entitySetMap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public DynamicObject getBizRangeObj() {
        return bizRangeObj;
    }

    public void setBizRangeObj(DynamicObject bizRangeObj) {
        this.bizRangeObj = bizRangeObj;
    }

    public DynamicObject getCentralEntity() {
        return centralEntity;
    }

    public void setCentralEntity(DynamicObject centralEntity) {
        this.centralEntity = centralEntity;
    }

    /**
     * Returns the live collection, not a copy; rows added through it change this holder's state.
     */
    public DynamicObjectCollection getAccountList() {
        return accountList;
    }

    public void setAccountList(DynamicObjectCollection accountList) {
        this.accountList = accountList;
    }

    public DynamicObjectCollection getEntityList() {
        return entityList;
    }

    public void setEntityList(DynamicObjectCollection entityList) {
        this.entityList = entityList;
    }
}
