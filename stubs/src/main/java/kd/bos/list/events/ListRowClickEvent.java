// Stand-in for the host platform: a click on a list row: the rows selected and the row clicked.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
