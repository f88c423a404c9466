package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class RowIndexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object beginIndexOnPage; // TYPE? UNKNOWN
    private int beginIndexOnCache;
    private int[] allInsertIndexOnCache;

    public Object getBeginIndexOnPage() {
        return beginIndexOnPage;
    }

    public int getBeginIndexOnCache() {
        return beginIndexOnCache;
    }

    public int[] getAllInsertIndexOnCache() {
        return allInsertIndexOnCache;
    }

    // TODO-MEMBERS: CTOR found:    int,int,int[]
}
