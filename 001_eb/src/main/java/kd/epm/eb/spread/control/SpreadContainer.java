/*
 * Turns each report command into a call of a client method of the spread control that spreadKey
 * names on the form view, with positions, values and enum items reduced to plain lists, maps and
 * numbers. Every public method goes through invoke, so a subclass that overrides invoke, as
 * POISpreadContainer does, receives the same method names and arguments and can act on them
 * elsewhere. Several commands share a client method name and are told apart by extra arguments,
 * such as a sheet index. Nothing is sent while the view is null.
 */
package kd.epm.eb.spread.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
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
 * Sends each command to the spread control of a view as a call of the control's client method, with its arguments
 * as plain lists and maps.
 */
public class SpreadContainer implements ISpreadContainer {

    /**
     * The form view whose client proxy receives the calls; while it is null, invoke here does
     * nothing.
     */
    private IFormView view;
    /**
     * Key of the spread control within the view, passed with each call.
     */
    private String spreadKey;

    /**
     * A container built this way has no view, so its commands go nowhere unless a subclass
     * overrides invoke.
     */
    public SpreadContainer() {
    }

    public SpreadContainer(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    public IFormView getView() {
        return view;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    /**
     * Calls the spread's client method with the arguments.
     */
    protected void invoke(String method, Object... args) {
        // Without a view, or when the view offers no client proxy, the call is dropped silently.
        if (view == null) {
            return;
        }
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        if (proxy != null) {
            // The arguments are passed in order as one array, so each client method relies on
            // their positions.
            proxy.preInvokeControlMethod(spreadKey, method, args);
        }
    }

    /**
     * Each cell becomes a {r, c, v} map in that key order; a null list gives an empty one.
     */
    protected static List<Map<String, Object>> cellsOf(List<ECell> cells) {
        List<Map<String, Object>> result = new ArrayList<>(cells == null ? 0 : cells.size());
        if (cells != null) {
            for (ECell cell : cells) {
                Map<String, Object> map = new LinkedHashMap<>(4);
                map.put("r", cell.getRow());
                map.put("c", cell.getCol());
                map.put("v", cell.getValue());
                result.add(map);
            }
        }
        return result;
    }

    /**
     * Only context menu and toolbar enum items are converted to their numbers; other enum types
     * are skipped, and a null list gives an empty one.
     */
    protected static List<String> numbersOf(List<? extends Enum<?>> items) {
        List<String> numbers = new ArrayList<>(items == null ? 0 : items.size());
        if (items != null) {
            for (Object item : items) {
                if (item instanceof ContextMenuItemsEnum) {
                    numbers.add(((ContextMenuItemsEnum) item).getNumber());
                } else if (item instanceof ToolBarItemsEnum) {
                    numbers.add(((ToolBarItemsEnum) item).getNumber());
                }
            }
        }
        return numbers;
    }

    @Override
    public void rebuildSpread(String spreadJson) {
        invoke("rebuildSpread", spreadJson);
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> cells) {
        invoke("updateCellValue", cells);
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        // Goes through updateCellValue, so an override of it also covers ECell updates.
        updateCellValue(cellsOf(cells));
    }

    @Override
    public void updateCellValueAddSheet(List<Map<String, Object>> cells, int sheetIndex) {
        // Same client method as updateCellValue, with the sheet index as a second argument.
        invoke("updateCellValue", cells, sheetIndex);
    }

    @Override
    public void setCellStyle(List<AreasStyle> areasStyles) {
        invoke("setCellStyle", areasStyles);
    }

    @Override
    public void setCellStyleAddSheet(List<AreasStyle> areasStyles, int sheetIndex) {
        // Same client method as setCellStyle, with the sheet index appended.
        invoke("setCellStyle", areasStyles, sheetIndex);
    }

    @Override
    public void resetCell(List<CellArea> areas) {
        invoke("resetCell", areas);
    }

    @Override
    public void unlockCells(List<CellArea> areas) {
        invoke("unlockCells", areas);
    }

    @Override
    public void setSpan(List<CellArea> areas) {
        invoke("setSpan", areas);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean isF7, boolean isMulti) {
        // Quick add-new is off in this form.
        setFListCells(cells, isF7, isMulti, false);
    }

    @Override
    public void setFListCells(List<ECell> cells, boolean isF7, boolean isMulti, boolean quickAddNew) {
        // Only row and column go to the client; the cells' values are not sent.
        List<Map<String, Object>> positions = new ArrayList<>(cells == null ? 0 : cells.size());
        if (cells != null) {
            for (ECell cell : cells) {
                Map<String, Object> map = new LinkedHashMap<>(2);
                map.put("r", cell.getRow());
                map.put("c", cell.getCol());
                positions.add(map);
            }
        }
        invoke("setFListCells", positions, isF7, isMulti, quickAddNew);
    }

    @Override
    public void setLookupData(ECell cell, List<Object> items) {
        // The cell must be non-null; only its row and column are sent with the items.
        invoke("setLookupData", cell.getRow(), cell.getCol(), items);
    }

    @Override
    public void setRowsVisible(List<Integer> rows, boolean visible) {
        invoke("setRowsVisible", rows, visible);
    }

    @Override
    public void setColumnsVisible(List<Integer> cols, boolean visible) {
        invoke("setColumnsVisible", cols, visible);
    }

    @Override
    public void setRowsHeight(List<Integer> rows, int height) {
        invoke("setRowsHeight", rows, height);
    }

    @Override
    public void setColumnsWidth(List<Integer> cols, int width) {
        invoke("setColumnsWidth", cols, width);
    }

    @Override
    public void setColumnsWidthAddSheet(Map<String, Object> widths) {
        // Shares the setColumnsWidth client method but passes one map of widths instead of a list
        // of columns and a width.
        invoke("setColumnsWidth", widths);
    }

    @Override
    public void setColsAutoFit(List<Integer> cols) {
        invoke("setColsAutoFit", cols);
    }

    @Override
    public void insertRowCol(List<Integer> rows, List<Integer> cols, boolean copyStyle) {
        invoke("insertRowCol", rows, cols, copyStyle);
    }

    @Override
    public void insertRowColAddSheet(List<Integer> rows, List<Integer> cols, int sheetIndex) {
        // Shares insertRowCol, with the sheet index in the place where the other form passes
        // copyStyle.
        invoke("insertRowCol", rows, cols, sheetIndex);
    }

    @Override
    public void insertRowsBelow(int row, int count, boolean copyStyle) {
        invoke("insertRowsBelow", row, count, copyStyle);
    }

    @Override
    public void insertColsAfter(int col, int count, boolean copyStyle) {
        invoke("insertColsAfter", col, count, copyStyle);
    }

    @Override
    public void appendRowCols(int rowCount, int colCount) {
        invoke("appendRowCols", rowCount, colCount);
    }

    @Override
    public void deleteRowCol(List<Integer> rows, List<Integer> cols) {
        invoke("deleteRowCol", rows, cols);
    }

    @Override
    public void fieldDeleteRowCol(CellArea area, int start, int count, boolean isRow) {
        invoke("fieldDeleteRowCol", area, start, count, isRow);
    }

    @Override
    public void setGroupColNode(Collection<CellGroupNodeInfo> groupNodes) {
        // Copied into a list for the client; the collection must be non-null.
        invoke("setGroupColNode", new ArrayList<>(groupNodes));
    }

    @Override
    public void getOutlineColumnNode(int col, String callbackId) {
        invoke("getOutlineColumnNode", col, callbackId);
    }

    @Override
    public void setCol0rRowGroupbyOnesheet(int start, int count, int sheetIndex, boolean isRow) {
        // Sent under the client name setColOrRowGroup, which differs from this method's name.
        invoke("setColOrRowGroup", start, count, sheetIndex, isRow);
    }

    @Override
    public void expandRowOrColOutlines(int level, boolean expand, int sheetIndex, boolean isRow) {
        invoke("expandRowOrColOutlines", level, expand, sheetIndex, isRow);
    }

    @Override
    public void frozenSheet(SheetFrozenInfo frozenInfo) {
        invoke("frozenSheet", frozenInfo);
    }

    @Override
    public void lockSheets(List<String> sheetNames) {
        invoke("lockSheets", sheetNames);
    }

    @Override
    public void addSheets(int index, String name, int rowCount, int colCount) {
        invoke("addSheets", index, name, rowCount, colCount);
    }

    @Override
    public void setCurrentSheet(String sheetName) {
        // Sends the sheet name to the client; POISpreadContainer overrides this to keep the name
        // locally instead.
        invoke("setCurrentSheet", sheetName);
    }

    @Override
    public void setVirtualMode(boolean virtualMode, int pageSize) {
        // Uses the fixed callback id virtualModelCallBack with the given page size.
        invoke("setVirtualMode", "virtualModelCallBack", virtualMode, pageSize);
    }

    @Override
    public void setVirtualMode(String callbackId, boolean virtualMode) {
        // This form takes the caller's callback id and sends a page size of 0.
        invoke("setVirtualMode", callbackId, virtualMode, 0);
    }

    @Override
    public void addContextMenuItems(String key, String text, ContextMenuWorkArea workArea) {
        addContextMenuItems(key, text, null, workArea);
    }

    @Override
    public void addContextMenuItems(String key, String text, List<Map<String, Object>> subMenus, ContextMenuWorkArea workArea) {
        // Key order is key, text, subMenus, workArea; subMenus is left out when null.
        Map<String, Object> item = new LinkedHashMap<>(4);
        item.put("key", key);
        item.put("text", text);
        if (subMenus != null) {
            item.put("subMenus", subMenus);
        }
        item.put("workArea", workArea);
        invoke("addContextMenuItems", item);
    }

    @Override
    public void deleteContextMenuItems(String... keys) {
        // The cast makes the key array a single argument instead of spreading it across invoke's
        // varargs.
        invoke("deleteContextMenuItems", (Object) keys);
    }

    @Override
    public void hideContextMenuItems(List<ContextMenuItemsEnum> hideItems, List<ContextMenuItemsEnum> showItems) {
        // Shares the hideShowContextMenuItems client method with the MenuItem form, sending enum
        // numbers.
        invoke("hideShowContextMenuItems", numbersOf(hideItems), numbersOf(showItems));
    }

    @Override
    public void hideShowContextMenuItems(List<MenuItem> hideItems, List<MenuItem> showItems) {
        // Both lists must be non-null; each item is sent by its number.
        List<String> hide = new ArrayList<>(hideItems.size());
        hideItems.forEach(item -> hide.add(item.getNumber()));
        List<String> show = new ArrayList<>(showItems.size());
        showItems.forEach(item -> show.add(item.getNumber()));
        invoke("hideShowContextMenuItems", hide, show);
    }

    @Override
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> unlockItems) {
        // Toolbar items go by number through numbersOf; a null list sends an empty one.
        invoke("lockToolbarItems", numbersOf(lockItems), numbersOf(unlockItems));
    }

    @Override
    public void closeToolbar() {
        invoke("closeToolbar");
    }

    @Override
    public void setToolbarExpandBtnVisible(boolean visible) {
        invoke("setToolbarExpandBtnVisible", visible);
    }

    @Override
    public void getSpreadJson(String callbackId) {
        // The JSON is not returned here; the client delivers it to the named callback.
        invoke("getSpreadJson", callbackId);
    }

    @Override
    public void exportExcelFile(String fileName) {
        invoke("exportExcelFile", fileName);
    }

    @Override
    public void callbackAction(String actionId) {
        invoke("callbackAction", actionId);
    }

    @Override
    public void setCellTags(List<Map<String, Object>> tags) {
        invoke("setCellTags", tags);
    }

    @Override
    public void setCellComments(List<Map<String, Object>> comments) {
        invoke("setCellComments", comments);
    }
}
