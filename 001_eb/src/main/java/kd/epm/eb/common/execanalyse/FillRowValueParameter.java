/*
 * Serializable holder for the settings passed together when entry rows are filled with analysed
 * values. These cover the target rows and entry keys, how members are shown, the unit, the main
 * dimension and member, the model cache helper, the column keys and column settings, the analysed
 * data, a query map and a dataset id. The class has no logic. Each setter stores the reference it
 * is given as is, so arrays, lists and maps are shared with the caller, not copied.
 */
package kd.epm.eb.common.execanalyse;

import java.util.Map;
import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;

public class FillRowValueParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row indexes, kept as the same array object passed to the setter.
     */
    private int[] newEntryRows;
    private List<String> insertEntryKeys;
    private MemberShowType showType;
    /**
     * A primitive int, so it reads 0 when never set, while the object fields read null.
     */
    private int unit;
    private String mainMember;
    /**
     * Serializing this object also writes this helper, so the implementation assigned here must
     * itself be serializable, or writing fails with NotSerializableException.
     */
    private IModelCacheHelper modelCacheHelper;
    private List<String> colKeyList;
    /**
     * Analysed values keyed by string, each value an Object array.
     */
    private Map<String, Object[]> analyseDataMap;
    private Map queryParam;
    private Map<String, String> colKeys;
    private String mainDimKey;
    /**
     * Column settings keyed by a Long id. The map is stored by reference, like the other
     * collections here.
     */
    private Map<Long, SchemeColSetting> colSettingMap;
    private Long datasetId;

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

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public String getMainDimKey() {
        return mainDimKey;
    }

    public Map<Long, SchemeColSetting> getColSettingMap() {
        return colSettingMap;
    }


    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public void setAnalyseDataMap(Map<String, Object[]> analyseDataMap) {
        this.analyseDataMap = analyseDataMap;
    }

    public void setQueryParam(Map queryParam) {
        this.queryParam = queryParam;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public void setColSettingMap(Map<Long, SchemeColSetting> colSettingMap) {
        this.colSettingMap = colSettingMap;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setMainDimKey(String mainDimKey) {
        this.mainDimKey = mainDimKey;
    }
}
