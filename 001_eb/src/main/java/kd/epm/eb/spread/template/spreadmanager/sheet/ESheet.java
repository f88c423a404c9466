/*
 * Keeps a report sheet as a list of rows, each a list of cells in which null stands for an empty
 * place. getECell grows the table on demand and makes the missing cell, while getECellNotAdd and
 * getRow only read and return null outside the table. delRow and delColumn shift the later cells
 * and renumber their own row or column, so a cell's stored position always matches its index. The
 * max counts give the larger of a set count and the real table size.
 */
package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.annotation.JSONField;

public class ESheet implements ISheet, Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    /**
     * Rows can be null (from setTable or setRow) or of different lengths, so every reader here
     * checks for null and size before it indexes.
     */
    private List<List<ECell>> table = new ArrayList<>(16);
    private int maxRowCount;
    private int maxColumnCount;
    private int dimRowStart;
    private int dimColStart;
    private int valueAreaRowStart;
    private int valueAreaColStart;
    private boolean styleCell;
    private Map<String, Object> defaultDataNodeStyle;
    private Map<String, Object> sheetDefaults;
    private boolean isdatachanged;

    public ESheet() {
    }

    public ESheet(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public List<List<ECell>> getTable() {
        return table;
    }

    public void setTable(List<List<ECell>> table) {
        this.table = table;
    }

    @Override
    public ECell getECell(int row, int col) {
        // Pads the table before indexing. For example, on a 2-row table getECell(4, 1) adds empty
        // rows 2 to 4, then pads row 4 with a null at index 0, and puts the new cell at index 1.
        while (table.size() <= row) {
            table.add(new ArrayList<>(16));
        }
        List<ECell> cells = table.get(row);
        if (cells == null) {
            cells = new ArrayList<>(16);
            table.set(row, cells);
        }
        while (cells.size() <= col) {
            cells.add(null);
        }
        ECell cell = cells.get(col);
        if (cell == null) {
            // The class is chosen only when the cell is made, so cells made before styleCell
            // changes keep their old class.
            cell = styleCell ? new StyleCell(row, col) : new ECell(row, col);
            cells.set(col, cell);
        }
        return cell;
    }

    @Override
    public ECell getECellNotAdd(int row, int col) {
        // Never grows the table; negative or too large indexes give null rather than an exception.
        if (row < 0 || col < 0 || row >= table.size()) {
            return null;
        }
        List<ECell> cells = table.get(row);
        if (cells == null || col >= cells.size()) {
            return null;
        }
        return cells.get(col);
    }

    @Override
    public List<ECell> getRow(int row) {
        return row >= 0 && row < table.size() ? table.get(row) : null;
    }

    @Override
    public void setRow(int row, List<ECell> cells) {
        // Only pads the table; the row numbers stored in the given cells are left as they are.
        while (table.size() <= row) {
            table.add(new ArrayList<>(16));
        }
        table.set(row, cells);
    }

    @Override
    public void delRow(int row) {
        if (row < 0 || row >= table.size()) {
            return;
        }
        // Renumbering is needed because getPos reads the stored row. After deleting row 2 of 5,
        // the old row 3 moves to index 2 and gets row 2; without this it would still report "A4".
        table.remove(row);
        for (int r = row; r < table.size(); r++) {
            List<ECell> cells = table.get(r);
            if (cells != null) {
                for (ECell cell : cells) {
                    if (cell != null) {
                        cell.setRow(r);
                    }
                }
            }
        }
        // A count that was never set stays at 0, and getMaxRowCount then falls back to the table
        // size.
        if (maxRowCount > 0) {
            maxRowCount--;
        }
    }

    @Override
    public void delColumn(int col) {
        if (col < 0) {
            return;
        }
        // Rows that are null or too short to reach the column are left as they are.
        for (List<ECell> cells : table) {
            if (cells == null || col >= cells.size()) {
                continue;
            }
            cells.remove(col);
            for (int c = col; c < cells.size(); c++) {
                if (cells.get(c) != null) {
                    cells.get(c).setCol(c);
                }
            }
        }
        if (maxColumnCount > 0) {
            maxColumnCount--;
        }
    }

    @Override
    @JSONField(serialize = false)
    public int getRealMaxRows() {
        // Counts the empty and null rows padded in by getECell or setRow too.
        return table.size();
    }

    @Override
    @JSONField(serialize = false)
    public int getRealMaxCols() {
        int max = 0;
        for (List<ECell> cells : table) {
            if (cells != null && cells.size() > max) {
                max = cells.size();
            }
        }
        return max;
    }

    @Override
    public int getMaxRowCount() {
        // For example, a set count of 10 with a 12-row table gives 12, and with a 5-row table
        // gives 10.
        return Math.max(maxRowCount, getRealMaxRows());
    }

    @Override
    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    @Override
    public int getMaxColumnCount() {
        return Math.max(maxColumnCount, getRealMaxCols());
    }

    @Override
    public void setMaxColumnCount(int maxColumnCount) {
        this.maxColumnCount = maxColumnCount;
    }

    @Override
    public int getDimRowStart() {
        return dimRowStart;
    }

    @Override
    public void setDimRowStart(int dimRowStart) {
        this.dimRowStart = dimRowStart;
    }

    @Override
    public int getDimColStart() {
        return dimColStart;
    }

    @Override
    public void setDimColStart(int dimColStart) {
        this.dimColStart = dimColStart;
    }

    @Override
    public int getValueAreaRowStart() {
        return valueAreaRowStart;
    }

    @Override
    public void setValueAreaRowStart(int valueAreaRowStart) {
        this.valueAreaRowStart = valueAreaRowStart;
    }

    @Override
    public int getValueAreaColStart() {
        return valueAreaColStart;
    }

    @Override
    public void setValueAreaColStart(int valueAreaColStart) {
        this.valueAreaColStart = valueAreaColStart;
    }

    @Override
    public boolean isIsdatachanged() {
        return isdatachanged;
    }

    @Override
    public void setIsdatachanged(boolean isdatachanged) {
        this.isdatachanged = isdatachanged;
    }

    public boolean isStyleCell() {
        return styleCell;
    }

    @Override
    public void setStyleCell(boolean styleCell) {
        this.styleCell = styleCell;
    }

    @Override
    public Map<String, Object> getDefaultDataNodeStyle() {
        return defaultDataNodeStyle;
    }

    @Override
    public void setDefaultDataNodeStyle(Map<String, Object> defaultDataNodeStyle) {
        this.defaultDataNodeStyle = defaultDataNodeStyle;
    }

    @Override
    public void iteratorECells(Consumer<ECell> consumer) {
        // Null rows and null cells are skipped, so the consumer only sees made cells, row by row.
        for (List<ECell> cells : table) {
            if (cells == null) {
                continue;
            }
            for (ECell cell : cells) {
                if (cell != null) {
                    consumer.accept(cell);
                }
            }
        }
    }

    @Override
    public void clear() {
        // Only the cells and the changed flag are reset; the starts, styles, defaults and set max
        // counts stay.
        table.clear();
        isdatachanged = false;
    }

    @Override
    public Map<String, Object> getSheetDefaults() {
        return sheetDefaults;
    }

    @Override
    public void setSheetDefaults(Map<String, Object> sheetDefaults) {
        this.sheetDefaults = sheetDefaults;
    }
}
