package kd.epm.eb.common.execanalyse;

import java.io.Serializable;
import java.util.List;

public class SplitDimRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<SplitMemberRange> memberRanges;

    public List<SplitMemberRange> getMemberRanges() {
        return memberRanges;
    }

    // TODO-MEMBERS: method getMemberRange(int) | method addMemberRange(SplitMemberRange)
}
