// Stand-in for the host platform: the selected rows of a list, as handed back by a list or F7.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
    private boolean clearFlag;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The primary keys of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Object[] out = new Object[size()];
        for (int i = 0; i < size(); i++) {
            out[i] = get(i).getPrimaryKeyValue();
        }
        return out;
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] out = new Object[size()];
        for (int i = 0; i < size(); i++) {
            out[i] = get(i).getEntryPrimaryKeyValue();
        }
        return out;
    }

    public boolean isClearFlag() {
        return clearFlag;
    }

    public void setClearFlag(boolean clearFlag) {
        this.clearFlag = clearFlag;
    }
}
