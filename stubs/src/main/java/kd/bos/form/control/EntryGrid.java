// Stand-in for the host platform: the grid of an entry: its columns, state, page, and the listeners of its rows and cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private final List<Control> items = new ArrayList<>();
    private final Map<String, Object> columnProperties = new LinkedHashMap<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private String entryKey;
    private boolean splitPage = true;

    public EntryGrid() {
    }

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The entry entity the grid shows (the control key unless set). */
    public String getEntryKey() {
        return entryKey != null ? entryKey : key;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Whether the grid shows its rows page by page (false: all rows on one page). */
    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** The column controls of the grid (added at run time by plugins). */
    public List<Control> getItems() {
        return items;
    }

    /** The selected row indexes, ascending. */
    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    /** Selects the rows; the first becomes the entry's focus row; the select listeners hear a change. */
    public void selectRows(int[] rows) {
        int[] old = getEntryState().getSelectedRows();
        getEntryState().setSelectedRows(rows);
        int[] now = getEntryState().getSelectedRows();
        if (now.length > 0) {
            getEntryState().setFocusRow(now[0]);
            if (getModel() != null) {
                getModel().setEntryCurrentRowIndex(key, now[0]);
            }
        }
        if (!Arrays.equals(old, now) && !selectRowsListeners.isEmpty()) {
            SelectRowsEvent e = new SelectRowsEvent(this, toList(old), toList(now));
            for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
                l.selectRowsChange(e);
            }
        }
    }

    private static List<Integer> toList(int[] rows) {
        List<Integer> out = new ArrayList<>();
        for (int r : rows) {
            out.add(r);
        }
        return out;
    }

    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** Selects one row; isClearOld false keeps the rows already selected. */
    public void selectRows(int row, boolean isClearOld) {
        int[] old = isClearOld ? new int[0] : getEntryState().getSelectedRows();
        int[] rows = java.util.Arrays.copyOf(old == null ? new int[0] : old, (old == null ? 0 : old.length) + 1);
        rows[rows.length - 1] = row;
        selectRows(rows);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getEntryState().setFocusRow(focusRow);
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, focusRow);
        }
    }

    public void clearEntryState() {
        getEntryState().setSelectedRows(new int[0]);
        getEntryState().setFocusRow(-1);
    }

    /** Sets a column's property (header, visible, ...): kept as COLUMN.PROPERTY. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    public Map<String, Object> getColumnProperties() {
        return columnProperties;
    }

    /** Sets the rows a page (0: one page for all rows) and goes back to the first page. */
    public void setPageRows(int rows) {
        getEntryState().setPageRow(rows);
        getEntryState().setCurrentPageIndex(1);
    }

    /** Shows the page: the grid fetches that page's rows (onFetchPageData), as the host's paged grid does. */
    @Override
    public void setPageIndex(int pageIndex) {
        super.setPageIndex(pageIndex);
        onFetchPageData(pageIndex, getPageRow());
    }

    /** Fetches the rows of a page; a grid that pages its rows itself loads them here. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return true;
    }

    /** Rows a page (0: one page for all rows). */
    public int getPageRow() {
        return getEntryState().getPageRow();
    }

    /** The rows of the page shown (all rows when the grid has no page size). */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        int pageRow = splitPage ? getEntryState().getPageRow() : 0;
        int start = pageRow <= 0 ? 0 : Math.min(rows.size(), (getEntryState().getCurrentPageIndex() - 1) * pageRow);
        int end = pageRow <= 0 ? rows.size() : Math.min(rows.size(), start + pageRow);
        return new EntryData(start, end, rows.subList(start, end).toArray(new DynamicObject[0]));
    }

    /** Binds the page's rows: the data bind listeners hear them. */
    public void bindData(EntryData data) {
        EntryData d = data == null ? getEntryData() : data;
        List<RowDataEntity> rows = new ArrayList<>();
        DynamicObject[] entities = d.getDataEntitys();
        for (int i = 0; i < entities.length; i++) {
            rows.add(new RowDataEntity(d.getStartIndex() + i, entities[i]));
        }
        EntryGridBindDataEvent e = new EntryGridBindDataEvent(this, rows, d.getStartIndex());
        for (EntryGridBindDataListener l : new ArrayList<>(dataBindListeners)) {
            l.entryGridBindData(e);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperClickListeners.contains(listener)) {
            hyperClickListeners.add(listener);
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!dataBindListeners.contains(listener)) {
            dataBindListeners.add(listener);
        }
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        if (!selectRowsListeners.contains(listener)) {
            selectRowsListeners.add(listener);
        }
    }

    /** A click on a row: it becomes the focus row and the only selected row; the row click listeners hear it. */
    public void entryRowClick(int row) {
        selectRows(row);
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(e);
        }
    }

    /** A click on a cell: its row gets the focus; the cell click listeners hear it (a cancel stops the row click). */
    public void clickCell(String fieldKey, int row) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
        CellClickEvent e = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(e);
        }
        if (!e.isCancel()) {
            entryRowClick(row);
        }
    }

    /** A double click on a cell: the cell click listeners hear cellDoubleClick. */
    public void doubleClickCell(String fieldKey, int row) {
        CellClickEvent e = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(e);
        }
    }

    /** A click on a hyperlink cell: the hyperlink listeners hear it. */
    public void hyperLinkClick(String fieldKey, int row) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldKey, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(e);
        }
    }
}
