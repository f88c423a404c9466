/*
 * Holds a bill number, a split organization id and a set of split user ids. No setter or
 * constructor argument fills them here, so a new instance reports null for all three.
 */
package kd.epm.eb.common.applybill;

import java.util.Set;
import java.io.Serializable;

public class PreSubmitSplitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billNumber;
    private Long splitOrgId;
    private Set<Long> splitUserIds;

    public String getBillNumber() {
        return billNumber;
    }

    public Long getSplitOrgId() {
        return splitOrgId;
    }

    public Set<Long> getSplitUserIds() {
        return splitUserIds;
    }
}
