package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A sheet of a report book: a table of cells by row and column, with where the dimension headers and the value
 * area start.
 */
public interface ISheet {

    String getSheetName();

    List<List<ECell>> getTable();

    /**
     * The cell at (row, col), made and put in the table when absent.
     */
    ECell getECell(int row, int col);

    /**
     * The cell at (row, col), or null when the table holds none there.
     */
    ECell getECellNotAdd(int row, int col);

    /**
     * Null when row lies outside the table.
     */
    List<ECell> getRow(int row);

    void setRow(int row, List<ECell> cells);

    /**
     * In ESheet, later rows move up and their cells take their new row numbers.
     */
    void delRow(int row);

    void delColumn(int col);

    /**
     * The number of rows the table holds.
     */
    int getRealMaxRows();

    /**
     * The number of columns of the widest row.
     */
    int getRealMaxCols();

    /**
     * In ESheet this is never less than getRealMaxRows.
     */
    int getMaxRowCount();

    void setMaxRowCount(int maxRowCount);

    int getMaxColumnCount();

    void setMaxColumnCount(int maxColumnCount);

    int getDimRowStart();

    void setDimRowStart(int dimRowStart);

    int getDimColStart();

    void setDimColStart(int dimColStart);

    int getValueAreaRowStart();

    void setValueAreaRowStart(int valueAreaRowStart);

    int getValueAreaColStart();

    void setValueAreaColStart(int valueAreaColStart);

    /**
     * Whether a cell's value was changed since the sheet was last saved.
     */
    boolean isIsdatachanged();

    void setIsdatachanged(boolean isdatachanged);

    boolean isStyleCell();

    void setStyleCell(boolean styleCell);

    Map<String, Object> getDefaultDataNodeStyle();

    void setDefaultDataNodeStyle(Map<String, Object> defaultDataNodeStyle);

    /**
     * Row by row, skipping absent rows and cells.
     */
    void iteratorECells(Consumer<ECell> consumer);

    /**
     * Empties the table of cells; the header and value area starts stay.
     */
    void clear();

    /**
     * The defaults the spread control applies to the whole sheet (e.g. "colWidth").
     */
    Map<String, Object> getSheetDefaults();

    void setSheetDefaults(Map<String, Object> sheetDefaults);
}
