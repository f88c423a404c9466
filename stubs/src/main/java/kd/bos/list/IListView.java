// Stand-in for the host platform: a list form's view: its bill, selected rows, refresh.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    /** Reloads the list's rows through its filters. */
    void refresh();
}
