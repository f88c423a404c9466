// Stand-in for the host platform: an entry grid binding the rows of a page: the rows and the page's first index.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.RowDataEntity;

public class EntryGridBindDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<RowDataEntity> rows;
    private final int startIndex;

    public EntryGridBindDataEvent(Object source, List<RowDataEntity> rows, int startIndex) {
        super(source);
        this.rows = rows == null ? new ArrayList<>() : rows;
        this.startIndex = startIndex;
    }

    public List<RowDataEntity> getRows() {
        return rows;
    }

    public int getStartIndex() {
        return startIndex;
    }
}
