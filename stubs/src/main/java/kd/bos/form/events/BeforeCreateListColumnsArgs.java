// Stand-in for the host platform: a list about to make its columns; a plugin may change them.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }
}
