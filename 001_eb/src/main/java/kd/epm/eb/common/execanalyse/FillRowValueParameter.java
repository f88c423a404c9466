package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class FillRowValueParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private int[] newEntryRows;
    private List<String> insertEntryKeys;
    private MemberShowType showType;
    private int unit;
    private String mainMember;
    private IModelCacheHelper modelCacheHelper;
    private List<String> colKeyList;
    private Object analyseDataMap; // TYPE? UNKNOWN
    private Object colKeys; // TYPE? UNKNOWN
    private Object mainDimKey; // TYPE? UNKNOWN
    private Object colSettingMap; // TYPE? UNKNOWN

    public int[] getNewEntryRows() {
        return newEntryRows;
    }

    public void setNewEntryRows(int[] newEntryRows) {
        this.newEntryRows = newEntryRows;
    }

    public List<String> getInsertEntryKeys() {
        return insertEntryKeys;
    }

    public void setInsertEntryKeys(List<String> insertEntryKeys) {
        this.insertEntryKeys = insertEntryKeys;
    }

    public MemberShowType getShowType() {
        return showType;
    }

    public void setShowType(MemberShowType showType) {
        this.showType = showType;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getMainMember() {
        return mainMember;
    }

    public void setMainMember(String mainMember) {
        this.mainMember = mainMember;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    public Object getAnalyseDataMap() {
        return analyseDataMap;
    }

    public Object getColKeys() {
        return colKeys;
    }

    public Object getMainDimKey() {
        return mainDimKey;
    }

    public Object getColSettingMap() {
        return colSettingMap;
    }

    // TODO-MEMBERS: method setAnalyseDataMap(Map<String,Object[]>) | method setColKeys(Map<String,String>) | method setColSettingMap(Map<Long,SchemeColSetting>)
}
