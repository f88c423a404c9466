// Stand-in for the host platform: the grid of a list form: the store's rows of its bill, and the rows selected.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private boolean clearSelection;

    public BillList() {
    }

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        if (!setFilterListeners.contains(listener)) {
            setFilterListeners.add(listener);
        }
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    public String getBillFormId() {
        return view != null && view.getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) view.getFormShowParameter()).getBillFormId() : null;
    }

    /** The rows the list shows now (after its filters). */
    public List<DynamicObject> getRows() {
        return ((kd.bos.stub.FormView) view).getListRows();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** Selects rows by their index in the list shown. */
    public void selectRows(int[] rowIndexes) {
        List<DynamicObject> rows = getRows();
        selectedRows = new ListSelectedRowCollection();
        for (int i : rowIndexes) {
            if (i < 0 || i >= rows.size()) {
                throw new IndexOutOfBoundsException("list row " + i + " of " + rows.size());
            }
            DynamicObject d = rows.get(i);
            ListSelectedRow r = new ListSelectedRow(d.getPkValue());
            r.setRowKey(i);
            r.setNumber(d.getString("number"));
            r.setName(d.getString("name"));
            r.setBillNo(d.getString("billno"));
            r.setBillStatus(d.getString("billstatus"));
            selectedRows.add(r);
        }
    }

    public void selectRows(int rowIndex) {
        selectRows(new int[] {rowIndex});
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public boolean isClearSelection() {
        return clearSelection;
    }

    /** Reloads the rows through the list's filters. */
    public void refresh() {
        ((kd.bos.stub.FormView) view).loadList();
        if (clearSelection) {
            clearSelection();
        }
    }
}
