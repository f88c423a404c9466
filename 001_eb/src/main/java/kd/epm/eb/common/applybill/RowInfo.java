package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class RowInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object indexOnPage; // TYPE? UNKNOWN

    public Object getIndexOnPage() {
        return indexOnPage;
    }

    // TODO-MEMBERS: CTOR found:    int,int,Long
}
