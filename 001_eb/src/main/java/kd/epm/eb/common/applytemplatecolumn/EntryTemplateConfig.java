/*
 * Serializable configuration of one entry template: its IDs, number and name, the entry table, the
 * ordered column list, and key lists, sets and maps that callers fill through setters. The setters
 * store what they are given as is, with no copying or checks, and unset fields stay null or 0. Two
 * methods build views over entryColumns: selectColumnMapDimNum maps each dimension column key to a
 * dimension number, and selectEntryColumnsNoDimText returns the columns without the unstored _text
 * helper columns. Both treat a null column list as empty and leave entryColumns itself unchanged.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EntryTemplateConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 维度列的编辑用文本列标识后缀 */
    private static final String DIM_TEXT_SUFFIX = "_text";

    /**
     * Boxed, so an unset dataset is null, whereas the primitive templateID defaults to 0.
     */
    private Long datasetId;
    private long templateID;
    private String number;
    /**
     * Source for both select methods below; the order of this list is the order of their results.
     */
    private List<BaseColumn> entryColumns;
    private List<String> dimKeysList;
    private List<String> rowDimNums;
    private String entryTable;
    private String name;
    private Map<String, Integer> columnIndex;
    private List<String> notTreeDimKeys;
    private Set<String> currencyColumnKeys;
    private Map<String, Long> hiddenDimMemMap;
    private Set<String> aggKeys;
    private Set<String> detailAtColumn;
    private Set<String> modifKeys;
    private String unit;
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

    public Map<String, Long> getHiddenDimMemMap() {
        return hiddenDimMemMap;
    }

    public Set<String> getAggKeys() {
        return aggKeys;
    }

    public Set<String> getDetailAtColumn() {
        return detailAtColumn;
    }

    public Set<String> getModifKeys() {
        return modifKeys;
    }

    public String getUnit() {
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

    /**
     * 维度列（含关联维度列）的列标识 - 维度编码，按列顺序。关联维度列只存维度 ID，其编码取自维度资料。
     */
    public Map<String, String> selectColumnMapDimNum() {
        // The LinkedHashMap keeps column order; if two columns share a key, the later number
        // replaces the earlier one but keeps the first position.
        Map<String, String> columnMapDimNum = new LinkedHashMap<>(16);
        if (entryColumns == null) {
            return columnMapDimNum;
        }
        for (BaseColumn column : entryColumns) {
            if (column instanceof DimensionColumn) {
                // The stored number is used as is, so a column with no number maps to null;
                // columns of other kinds, such as measure or text columns, get no entry.
                columnMapDimNum.put(column.getKey(), ((DimensionColumn) column).getDimNumber());
            } else if (column instanceof RelationDimensionColumn) {
                // Each relation column costs one cached load of epm_dimension by its ID; when the
                // load returns null, the column gets no entry at all rather than a null number.
                DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(
                        ((RelationDimensionColumn) column).getDimensionId(), "epm_dimension");
                if (dimension != null) {
                    columnMapDimNum.put(column.getKey(), dimension.getString("number"));
                }
            }
        }
        return columnMapDimNum;
    }

    /**
     * 分录列中除去维度列的编辑用文本列（标识以 _text 结尾、不入库的文本列）后的列。
     */
    public List<BaseColumn> selectEntryColumnsNoDimText() {
        // Capacity matches the column count; the result is always a new list, so callers may
        // change it without touching entryColumns.
        List<BaseColumn> columns = new ArrayList<>(entryColumns == null ? 0 : entryColumns.size());
        if (entryColumns == null) {
            return columns;
        }
        for (BaseColumn column : entryColumns) {
            // A column is dropped only when all four conditions hold: it is a TextColumn, it is
            // ignored by the database, it has a key, and the key ends in _text. For example, an
            // unstored text column org_text is dropped, while a stored org_text or an unstored
            // remark is kept.
            if (column instanceof TextColumn && column.isIgnoreDB() && column.getKey() != null
                    && column.getKey().endsWith(DIM_TEXT_SUFFIX)) {
                continue;
            }
            columns.add(column);
        }
        return columns;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColumnIndex(Map<String, Integer> columnIndex) {
        this.columnIndex = columnIndex;
    }

    public void setCurrencyColumnKeys(Set<String> currencyColumnKeys) {
        this.currencyColumnKeys = currencyColumnKeys;
    }

    public void setAggKeys(Set<String> aggKeys) {
        this.aggKeys = aggKeys;
    }

    public void setModifKeys(Set<String> modifKeys) {
        this.modifKeys = modifKeys;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setBusPlanDetailKey(String busPlanDetailKey) {
        this.busPlanDetailKey = busPlanDetailKey;
    }

    public void setCombineDimensionKey(String combineDimensionKey) {
        this.combineDimensionKey = combineDimensionKey;
    }

    public void setBizSumColumns(Map<String, String> bizSumColumns) {
        this.bizSumColumns = bizSumColumns;
    }
}
