package kd.epm.eb.spread.control;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.model.MenuItem;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * The commands a report sends to its spread: the book, cell values and styles, rows and columns, menus, toolbar
 * and sheets. Rows and columns count from 0; a sheet index is the sheet's place in the book.
 */
public interface ISpreadContainer {

    void rebuildSpread(String spreadJson);

    /** Values of cells: [{r, c, v}]. */
    void updateCellValue(List<Map<String, Object>> cells);

    void updateCellValue2(List<ECell> cells);

    void updateCellValueAddSheet(List<Map<String, Object>> cells, int sheetIndex);

    /**
     * Each AreasStyle gives its one style to all its areas. The list is applied in order.
     */
    void setCellStyle(List<AreasStyle> areasStyles);

    void setCellStyleAddSheet(List<AreasStyle> areasStyles, int sheetIndex);

    void resetCell(List<CellArea> areas);

    void unlockCells(List<CellArea> areas);

    void setSpan(List<CellArea> areas);

    /** Cells that take their value from a drop-down list (enumeration cells or member F7s). */
    void setFListCells(List<ECell> cells, boolean isF7, boolean isMulti);

    void setFListCells(List<ECell> cells, boolean isF7, boolean isMulti, boolean quickAddNew);

    void setLookupData(ECell cell, List<Object> items);

    /**
     * false hides the rows, true shows them again.
     */
    void setRowsVisible(List<Integer> rows, boolean visible);

    void setColumnsVisible(List<Integer> cols, boolean visible);

    void setRowsHeight(List<Integer> rows, int height);

    /**
     * Widths are in pixels.
     */
    void setColumnsWidth(List<Integer> cols, int width);

    /**
     * Widths keyed by string, unlike the list form above.
     */
    void setColumnsWidthAddSheet(Map<String, Object> widths);

    void setColsAutoFit(List<Integer> cols);

    void insertRowCol(List<Integer> rows, List<Integer> cols, boolean copyStyle);

    void insertRowColAddSheet(List<Integer> rows, List<Integer> cols, int sheetIndex);

    void insertRowsBelow(int row, int count, boolean copyStyle);

    void insertColsAfter(int col, int count, boolean copyStyle);

    void appendRowCols(int rowCount, int colCount);

    void deleteRowCol(List<Integer> rows, List<Integer> cols);

    /** Deletes the cells of an area and moves the cells after it up (rows) or left (columns) over count lines. */
    void fieldDeleteRowCol(CellArea area, int start, int count, boolean isRow);

    void setGroupColNode(Collection<CellGroupNodeInfo> groupNodes);

    void getOutlineColumnNode(int col, String callbackId);

    void setCol0rRowGroupbyOnesheet(int start, int count, int sheetIndex, boolean isRow);

    void expandRowOrColOutlines(int level, boolean expand, int sheetIndex, boolean isRow);

    void frozenSheet(SheetFrozenInfo frozenInfo);

    void lockSheets(List<String> sheetNames);

    void addSheets(int index, String name, int rowCount, int colCount);

    void setCurrentSheet(String sheetName);

    void setVirtualMode(boolean virtualMode, int pageSize);

    void setVirtualMode(String callbackId, boolean virtualMode);

    void addContextMenuItems(String key, String text, ContextMenuWorkArea workArea);

    void addContextMenuItems(String key, String text, List<Map<String, Object>> subMenus, ContextMenuWorkArea workArea);

    void deleteContextMenuItems(String... keys);

    void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems);

    void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems);

    void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems);

    void closeToolbar();

    void setToolbarExpandBtnVisible(boolean visible);

    /** Asks the spread for its JSON, which comes back to the callback. */
    void getSpreadJson(String callbackId);

    void exportExcelFile(String fileName);

    void callbackAction(String actionId);

    /**
     * Marks cells with a tag (such as that they have attachments): each {r, c, show, type}.
     */
    void setCellTags(List<Map<String, Object>> tags);

    /**
     * Shows (or hides) comments on cells: each {r, c, comment, show}.
     */
    void setCellComments(List<Map<String, Object>> comments);
}
