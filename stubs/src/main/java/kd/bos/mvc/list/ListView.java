// Stand-in for the host platform: a list form's view: its bill, its grid's selected rows, refresh.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    @Override
    public String getBillFormId() {
        return getFormShowParameter() instanceof ListShowParameter
                ? ((ListShowParameter) getFormShowParameter()).getBillFormId() : null;
    }

    private BillList grid() {
        return getControl(LIST_KEY);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return grid().getSelectedRows();
    }

    @Override
    public void clearSelection() {
        grid().clearSelection();
    }

    @Override
    public void refresh() {
        grid().refresh();
    }
}
