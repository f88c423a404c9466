// Stand-in for the host platform: the rows selected in a grid changed: the old and the new rows.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SelectRowsEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Integer> oldRows;
    private final List<Integer> newRows;

    public SelectRowsEvent(Object source, List<Integer> oldRows, List<Integer> newRows) {
        super(source);
        this.oldRows = oldRows == null ? new ArrayList<>() : oldRows;
        this.newRows = newRows == null ? new ArrayList<>() : newRows;
    }

    public List<Integer> getOldRows() {
        return oldRows;
    }

    public List<Integer> getNewRows() {
        return newRows;
    }
}
