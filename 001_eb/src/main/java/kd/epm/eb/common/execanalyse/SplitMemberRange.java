package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

public class SplitMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private int end;
    private boolean containAll;
    private Object start; // TYPE? UNKNOWN

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public boolean isContainAll() {
        return containAll;
    }

    public void setContainAll(boolean containAll) {
        this.containAll = containAll;
    }

    public Object getStart() {
        return start;
    }

    // TODO-MEMBERS: CTOR found:    int,int,boolean
}
