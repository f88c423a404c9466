package kd.epm.eb.common.applybill;

import java.io.Serializable;

public class PreSubmitSplitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object billNumber; // TYPE? UNKNOWN
    private Long splitOrgId;
    private Object splitUserIds; // TYPE? UNKNOWN

    public Object getBillNumber() {
        return billNumber;
    }

    public Long getSplitOrgId() {
        return splitOrgId;
    }

    public Object getSplitUserIds() {
        return splitUserIds;
    }
}
