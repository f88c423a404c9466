package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EntryTemplateConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long datasetId;
    private long templateID;
    private String number;
    private List<BaseColumn> entryColumns;
    private List<String> dimKeysList;
    private List<String> rowDimNums;
    private String entryTable;
    private String name;
    private Map<String, Integer> columnIndex;
    private List<String> notTreeDimKeys;
    private Set<String> currencyColumnKeys;
    private Map<String, Object> hiddenDimMemMap; // TYPE? UNKNOWN
    private Set<String> aggKeys;
    private Set<String> detailAtColumn;
    private Object modifKeys; // TYPE? UNKNOWN
    private Object unit; // TYPE? UNKNOWN
    private String busPlanDetailKey;
    private String combineDimensionKey;
    private Map<String, String> bizSumColumns;

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public long getTemplateID() {
        return templateID;
    }

    public void setTemplateID(long templateID) {
        this.templateID = templateID;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<BaseColumn> getEntryColumns() {
        return entryColumns;
    }

    public void setEntryColumns(List<BaseColumn> entryColumns) {
        this.entryColumns = entryColumns;
    }

    public List<String> getDimKeysList() {
        return dimKeysList;
    }

    public void setDimKeysList(List<String> dimKeysList) {
        this.dimKeysList = dimKeysList;
    }

    public List<String> getRowDimNums() {
        return rowDimNums;
    }

    public void setRowDimNums(List<String> rowDimNums) {
        this.rowDimNums = rowDimNums;
    }

    public String getEntryTable() {
        return entryTable;
    }

    public void setEntryTable(String entryTable) {
        this.entryTable = entryTable;
    }

    public String getName() {
        return name;
    }

    public Map<String, Integer> getColumnIndex() {
        return columnIndex;
    }

    public List<String> getNotTreeDimKeys() {
        return notTreeDimKeys;
    }

    public Set<String> getCurrencyColumnKeys() {
        return currencyColumnKeys;
    }

    public Map<String, Object> getHiddenDimMemMap() {
        return hiddenDimMemMap;
    }

    public Set<String> getAggKeys() {
        return aggKeys;
    }

    public Set<String> getDetailAtColumn() {
        return detailAtColumn;
    }

    public Object getModifKeys() {
        return modifKeys;
    }

    public Object getUnit() {
        return unit;
    }

    public String getBusPlanDetailKey() {
        return busPlanDetailKey;
    }

    public String getCombineDimensionKey() {
        return combineDimensionKey;
    }

    public Map<String, String> getBizSumColumns() {
        return bizSumColumns;
    }

    // TODO-MEMBERS: method selectColumnMapDimNum() | method selectEntryColumnsNoDimText()
}
