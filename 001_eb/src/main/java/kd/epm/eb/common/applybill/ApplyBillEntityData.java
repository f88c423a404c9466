/*
 * Column-oriented row store for one node of an apply bill's entry. Each dimension column holds an
 * EntityCellBaseData per row, each other column holds a plain value per row, and parallel lists
 * hold row ids and changed flags. Row positions are shared across all these lists, so adding a row
 * means inserting into every column at the same index. addCellOtherData relies on rowIds already
 * holding the new row to tell an insert from an overwrite.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 申报单分录一个结点的缓存数据，按列存放：维度列（baseDataKeys）每行一个成员单元格，其他列（otherDataKeys）
 * 每行一个值；另有各行的行 id 和是否改动。
 */
public class ApplyBillEntityData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<String> baseDataKeys = new LinkedHashSet<>(16);
    private final Set<String> otherDataKeys = new LinkedHashSet<>(16);
    private final Map<String, List<EntityCellBaseData>> baseData = new HashMap<>(16);
    private final Map<String, List<Object>> otherData = new HashMap<>(16);
    /**
     * Callers append entries through getRowChanged; setRowChanged only replaces an entry and fails
     * for a row not yet added.
     */
    private final List<Boolean> rowChanged = new ArrayList<>(16);
    private final List<Long> rowIds = new ArrayList<>(16);

    public Set<String> getBaseDataKeys() {
        return baseDataKeys;
    }

    public Set<String> getOtherDataKeys() {
        return otherDataKeys;
    }

    public List<Boolean> getRowChanged() {
        return rowChanged;
    }

    public void setRowChanged(int rowIndex, boolean changed) {
        rowChanged.set(rowIndex, changed);
    }

    public List<Long> getRowIds() {
        return rowIds;
    }

    public void addRowId(int rowIndex, Long rowId) {
        // Inserts the id and shifts later ids down by one, so the row's cells must be inserted at
        // the same index.
        rowIds.add(rowIndex, rowId);
    }

    public Long getRowIbByIndex(int rowIndex) {
        return rowIds.get(rowIndex);
    }

    /**
     * 行 id 所在的行号，没有时为 -1。
     */
    public int getRowIndexByRowId(Long rowId) {
        // A null id gives -1 without searching.
        return rowId == null ? -1 : rowIds.indexOf(rowId);
    }

    public int getRowIndexByRowId(long rowId) {
        // The long is boxed to Long, so indexOf matches by value.
        return rowIds.indexOf(rowId);
    }

    public EntityCellBaseData getCellBaseData(int rowIndex, String key) {
        List<EntityCellBaseData> column = baseData.get(key);
        // Returns null for an unknown column; unlike getCellOtherData, a row index past the
        // column's end throws.
        return column == null ? null : column.get(rowIndex);
    }

    /**
     * 在 rowIndex 处插入一个维度单元格（新行先加维度单元格，再加行 id）。
     */
    public void addCellBaseData(int rowIndex, String key, EntityCellBaseData cellData) {
        baseDataKeys.add(key);
        // The column is created on first use; rowIndex must lie between 0 and the column's current
        // size.
        baseData.computeIfAbsent(key, k -> new ArrayList<>(16)).add(rowIndex, cellData);
    }

    public Object getCellOtherData(int rowIndex, String key) {
        List<Object> column = otherData.get(key);
        // Returns null for a missing column or for a row the column has not reached yet.
        return column == null || rowIndex >= column.size() ? null : column.get(rowIndex);
    }

    /**
     * 写入其他列的值：该列还没有这一行（新行，列的行数少于行 id 数，或行号在末尾之后）时插入，否则替换。
     */
    public void addCellOtherData(int rowIndex, String key, Object value) {
        otherDataKeys.add(key);
        List<Object> column = otherData.computeIfAbsent(key, k -> new ArrayList<>(16));
        // Example: with 3 row ids and a 2-value column, writing at index 1 inserts the value and
        // shifts the old row 1 to index 2; with 3 values, index 1 is overwritten.
        if (rowIndex >= column.size() || column.size() < rowIds.size()) {
            column.add(rowIndex, value);
        } else {
            column.set(rowIndex, value);
        }
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List<EntityCellBaseData> getListDataOfColumn(String key) {
        return baseData.get(key);
    }

    public List<Object> getOtherDataOfColumn(String key) {
        return otherData.get(key);
    }
}
