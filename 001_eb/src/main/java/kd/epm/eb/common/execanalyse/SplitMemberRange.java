/*
 * Value object for one span of a member list. start is fixed at construction, while end and
 * containAll can be changed later.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

/**
 * 维度成员列表中的一段 [start, end]，以及是否包含该维度的全部成员。
 */
public class SplitMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private int start;
    private int end;
    private boolean containAll;

    /**
     * The bounds are stored without any range check, so the caller must keep start no greater than
     * end.
     */
    public SplitMemberRange(int start, int end, boolean containAll) {
        this.start = start;
        this.end = end;
        this.containAll = containAll;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Changes the span in place, for example widening [0, 49] to [0, 99].
     */
    public void setEnd(int end) {
        this.end = end;
    }

    public boolean isContainAll() {
        return containAll;
    }

    public void setContainAll(boolean containAll) {
        this.containAll = containAll;
    }
}
