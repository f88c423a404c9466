package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class RowDataStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object rowIndex; // TYPE? UNKNOWN

    public Object getRowIndex() {
        return rowIndex;
    }

    // TODO-MEMBERS: CTOR found:    boolean,int,boolean
}
