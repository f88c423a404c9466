/*
 * Holds one dimension's member ranges as an ordered list that only grows.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 拆分查询时一个维度的成员区间，按查询批次排列。
 */
public class SplitDimRange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is final and created once, so it is never null, and getMemberRanges hands out the
     * live list.
     */
    private final List<SplitMemberRange> memberRanges = new ArrayList<>(16);

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }

    /**
     * The index is zero-based, and an index outside the list throws IndexOutOfBoundsException.
     */
    public SplitMemberRange getMemberRange(int index) {
        return memberRanges.get(index);
    }

    public void addMemberRange(SplitMemberRange memberRange) {
        memberRanges.add(memberRange);
    }
}
