// Stand-in for the host platform: after an F7 pick set the field, with the rows picked.
package kd.bos.form.field.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private Object inputValue;
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final int row;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, int row) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.row = row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public int getRow() {
        return row;
    }

    /** The first row picked, or null. */
    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }

    /** The text typed in the field that led to the pick (null for a pick from the list). */
    public Object getInputValue() {
        return inputValue;
    }

    public void setInputValue(Object inputValue) {
        this.inputValue = inputValue;
    }
}
